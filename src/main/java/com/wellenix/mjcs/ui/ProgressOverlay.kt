/*
 * A Dialog with a single layout that shows one of two states: a message with an optional spinner,
 * or a title with two buttons. onCreate inflates the layout, finds the views and attaches the two
 * click callbacks. The updateView overloads switch between the states by toggling visibility. The
 * view fields stay null until onCreate runs. Before then, each null check makes updateView skip
 * its view, so a call only records the tag.
 */
package com.wellenix.mjcs.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.wellenix.mjcs.R

class ProgressOverlay(
    context: Context,
    private val mPositiveCallback: View.OnClickListener,
    private val mNegativeCallback: View.OnClickListener,
) : Dialog(context) {
    private var mTitle: TextView? = null
    private var mMessage: TextView? = null
    private var mProgress: ProgressBar? = null
    private var mPositiveButton: TextView? = null
    private var mButtonsLayout: LinearLayout? = null
    /**
     * Callers can read this to tell which state was shown last; only the updateView overloads set
     * it.
     */
    var tag: String? = null
        private set
    private var mNegativeButton: TextView? = null
    private var mImage: AppCompatImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A transparent window background lets the layout's own background show in place of
            // the default dialog frame.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        setContentView(R.layout.popup_layout)
        // Each lookup may return null if the layout lacks that id; the nullable casts keep that,
        // and every later use checks for null.
        mTitle = findViewById<View>(R.id.popup_title) as TextView?
        mMessage = findViewById<View>(R.id.popup_message) as TextView?
        mButtonsLayout = findViewById<View>(R.id.popup_buttons) as LinearLayout?
        mPositiveButton = findViewById<View>(R.id.popup_positive_button) as TextView?
        if (mPositiveButton != null) {
            mPositiveButton!!.setOnClickListener(mPositiveCallback)
        }
        mNegativeButton = findViewById<View>(R.id.popup_negative_button) as TextView?
        if (mNegativeButton != null) {
            mNegativeButton!!.setOnClickListener(mNegativeCallback)
        }
        mProgress = findViewById<View>(R.id.popup_progress) as ProgressBar?
        if (mProgress != null) {
            val drawable = mProgress!!.indeterminateDrawable
            // SRC_IN keeps the spinner's shape and replaces its colour with black_overlay.
            drawable?.setColorFilter(
                context.resources.getColor(R.color.black_overlay),
                PorterDuff.Mode.SRC_IN
            )
        }
        mImage = findViewById<View>(R.id.popup_image) as AppCompatImageView?
    }

    /**
     * Message state: sets title and message, makes the message visible and hides the buttons. The
     * spinner is visible only when isIndeterminate is true; for example, passing false hides it
     * even if the last call showed it.
     */
    fun updateView(title: String, message: String, drawable: Int, isIndeterminate: Boolean, tag: String) {
        if (mTitle != null) mTitle!!.text = title
        if (mMessage != null) mMessage!!.text = message
        if (mMessage != null && mMessage!!.visibility != View.VISIBLE) {
            mMessage!!.visibility = View.VISIBLE
        }
        if (mButtonsLayout != null && mButtonsLayout!!.visibility == View.VISIBLE) {
            mButtonsLayout!!.visibility = View.GONE
        }
        if (mImage != null) mImage!!.setImageResource(drawable)
        this.tag = tag
        if (isIndeterminate) {
            if (mProgress != null){
                mProgress!!.visibility = View.VISIBLE
            }
        } else {
            if (mProgress != null){
                mProgress!!.visibility = View.GONE
            }
        }
    }

    /**
     * Button state: sets the title and button labels, hides the message and shows the buttons. The
     * spinner is always hidden here, whatever its earlier state.
     */
    fun updateView(title: String, negativeText: String, positiveText: String, drawable: Int, tag: String) {
        if (mTitle != null) mTitle!!.text = title
        if (mPositiveButton != null) mPositiveButton!!.text = positiveText
        if (mNegativeButton != null) mNegativeButton!!.text = negativeText
        if (mMessage != null && mMessage!!.visibility == View.VISIBLE) {
            mMessage!!.visibility = View.GONE
        }
        if (mButtonsLayout != null && mButtonsLayout!!.visibility != View.VISIBLE) {
            mButtonsLayout!!.visibility = View.VISIBLE
        }
        if (mImage != null) mImage!!.setImageResource(drawable)
        this.tag = tag
        if (mProgress != null){
            mProgress!!.visibility = View.GONE
        }
    }
}
