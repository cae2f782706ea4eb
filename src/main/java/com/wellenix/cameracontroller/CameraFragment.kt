/*
 * Base fragment for a camera screen that reads its settings from launch arguments or saved state,
 * inflates the camera layout and manages the overlay controls, popups, titles and templates drawn
 * over the preview. A nested Builder puts settings into a Bundle and a template map and hands both
 * to a new CameraFragmentImpl. In lifecycle order, onCreate reads the settings and creates the
 * orientation listener, onCreateView inflates the layout and sets cameraFrameInteraction,
 * onViewCreated applies control visibility and wires clicks, onStart enables the listener and
 * queues start(), and onStop undoes both. Timed hides go through a Handler, and rotation readings
 * turn into icon rotations through onDeviceRotate.
 */
package com.wellenix.cameracontroller

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.wellenix.cameracontroller.extensions.updateMargin
import com.wellenix.cameracontroller.view.FrameCameraView
import kotlin.properties.Delegates

abstract class CameraFragment : Fragment(), CameraView {

	companion object {

		private val TAG = CameraFragment::class.java.simpleName

		const val IMAGE_SIZE_PARAM = "image_size"
		const val DEFAULT_CAMERA_FACING_PARAM = "default_camera_facing"
		const val CAMERA_FACING_PARAM = "camera_facing"
		const val TAP_TO_FOCUS_PARAM = "tap_to_focus"
		const val POPUP_LAYOUT_RESOURCE_ID_PARAM =
			"popup_layout_resource_id"
		const val INFO_BUTTON_VISIBILITY_PARAM =
			"info_button_visibility"
		const val CANCEL_BUTTON_VISIBILITY_PARAM =
			"cancel_button_visibility"
		const val CAPTURE_BUTTON_VISIBILITY_PARAM =
			"capture_button_visibility"
		const val FLASH_BUTTON_VISIBILITY_PARAM =
			"flash_button_visibility"
		const val FACING_BUTTON_VISIBILITY_PARAM =
			"facing_button_visibility"
		const val LOGO_VISIBILITY_PARAM = "logo_visibility"
	}

	/**
	 * Set only in onCreateView, so reading it before the view exists throws, as for any unset
	 * lateinit property.
	 */
	lateinit var cameraFrameInteraction: CameraFrameInteraction
		private set
	protected var photoSize: Int = 0
	protected var defaultFacing: Int = 0
	/**
	 * Kept so onResume can show the same template again when its container is empty; it is not
	 * written to the saved-state bundle.
	 */
	protected var lastTemplateKey: String? = null
	protected var isTapToFocusAllowed: Boolean = true
	/**
	 * -1 means the view stays shown, because the timed hideView returns at once for that value.
	 */
	protected var templateDuration: Long = -1
	protected var popupDuration: Long = -1

	protected var callback: Callback? = null

	/**
	 * Filled by Builder.build() and looked up by key in showTemplate; these entries are not stored
	 * in the arguments bundle.
	 */
	protected val templates = mutableMapOf<String, Template>()

