package com.wellenix.cameracontroller

/**
 * Values shared by the camera controller; the template key list cannot be modified.
 */
object Constants {
    /**
     * The keys of the templates that ship with the camera, see Template.getDefaultTemplateLayoutId.
     */
    val DEFAULT_TEMPLATE_KEYS_LIST = listOf("id_template", "passport_template", "a4_template", "face_template")
}
