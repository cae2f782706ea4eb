/*
 * Swaps the fragment in a container within one transaction, which the caller must commit. It
 * removes the manager's last fragment, then either re-attaches a fragment already registered under
 * the tag or puts the new fragment into the container with replace.
 */
package com.wellenix.mjcs.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

internal fun FragmentManager.replaceFragment(
  containerId: Int,
  fragment: Fragment,
  tag: String?,
  currentTag: String?
): FragmentTransaction {
  // An equal tag means the fragment is already showing, so an empty transaction is returned. A
  // null tag with a null currentTag also lands here.
  if (currentTag == tag) {
    return beginTransaction()
  }

  return beginTransaction()
    .removeCurrentFragment(this)
    .addOrAttach(this, containerId, fragment, tag)
}

private fun FragmentTransaction.removeCurrentFragment(fragmentManager: FragmentManager): FragmentTransaction {
  // find current fragment
  val oldFragment = if (fragmentManager.fragments.isNotEmpty()) fragmentManager.fragments.last() else null
  oldFragment?.let {
    remove(it)
  }

  return this
}

private fun FragmentTransaction.addOrAttach(
  fragmentManager: FragmentManager,
  containerId: Int,
  fragment: Fragment,
  tag: String? = null
): FragmentTransaction {

  fragmentManager.findFragmentByTag(tag)?.let {
    attach(it)
  } ?: run {
    replace(containerId, fragment, tag)
  }

  return this
}
