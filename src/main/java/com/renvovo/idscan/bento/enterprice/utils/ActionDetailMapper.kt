package com.renvovo.idscan.bento.enterprice.utils

import com.renvovo.idscan.bento.enterprice.RequestLiveness
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

object ActionDetailMapper {

    private const val ACTION_DETAILS = "ActionDetails["
    private const val ACTION = "].Action"
    private const val RESULT = "].Result"
    private const val IMAGE = "].Image"
    private const val FILE_NAME_PREFIX = "image"
    private const val FILE_NAME_SUFFIX = ".jpeg"

    /**
     * Map Liveness Action details to a collection of parts.
     *
     * Each liveness action details can include:
     * - Action
     * - Result
     * - Image
     *
     * Similar structure to this:
     * ActionDetails[0].Action
     * ActionDetails[0].Result
     * ActionDetails[0].Image
     *
     * ActionDetails[1].Action
     * ActionDetails[1].Result
     * ActionDetails[1].Image
     *
     * ActionDetails[2].Action
     * ActionDetails[2].Result
     *
     * ActionDetails[3].Action
     * ActionDetails[3].Result
     * ActionDetails[3].Image
     */
    fun mapToParts(actionDetails: List<RequestLiveness.ActionDetail>): List<MultipartBody.Part> {
        // Each entry adds two or three parts, so the list holds between 2n and 3n parts; an empty
        // input gives an empty list.
        val parts = mutableListOf<MultipartBody.Part>()

        // The index goes into every field name, so parts keep the order of the input list and a
        // skipped image does not shift later indices.
        actionDetails.indices.forEach { index ->
            parts += MultipartBody.Part.createFormData(
                "$ACTION_DETAILS$index$ACTION",
                "${actionDetails[index].action}"
            )
            // Action and Result are sent through string templates, so a null value becomes the
            // text "null" rather than leaving the part out.
            parts += MultipartBody.Part.createFormData(
                "$ACTION_DETAILS$index$RESULT",
                "${actionDetails[index].result}"
            )

            // The image part is only added when image bytes are present.
            actionDetails[index].imageBytes?.let {
                // The file name follows the same index, so entry 2 sends "image2.jpeg" under
                // "ActionDetails[2].Image".
                parts += MultipartBody.Part.createFormData(
                    "$ACTION_DETAILS$index$IMAGE",
                    "$FILE_NAME_PREFIX${index}$FILE_NAME_SUFFIX",
                    it.toRequestBody("image/*".toMediaTypeOrNull())
                )
            }
        }

        return parts
    }

}
