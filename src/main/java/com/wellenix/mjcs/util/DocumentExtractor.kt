/*
 * Runs document image processing on a coroutine dispatcher and returns the processed document
 * image, or null when the processing service returns no result. IDESConfig.metadata is read on
 * each call. The dispatcher defaults to Dispatchers.IO and is a constructor parameter, so callers
 * choose where the work runs.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import com.wellenix.ides.service.DocumentProcessingService
import com.wellenix.mjcs.performer.IDESConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DocumentExtractor(
  private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

  suspend fun start(bitmap: Bitmap): Bitmap? {
    return withContext(dispatcher) {
      DocumentProcessingService.processDocumentImage(bitmap, IDESConfig.metadata)?.documentImage
    }
  }
}
