/*
 * Builds a fresh RequestLiveness from an aggregated liveness result, a journey id and optional
 * metadata, filling defaults whenever the result is null; the receiver's own fields are never
 * read.
 */
package com.wellenix.mjcs.util

import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Result
import com.wellenix.mjcs.metadata.LivenessMetadata

fun RequestLiveness.convert(
    journeyId: String?,
    result: AggregatedResult?,
    livenessMetadata: LivenessMetadata? = null
) = RequestLiveness().apply {
    this.journeyId = journeyId
    // A missing result or final result falls back to the ordinal of Result.Undefined.
    finalResult = result?.finalResult?.value ?: Result.Undefined.ordinal
    actionDetails = result?.actionResultState?.let { ActionResultMapper.mapToActionDetails(it) }
    placeHolder = result?.b?.replace("\n", "")?.trim().orEmpty()
    livenessFailureReasonResult = result?.failureReason?.value ?: RequestLiveness.LivenessFailureReason.NONE.value
    metaData = livenessMetadata?.getMetadata()
}
