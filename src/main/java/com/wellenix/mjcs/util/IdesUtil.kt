/*
 * Turns a document's image quality check results into at most one capture error, reports that
 * error through a callback and counts it in the metadata, or signals success when no check is Bad.
 * The checks are read from the document's map under fixed keys in a set priority. The scanner
 * type's quality config decides whether alerts run at all and which error kinds get reported.
 */
package com.wellenix.mjcs.util

import com.wellenix.ides.Document
import com.wellenix.ides.ImageQualityCheckState
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.SmartCaptureError.SmartCaptureErrorState
import com.wellenix.mjcs.metadata.MjcsMetadata

internal object IdesUtil {

  /**
   * Returns the first Bad check in the order boundary, blur, glare, low resolution, so a frame
   * that fails both blur and glare reports only BLUR. A missing key gives a null check, which
   * counts as passing.
   */
  private fun getCurrentQualityError(document: Document): SmartCaptureErrorState? {
    val boundaryCheck = document.imageQualityChecks["FullDocumentInViewCheck"]

    if (boundaryCheck?.state == ImageQualityCheckState.Bad) {
      return SmartCaptureError.BOUNDARY
    }

    val blurCheck = document.imageQualityChecks["BlurCheck"]

    if (blurCheck?.state == ImageQualityCheckState.Bad) {
      return SmartCaptureError.BLUR
    }

    val glareCheck = document.imageQualityChecks["GlareCheck"]

    if (glareCheck?.state == ImageQualityCheckState.Bad) {
      return SmartCaptureError.GLARE
    }

    val resolutionCheck = document.imageQualityChecks["LowResolutionCheck"]

    if (resolutionCheck?.state == ImageQualityCheckState.Bad) {
      return SmartCaptureError.LOW_RES
    }

    return null
  }

  fun idesQualityCheck(
    document: Document,
    scannerType: ScannerType,
    mjcsMetadata: MjcsMetadata,
    showQualityError: (SmartCaptureErrorState) -> Unit,
    idesProcessingSuccessful: () -> Unit
  ) {
    // With alerts disabled, neither callback runs and no counter changes.
    if (scannerType.qualityCheckConfig.enableAlert) {
      // Only the null case reaches idesProcessingSuccessful. A detected error whose kind is turned
      // off in the config calls neither callback, so a blurry frame with enableBlur false is
      // neither reported nor treated as a success.
      when (getCurrentQualityError(document)) {
        SmartCaptureError.BOUNDARY -> {
          if (scannerType.qualityCheckConfig.enableBoundary) {
            showQualityError(SmartCaptureError.BOUNDARY)

            mjcsMetadata.incrementDocumentBoundary()
          }
        }
        SmartCaptureError.BLUR -> {
          if (scannerType.qualityCheckConfig.enableBlur) {
            showQualityError(SmartCaptureError.BLUR)

            mjcsMetadata.incrementBlurryFrame()
          }
        }
        SmartCaptureError.GLARE -> {
          if (scannerType.qualityCheckConfig.enableGlare) {
            showQualityError(SmartCaptureError.GLARE)

            mjcsMetadata.incrementGlareFrame()
          }
        }
        SmartCaptureError.LOW_RES -> {
          // Low resolution reports are gated by enableDistance.
          if (scannerType.qualityCheckConfig.enableDistance) {
            showQualityError(SmartCaptureError.LOW_RES)

            mjcsMetadata.incrementLowResFrame()
          }
        }
        else -> idesProcessingSuccessful()
      }
    }
  }
}
