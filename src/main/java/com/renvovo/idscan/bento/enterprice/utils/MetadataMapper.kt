package com.renvovo.idscan.bento.enterprice.utils

import com.renvovo.idscan.bento.enterprice.Metadata
import okhttp3.MultipartBody

object MetadataMapper {

    private const val METADATA = "Metadata["
    private const val NAME = "].Name"
    private const val VALUE = "].Value"
    private const val STEP = "].Step"
    private const val TYPE = "].Type"

    /**
     * Map metadata to multipart parts, four a metadata entry, named as the JSON request names them:
     * Metadata[0].Name, Metadata[0].Value, Metadata[0].Step, Metadata[0].Type, Metadata[1].Name...
     * The step is sent as its raw action, as MetaDataAdapter writes it.
     */
    fun mapToParts(metadata: List<Metadata>): Set<MultipartBody.Part?> {
        // A linked set keeps insertion order, so the four fields of each entry go out together in
        // index order.
        val parts = linkedSetOf<MultipartBody.Part?>()
        // An empty list yields an empty set, and no Metadata parts are sent.
        metadata.indices.forEach { index ->
            parts += MultipartBody.Part.createFormData("$METADATA$index$NAME", metadata[index].name)
            parts += MultipartBody.Part.createFormData("$METADATA$index$VALUE", metadata[index].value)
            parts += MultipartBody.Part.createFormData("$METADATA$index$STEP", metadata[index].step.rawAction)
            parts += MultipartBody.Part.createFormData("$METADATA$index$TYPE", metadata[index].type.value)
        }
        return parts
    }
}
