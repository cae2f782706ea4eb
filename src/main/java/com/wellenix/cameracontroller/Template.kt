/*
 * Holds a template as a layout resource id or as a supplied view. On the first request it inflates
 * the layout and caches the result in view, so later calls reuse that view.
 */
package com.wellenix.cameracontroller

import android.view.InflateException
import android.view.LayoutInflater
import android.view.View

data class Template(
    private val layoutId: Int = -1,
    var view: View? = null
) {
    companion object {

        /**
         * Returns the corresponding layout Id of the default template identifies by it's key
         */
        internal fun getDefaultTemplateLayoutId(templateKey: String): Int {
            // Any key other than the three listed falls back to the id template layout.
            return when (templateKey) {
                "passport_template" -> R.layout.passport_template
                "a4_template" -> R.layout.a4_template
                "face_template" -> R.layout.face_template
                else -> R.layout.id_template
            }
        }
    }

    @Throws(InflateException::class)
    internal fun getTemplateInflated(layoutInflater: LayoutInflater) = view
        ?: layoutInflater.inflate(layoutId, null).also { view = it }
}
