package com.wellenix.mjcs.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R
import com.wellenix.mjcs.util.DocumentExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Shows a still in the bounds editor, lets the user turn it, and crops the document out of it:
 * IDES finds the document when the arguments ask for a crop, otherwise the whole still is kept.
 * The result, turned and no longer than the longest edge allowed, goes to the listener; null when
 * IDES finds no document.
 */
class ManualExtractionFragment : Fragment() {

    interface BoundsEditorFragmentListener {
        fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int)
    }

    private var memoryBitmap: Bitmap? = null
    private var listener: BoundsEditorFragmentListener? = null
    private var scope = CoroutineScope(Dispatchers.Main + Job())

    fun setMemoryBitmap(bitmap: Bitmap) {
        memoryBitmap = bitmap
    }

    fun setBoundsEditorFragmentListener(listener: BoundsEditorFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_manual_extraction, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaced here because onDestroyView cancels the old scope; a recreated view needs one
        // that still runs.
        scope = CoroutineScope(Dispatchers.Main + Job())
        val editor = view.findViewById<BoundsEditorView>(R.id.manualExtractionEditor)
        val finishButton = view.findViewById<Button>(R.id.manualExtractionFinishButton)
        editor.setContainer(view.findViewById(R.id.manualExtractionContainer))

        // The image is fitted to the container once it has its size.
        editor.addLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes before the container is measured are ignored; the listener stays
                // until it has a width.
                if (view.findViewById<View>(R.id.manualExtractionContainer).width == 0) return
                // Removed first so the image is set only once, even if setting it causes another
                // layout.
                editor.removeLayoutListener(this)
                editor.setImage(memoryBitmap)
                editor.setImageRotation(arguments?.getInt(ManualExtractionArguments.EXTRA_ROTATION) ?: 0)
                view.findViewById<TextView>(R.id.manualExtractionMessage).visibility = View.GONE
                // Finish stays disabled when there is no still to extract.
                finishButton.isEnabled = memoryBitmap != null
            }
        })

        view.findViewById<Button>(R.id.manualExtractionRotateButton).setOnClickListener { editor.rotateRight() }
        finishButton.setOnClickListener {
            // Disabled so that a second tap cannot start a second extraction.
            finishButton.isEnabled = false
            view.findViewById<TextView>(R.id.manualExtractionMessage).apply {
                setText(R.string.MJCS_extraction_processing_message)
                visibility = View.VISIBLE
            }
            extract(editor.getImageRotation())
        }
    }

    override fun onDestroyView() {
        scope.cancel()
        super.onDestroyView()
    }

    private fun extract(rotation: Int) {
        // Without a still nothing happens and the listener is not called.
        val image = memoryBitmap ?: return
        // Missing arguments read as defaults: no crop and a longest edge of 0, which means no
        // limit.
        val arguments = arguments ?: Bundle()
        scope.launch {
            val cropped = if (arguments.getBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED)) {
                DocumentExtractor().start(image)
            } else {
                image
            }
            // A null crop, when IDES finds no document, is passed on as null together with the
            // rotation.
            val result = cropped?.let { fit(it, rotation, arguments.getInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT)) }
            listener?.onFeatureExtracted(this@ManualExtractionFragment, result, rotation)
        }
    }

    /**
     * Turns the image by rotation degrees and scales it down so that its longest edge is at most
     * maxEdge pixels (0: any length).
     */
    private fun fit(image: Bitmap, rotation: Int, maxEdge: Int): Bitmap {
        val longest = max(image.width, image.height)
        // Only scales down: 4000x3000 with maxEdge 2000 gives 0.5. A maxEdge of 0, or one not
        // below the longest edge, keeps 1.
        val scale = if (maxEdge in 1 until longest) maxEdge.toFloat() / longest else 1f
        // The same bitmap is returned when nothing changes; a rotation of 360 or -360 counts as
        // none.
        if (rotation % 360 == 0 && scale == 1f) {
            return image
        }
        val matrix = Matrix().apply {
            // createBitmap moves the turned result back to the origin itself, so no translation is
            // added; filtering smooths the scaled pixels.
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        return Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
    }

    companion object {
        @JvmStatic
        fun createInstance(arguments: Bundle): ManualExtractionFragment =
            ManualExtractionFragment().apply { this.arguments = arguments }
    }
}
