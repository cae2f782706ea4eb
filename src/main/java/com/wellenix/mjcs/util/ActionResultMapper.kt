/*
 * Converts liveness action results into request ActionDetail objects, one per input state and in
 * the same order, copying the action and result values and attaching the action image as bytes
 * only when an image is present.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.wellenix.bento.annotation.Internal
import com.wellenix.idfb.liveness.models.ActionResultState

@Internal
internal object ActionResultMapper {

  @Internal
  fun mapToActionDetails(actionResultStates: List<ActionResultState>) =
    actionResultStates.map { mapToActionDetail(it) }

  private fun mapToActionDetail(actionResultState: ActionResultState) =
    RequestLiveness.ActionDetail().apply {
      action = actionResultState.action.value
      result = actionResultState.resultEvent.value
      actionResultState.actionImage?.let { image: Bitmap ->
        setImageBytes(image, 70)
      }
    }
}