	/**
	 * Before the fragment is added, setting any of these visibility properties only stores the
	 * value, and onViewCreated later applies it to the views. The observer runs on every
	 * assignment, even with an unchanged value, so assigning the same value again still updates
	 * freshly inflated views.
	 */
	override var isCaptureButtonVisible by Delegates.observable(false) { _, _,
	                                                                     isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<View>(R.id.captureButton),
				this.view?.findViewById<View>(R.id.idCaptureButton)
			)
	}
	override var isCancelButtonVisible by Delegates.observable(false) { _, _,
	                                                                    isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<AppCompatImageView>(R.id.cancelButton)
			)
	}
	override var isInfoButtonVisible by Delegates.observable(false) { _, _,
	                                                                  isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<AppCompatImageView>(R.id.infoButton)
			)
	}
	override var isFacingButtonVisible by Delegates.observable(false) { _, _,
	                                                                    isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<AppCompatImageView>(R.id.facingButton)
			)
	}
	override var isFlashButtonVisible by Delegates.observable(false) { _, _,
	                                                                   isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<AppCompatImageView>(R.id.flashButton)
			)
	}
	override var isLogoVisible by Delegates.observable(true) { _, _, isVisible ->
		if (isAdded)
			checkViewVisibility(
				isVisible,
				this.view?.findViewById<AppCompatImageView>(R.id.logoImageView),
				this.view?.findViewById<View>(R.id.idLogoImageView)
			)
	}

	/**
	 * Passes one value to all six control flags; turning them off also hides any popup and
	 * template.
	 */
	override var isUIElementsVisible by Delegates.observable(false) { _, _,
	                                                                  isAllowed ->
		isCaptureButtonVisible = isAllowed
		isCancelButtonVisible = isAllowed
		isInfoButtonVisible = isAllowed
		isFacingButtonVisible = isAllowed
		isFlashButtonVisible = isAllowed
		isLogoVisible = isAllowed
		if (!isAllowed) {
			hidePopup()
			hideTemplate()
		}
	}

	/**
	 * Stays -1 until the first reading that the orientation listener maps, then holds 0, 90, 180
	 * or 270.
	 */
	protected var currentOrientation = -1F

	private lateinit var rootView: View

	private lateinit var orientationListener: OrientationEventListener

	/**
	 * Makes the launch arguments apply only on the first onViewCreated; later view rebuilds
	 * without saved state keep the current property values.
	 */
	private var isFirstRun = true

	/**
	 * Builder setters write into the bundle that becomes the fragment's arguments, while templates
	 * are gathered in a separate map that build() copies into the new fragment.
	 */
	class Builder private constructor(private val bundle: Bundle) :
		CameraView.Builder {

		private val templates = mutableMapOf<String, Template>()

		constructor() : this(Bundle())

		override fun allowTapToFocus(isAllowed: Boolean): CameraFragment.Builder {
			bundle.putBoolean(TAP_TO_FOCUS_PARAM, isAllowed)
			return this
		}

		override fun setPhotoSize(photoSize: Int): CameraFragment.Builder {
			bundle.putInt(IMAGE_SIZE_PARAM, photoSize)
			return this
		}

		override fun setDefaultFacing(cameraFacing: Int): CameraFragment.Builder {
			bundle.putInt(DEFAULT_CAMERA_FACING_PARAM, cameraFacing)
			return this
		}

		override fun setPopupLayoutResourceId(popupLayoutResourceId: Int): CameraFragment.Builder {
			bundle.putInt(POPUP_LAYOUT_RESOURCE_ID_PARAM, popupLayoutResourceId)
			return this
		}

		/**
		 * Every key must be a default key and appear only once. For example ("a", "a") gives a
		 * one-element intersection against two keys and throws, and an empty call gives an empty
		 * intersection and throws too.
		 */
		override fun setDefaultTemplates(vararg keys: String): CameraFragment.Builder {
			keys.also {
				val neededElements =
						it intersect Constants.DEFAULT_TEMPLATE_KEYS_LIST
				if (neededElements.isEmpty() ||
				    neededElements.size != keys.size)
					throw IllegalArgumentException(
						"All values used in templateKeys should be from DefaultTemplateKeys"
					)
				neededElements.forEach { key ->
					templates[key] = Template(Template.getDefaultTemplateLayoutId(key))
				}
			}
			return this
		}

		/**
		 * Rejects any key that is also a default key; an empty map passes and adds nothing.
		 */
		override fun setCustomTemplates(keyTemplateMap: Map<String, View>): CameraFragment.Builder {
			keyTemplateMap.also {
				val neededElements =
						it.keys intersect Constants.DEFAULT_TEMPLATE_KEYS_LIST
				if (!neededElements.isEmpty())
					throw IllegalArgumentException(
						"Map keys contains similar to DefaultTemplateKeys keys, which is: $neededElements"
					)
				it.entries.forEach {
					templates[it.key] = Template(0, it.value)
				}
			}
			return this
		}

		override fun setCancelButtonVisibility(isCancelButtonVisible: Boolean): CameraFragment.Builder {
			bundle.putBoolean(CANCEL_BUTTON_VISIBILITY_PARAM, isCancelButtonVisible)
			return this
		}

		override fun setCaptureButtonVisibility(isCaptureButtonVisible: Boolean): CameraFragment.Builder {
			bundle.putBoolean(CAPTURE_BUTTON_VISIBILITY_PARAM, isCaptureButtonVisible)
			return this
		}

		override fun setInfoButtonVisibility(isInfoButtonVisible: Boolean): CameraFragment.Builder {
			bundle.putBoolean(INFO_BUTTON_VISIBILITY_PARAM, isInfoButtonVisible)
			return this
		}

		override fun setFacingButtonVisibility(isFacingButtonVisible: Boolean): CameraFragment.Builder {
			bundle.putBoolean(FACING_BUTTON_VISIBILITY_PARAM, isFacingButtonVisible)
			return this
		}

		override fun setFlashButtonVisibility(isFlashButtonVisible: Boolean): CameraFragment.Builder {
			bundle.putBoolean(FLASH_BUTTON_VISIBILITY_PARAM, isFlashButtonVisible)
			return this
		}

		override fun build(): CameraFragment {
			return CameraFragmentImpl().also {
				it.arguments = bundle
				it.templates.putAll(templates)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Saved state wins over arguments. Facing comes from different keys: the saved bundle
		// holds the facing that was current at save time, while the arguments hold the builder's
		// default facing. Missing values fall back to 0, 0 and true.
		if (savedInstanceState != null) {
			photoSize = savedInstanceState.getInt(IMAGE_SIZE_PARAM, 0)
			defaultFacing = savedInstanceState
					.getInt(CAMERA_FACING_PARAM, 0)
			isTapToFocusAllowed = savedInstanceState
					.getBoolean(TAP_TO_FOCUS_PARAM, true)
		} else if (arguments != null) {
			photoSize = requireArguments().getInt(IMAGE_SIZE_PARAM, 0)
			defaultFacing = requireArguments()
					.getInt(DEFAULT_CAMERA_FACING_PARAM, 0)
			isTapToFocusAllowed = requireArguments()
					.getBoolean(TAP_TO_FOCUS_PARAM, true)
		}

		orientationListener = object : OrientationEventListener(context) {
			override fun onOrientationChanged(degree: Int) {
				when {
					((degree in 20..339) || currentOrientation == 0F) -> {
						when {
							degree in 70..110 && currentOrientation != 270F -> {
								currentOrientation = 270f
								onDeviceRotate(currentOrientation)
							}

							degree in 160..200 && currentOrientation != 180F -> {
								currentOrientation = 180f
								onDeviceRotate(currentOrientation)
							}

							degree in 250..290 && currentOrientation != 90F -> {
								currentOrientation = 90f
								onDeviceRotate(currentOrientation)
							}
						}
					}
					else -> {
						// Reached for readings below 20 or above 339 while not already at 0.
						currentOrientation = 0f
						onDeviceRotate(currentOrientation)
					}
				}
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		rootView = inflater.inflate(R.layout.fragment_camera, container, false)

		// From API 28 the inset listener moves the logo below the display cutout. From API 29 it
		// also lifts the bottom buttons by the gesture inset (for example 48 gives 48, and 120
		// gives 0) and moves the camera view down by the top gesture inset. The insets are
		// returned unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			rootView.findViewById<ConstraintLayout>(R.id.mainCameraLayout)
					.setOnApplyWindowInsetsListener { _, insets ->

						insets.displayCutout?.let { displayCutout ->
							view?.findViewById<AppCompatImageView>(R.id.logoImageView)?.updateMargin(
								top = displayCutout.safeInsetTop
							)
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							var bottomRestore = insets.systemGestureInsets.bottom

							//A bottom gesture inset above 60 is treated as no inset.
							if (bottomRestore > 60) {
								bottomRestore = 0
							}

							view?.findViewById<AppCompatImageView>(R.id.cancelButton)
									?.updateMargin(bottom = bottomRestore)
							view?.findViewById<AppCompatImageView>(R.id.infoButton)
									?.updateMargin(bottom = bottomRestore)
							view?.findViewById<Button>(R.id.captureButton)
									?.updateMargin(bottom = bottomRestore)
							view?.findViewById<io.fotoapparat.view.CameraView>(R.id.idCameraView)
									?.updateMargin(top = insets.systemGestureInsets.top)
						}

						insets

					}
		}

		// The frame view found inside the main layout becomes the cameraFrameInteraction used by
		// other code.
		rootView.findViewById<ConstraintLayout>(R.id.mainCameraLayout)
				.findViewById<FrameCameraView>(R.id.frameCameraView)
				.also { cameraFrameInteraction = it }

		return rootView
	}

	override fun onStart() {
		super.onStart()
		orientationListener.enable()
		// Posting start() runs it after onStart has returned, on the main thread.
		Handler(Looper.getMainLooper()).post {
			start()
		}
	}

	override fun onStop() {
		super.onStop()
		orientationListener.disable()
		stop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		(savedInstanceState ?: if (isFirstRun) {
			// The bundle used is the saved state if there is one; otherwise the arguments, on the
			// first view creation only; otherwise none. Each property falls back to its current
			// value when the bundle lacks the key.
			isFirstRun = false
			arguments
		} else {
			null
		})?.also {
			isCancelButtonVisible = it.getBoolean(
				CANCEL_BUTTON_VISIBILITY_PARAM,
				isCancelButtonVisible
			)
			isCaptureButtonVisible = it.getBoolean(
				CAPTURE_BUTTON_VISIBILITY_PARAM,
				isCaptureButtonVisible
			)
			isInfoButtonVisible = it.getBoolean(
				INFO_BUTTON_VISIBILITY_PARAM,
				isInfoButtonVisible
			)
			isFlashButtonVisible = it.getBoolean(
				FLASH_BUTTON_VISIBILITY_PARAM,
				isFlashButtonVisible
			)
			isLogoVisible = it.getBoolean(
				LOGO_VISIBILITY_PARAM,
				isLogoVisible
			)
			isFacingButtonVisible = it.getBoolean(
				FACING_BUTTON_VISIBILITY_PARAM,
				isFacingButtonVisible
			)
		} ?: run {
			// With no bundle, the current values are applied directly to the newly inflated views.
			checkViewVisibility(
				isCaptureButtonVisible,
				requireView().findViewById(R.id.captureButton),
				requireView().findViewById(R.id.idCaptureButton)
			)
			checkViewVisibility(
				isCancelButtonVisible,
				requireView().findViewById(R.id.cancelButton)
			)
			checkViewVisibility(
				isInfoButtonVisible,
				requireView().findViewById(R.id.infoButton)
			)
			checkViewVisibility(
				isFlashButtonVisible,
				requireView().findViewById(R.id.flashButton)
			)
			checkViewVisibility(
				isLogoVisible,
				requireView().findViewById(R.id.logoImageView),
				requireView().findViewById(R.id.idLogoImageView)
			)
			checkViewVisibility(
				isFacingButtonVisible,
				requireView().findViewById(R.id.facingButton)
			)
		}

		// Tapping anywhere on the popup container hides it.
		requireView().findViewById<FrameLayout>(R.id.popupContainerView)
				.setOnClickListener {
					hidePopup()
				}

		requireView().findViewById<AppCompatImageView>(R.id.cancelButton).run {
			setOnClickListener {
				callback?.onCancel()
			}
		}

		requireView().findViewById<AppCompatImageView>(R.id.infoButton)
				.setOnTouchListener { v, event ->
					if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
						// Press and drag show the popup; release or cancel hide it.
						requireView().findViewById<AppCompatImageView>(R.id.infoButton).isPressed =
								true
						showView(requireView().findViewById(R.id.popupContainerView))
					} else {
						requireView().findViewById<AppCompatImageView>(R.id.infoButton).isPressed =
								false
						hidePopup()
						if (event.action == MotionEvent.ACTION_UP) v.performClick()
					}
					// Consumes every touch; letting go of the button clicks it.
					true
				}
	}

	override fun onResume() {
		super.onResume()

		// After a rebuilt view, the last template comes back with its last duration, so its timed
		// hide restarts from the moment of resume.
		if (requireView().findViewById<FrameLayout>(R.id.templateContainerView).childCount < 1) {
			lastTemplateKey?.let {
				showTemplate(it, templateDuration)
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean(TAP_TO_FOCUS_PARAM, isTapToFocusAllowed)
		outState.putBoolean(INFO_BUTTON_VISIBILITY_PARAM, isInfoButtonVisible)
		outState.putBoolean(
			CANCEL_BUTTON_VISIBILITY_PARAM,
			isCancelButtonVisible
		)
		outState.putBoolean(
			CAPTURE_BUTTON_VISIBILITY_PARAM,
			isCaptureButtonVisible
		)
		outState.putBoolean(FLASH_BUTTON_VISIBILITY_PARAM, isFlashButtonVisible)
		outState.putBoolean(LOGO_VISIBILITY_PARAM, isLogoVisible)
		outState.putBoolean(FACING_BUTTON_VISIBILITY_PARAM, isFacingButtonVisible)
		outState.putInt(IMAGE_SIZE_PARAM, photoSize)
		// Written under the same key that onCreate reads back into defaultFacing.
		outState.putInt(CAMERA_FACING_PARAM, currentFacing)
	}

	override fun registerCallback(callback: Callback) {
		this.callback = callback
	}

	override fun unregisterCallback() {
		this.callback = null
	}

	override fun showPopup(view: View?, duration: Long) {
		if (view == null) {
			return
		}

		// The container is hidden and emptied before the new view is added, so only one popup
		// child exists. A hide scheduled by an earlier call still runs at its own time even after
		// this show.
		hideView(requireView().findViewById(R.id.popupContainerView))
		requireView().findViewById<FrameLayout>(R.id.popupContainerView)
				.removeAllViews()
		requireView().findViewById<FrameLayout>(R.id.popupContainerView)
				.addView(view)
		showView(requireView().findViewById(R.id.popupContainerView))
		hideView(requireView().findViewById(R.id.popupContainerView), duration)
		popupDuration = duration
	}

	override fun showPopup(text: CharSequence, duration: Long) {

		requireView().findViewById<TextView>(R.id.popupText).text = text
		// The same text goes into two views: popupText gets it as it is and instructionText gets
		// it parsed as HTML, and both views are shown and later hidden on the same schedule.
		requireView().findViewById<TextView>(R.id.instructionText).text =
				Html.fromHtml(text.toString())
		showView(requireView().findViewById(R.id.instructionText))
		hideView(requireView().findViewById(R.id.instructionText), duration)
		showView(requireView().findViewById(R.id.popupContainerView))
		hideView(requireView().findViewById(R.id.popupContainerView), duration)
		popupDuration = duration
		// A text popup and the title are never left shown together by this call.
		hideTitle()
	}

	override fun hidePopup() {
		hideView(view?.findViewById(R.id.popupContainerView))
	}

	override fun showTitle(title: String, subTitle: String) {
		requireView().findViewById<TextView>(R.id.cameraViewTitle).text = title
		requireView().findViewById<TextView>(R.id.cameraViewSubtitle).text =
				subTitle
		showView(requireView().findViewById(R.id.cameraViewTextGroup))
		// The reverse also holds: showing a title hides the popup.
		hidePopup()
	}

	override fun hideTitle() {
		hideView(view?.findViewById(R.id.cameraViewTextGroup))
	}

	override fun showTemplate(templateKey: String, duration: Long) {

		// Uses rootView rather than view, so it works as soon as onCreateView has run. The
		// container is emptied and the inflated template for the key is added; an unknown key
		// leaves it empty but still shown.
		hideView(
			rootView.findViewById<View>(R.id.defaultCameraView)
					.findViewById(R.id.templateContainerView)
		)
		lastTemplateKey = templateKey
		templateDuration = duration

		rootView.findViewById<View>(R.id.defaultCameraView)
				.findViewById<FrameLayout>(R.id.templateContainerView)
				?.removeAllViews()
		rootView.findViewById<View>(R.id.defaultCameraView)
				.findViewById<FrameLayout>(R.id.templateContainerView)
				?.also { container ->
					// An unknown key adds no view.
					templates[templateKey]?.getTemplateInflated(
						layoutInflater
					)?.let { container.addView(it) }
				}
		showView(
			rootView.findViewById<View>(R.id.defaultCameraView)
					.findViewById(R.id.templateContainerView)
		)
		hideView(
			rootView.findViewById<View>(R.id.defaultCameraView)
					.findViewById(R.id.templateContainerView),
			duration
		)
	}

	override fun hideTemplate() {
		hideView(view?.findViewById(R.id.templateContainerView))
	}

	/**
	 * Only 0 and 90 rotate the icons; 180 and 270 are just logged.
	 */
	internal fun onDeviceRotate(degree: Float) {
		when (degree) {
			0F -> {
				rotateViews(0f)
			}

			90F -> {
				rotateViews(90f)
			}

			else -> {
				Log.d(TAG, degree.toString())
			}
		}
	}

	/**
	 * Animates the four icon buttons to the given absolute angle; the capture button and logo are
	 * not rotated.
	 */
	private fun rotateViews(degree: Float) {
		requireView().findViewById<AppCompatImageView>(R.id.infoButton)
				.animate()
				.rotation(degree)

		requireView().findViewById<AppCompatImageView>(R.id.cancelButton)
				.animate()
				.rotation(degree)

		requireView().findViewById<AppCompatImageView>(R.id.flashButton)
				.animate()
				.rotation(degree)

		requireView().findViewById<AppCompatImageView>(R.id.facingButton)
				.animate()
				.rotation(degree)
	}

	/**
	 * Null entries are skipped, so lookups in a missing view simply do nothing.
	 */
	private fun checkViewVisibility(isVisible: Boolean, vararg view: View?) {
		view.forEach {
			if (it == null) return@forEach
			if (isVisible)
				showView(it)
			else
				hideView(it)
		}
	}

	private fun showView(view: View?) {
		if (view?.visibility != View.VISIBLE) {
			view?.visibility = View.VISIBLE
		}
	}

	/**
	 * Uses the no-argument Handler, bound to the calling thread's looper. Pending hides are never
	 * cancelled, so a later show cannot stop an earlier hide.
	 */
	private fun hideView(view: View?, duration: Long) {
		if (duration == -1L) return
		Handler().postDelayed({
			hideView(view)
		}, duration)
	}

	private fun hideView(view: View?) {
		// Writes visibility only when it differs, and a null view is ignored.
		if (view?.visibility != View.GONE) {
			view?.visibility = View.GONE
		}
	}
}
