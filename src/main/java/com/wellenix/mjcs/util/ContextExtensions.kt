/*
 * Looks up string resources for an Activity context or a Fragment, both routed through one shared
 * lookup. For the listed MJCS ids, the lookup first asks the given Resources for the id and, if
 * that throws NotFoundException, asks again with the second id paired with that branch. Any other
 * id is read directly, with no fallback.
 */
package com.wellenix.mjcs.util

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R

/**
 * Uses this context's own Resources, so the string follows that context's configuration, such as
 * its locale.
 */
internal fun Context.getStringValue(@StringRes resId: Int) =
  getStringFromId(resources, resId)

/**
 * Fragment.resources goes through requireContext, which throws IllegalStateException when the
 * fragment is not attached to a host, so call this only while the fragment is attached.
 */
internal fun Fragment.getStringValue(@StringRes resId: Int) =
  getStringFromId(resources, resId)

/**
 * A listed MJCS id goes through retrieveString, so a NotFoundException gets a second lookup; an
 * unlisted id falls through to a plain getString. A new string that needs the fallback must get
 * its own branch here, because unlisted ids never get one.
 */
private fun getStringFromId(
  resources: Resources,
  resId: Int
) = when (resId) {
  // Each branch passes the requested id together with a fallback id. Resource ids in R are
  // distinct, so the order of the branches does not change which one matches.
  R.string.MJCS_no_rectangle -> retrieveString(resources, resId, R.string.MJCS_no_rectangle)
  R.string.MJCS_action_processing -> retrieveString(resources, resId, R.string.MJCS_action_processing)

  R.string.MJCS_journey_action_front -> retrieveString(resources, resId, R.string.MJCS_journey_action_front)
  R.string.MJCS_journey_action_back -> retrieveString(resources, resId, R.string.MJCS_journey_action_back)
  R.string.MJCS_journey_action_selfie -> retrieveString(resources, resId, R.string.MJCS_journey_action_selfie)
  R.string.MJCS_journey_action_poa -> retrieveString(resources, resId, R.string.MJCS_journey_action_poa)
  R.string.MJCS_journey_action_rescan -> retrieveString(resources, resId, R.string.MJCS_journey_action_rescan)

  R.string.MJCS_progress_upload_title -> retrieveString(resources, resId, R.string.MJCS_progress_upload_title)
  R.string.MJCS_progress_upload_message -> retrieveString(resources, resId, R.string.MJCS_progress_upload_message)
  R.string.MJCS_progress_server_title -> retrieveString(resources, resId, R.string.MJCS_progress_server_title)
  R.string.MJCS_progress_server_message -> retrieveString(resources, resId, R.string.MJCS_progress_server_message)
  R.string.MJCS_progress_config_title -> retrieveString(resources, resId, R.string.MJCS_progress_config_title)
  R.string.MJCS_progress_config_message -> retrieveString(resources, resId, R.string.MJCS_progress_config_message)
  R.string.MJCS_progress_processing_title -> retrieveString(resources, resId, R.string.MJCS_progress_processing_title)
  R.string.MJCS_progress_processing_message -> retrieveString(resources, resId, R.string.MJCS_progress_processing_message)
  R.string.MJCS_progress_initialising_title -> retrieveString(resources, resId, R.string.MJCS_progress_initialising_title)
  R.string.MJCS_progress_initialising_message -> retrieveString(resources, resId, R.string.MJCS_progress_initialising_message)
  R.string.MJCS_progress_camera_title -> retrieveString(resources, resId, R.string.MJCS_progress_camera_title)
  R.string.MJCS_progress_camera_message -> retrieveString(resources, resId, R.string.MJCS_progress_camera_message)
  R.string.MJCS_progress_unreachable_title -> retrieveString(resources, resId, R.string.MJCS_progress_unreachable_title)
  R.string.MJCS_progress_timeout_title -> retrieveString(resources, resId, R.string.MJCS_progress_timeout_title)
  R.string.MJCS_progress_action_retry -> retrieveString(resources, resId, R.string.MJCS_progress_action_retry)
  R.string.MJCS_progress_action_cancel -> retrieveString(resources, resId, R.string.MJCS_progress_action_cancel)

  R.string.MJCS_scanning_message -> retrieveString(resources, resId, R.string.MJCS_scanning_message)
  R.string.MJCS_action_liveness_front -> retrieveString(resources, resId, R.string.MJCS_action_liveness_front)
  R.string.MJCS_action_liveness_up -> retrieveString(resources, resId, R.string.MJCS_action_liveness_up)
  R.string.MJCS_action_liveness_left -> retrieveString(resources, resId, R.string.MJCS_action_liveness_down)
  R.string.MJCS_action_liveness_down -> retrieveString(resources, resId, R.string.MJCS_action_liveness_left)
  R.string.MJCS_action_liveness_right -> retrieveString(resources, resId, R.string.MJCS_action_liveness_right)
  R.string.MJCS_action_liveness_smile -> retrieveString(resources, resId, R.string.MJCS_action_liveness_smile)
  R.string.MJCS_action_liveness_frown -> retrieveString(resources, resId, R.string.MJCS_action_liveness_frown)
  R.string.MJCS_action_liveness_none -> retrieveString(resources, resId, R.string.MJCS_action_liveness_none)
  R.string.MJCS_action_liveness_title -> retrieveString(resources, resId, R.string.MJCS_action_liveness_title)
  R.string.MJCS_action_liveness_message -> retrieveString(resources, resId, R.string.MJCS_action_liveness_message)
  R.string.MJCS_action_liveness_calibrate_up -> retrieveString(resources, resId, R.string.MJCS_action_liveness_calibrate_up)
  R.string.MJCS_action_liveness_calibrate_down -> retrieveString(resources, resId, R.string.MJCS_action_liveness_calibrate_down)
  R.string.MJCS_action_liveness_calibrate_left -> retrieveString(resources, resId, R.string.MJCS_action_liveness_calibrate_left)
  R.string.MJCS_action_liveness_calibrate_right -> retrieveString(resources, resId, R.string.MJCS_action_liveness_calibrate_right)
  R.string.MJCS_action_liveness_calibrate_proceed -> retrieveString(resources, resId, R.string.MJCS_action_liveness_calibrate_proceed)
  R.string.MJCS_accessibility_animation -> retrieveString(resources, resId, R.string.MJCS_accessibility_animation)
  R.string.MJCS_error_exit_journey -> retrieveString(resources, resId, R.string.MJCS_error_exit_journey)

  R.string.MJCS_extraction_finish -> retrieveString(resources, resId, R.string.MJCS_extraction_finish)
  R.string.MJCS_extraction_confirm_finish -> retrieveString(resources, resId, R.string.MJCS_extraction_confirm_finish)
  R.string.MJCS_extraction_loading_message -> retrieveString(resources, resId, R.string.MJCS_extraction_loading_message)
  R.string.MJCS_extraction_processing_message -> retrieveString(resources, resId, R.string.MJCS_extraction_processing_message)

  R.string.MJCS_glare_detected -> retrieveString(resources, resId, R.string.MJCS_glare_detected)
  R.string.MJCS_blur_detected -> retrieveString(resources, resId, R.string.MJCS_blur_detected)
  R.string.MJCS_low_resolution_detected -> retrieveString(resources, resId, R.string.MJCS_low_resolution_detected)

  R.string.MJCS_content_description -> retrieveString(resources, resId, R.string.MJCS_content_description)
  else -> resources.getString(resId)
}

/**
 * Returns the string for resId, or the string for sdkResId when the first lookup throws
 * NotFoundException. Only that exception is caught; if the second lookup also fails, its
 * NotFoundException propagates to the caller.
 */
private fun retrieveString(resources: Resources, resId: Int, sdkResId: Int): String {
  // try is used as an expression, so the value of whichever getString call succeeds becomes the
  // return value.
  return try {
    resources.getString(resId) // Try to retrieve the string from the app's resources
  } catch (e: Resources.NotFoundException) {
    resources.getString(sdkResId) // If the string is not found, retrieve it from the SDK's resources
  }
}
