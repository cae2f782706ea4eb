package com.pelmelin.core.fragments;

import androidx.fragment.app.Fragment;

/**
 * Placeholder {@link Fragment}.
 * <p>
 *   <b>Note:</b> intentionally empty
 *   <p>
 */
public class Cancel extends Fragment {}
