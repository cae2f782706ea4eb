/*
 * Checks that a host activity is neither finishing nor destroyed before UI work, and whether a
 * given progress dialog is currently showing.
 */
package com.wellenix.mjcs.util

import android.app.ProgressDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

internal fun FragmentActivity.isSafeToShow(): Boolean {
  return if (isFinishing || isDestroyed) {
    false
  } else true
}

internal fun Fragment.isSafeToShow(): Boolean {
  // A detached fragment has a null activity, so both comparisons give false and the result is
  // false.
  return activity?.isFinishing == false && activity?.isDestroyed == false
}

internal fun FragmentActivity.isProgressDialogVisible(progress: ProgressDialog?): Boolean {
  return progress != null && !isDestroyed && progress.isShowing
}
