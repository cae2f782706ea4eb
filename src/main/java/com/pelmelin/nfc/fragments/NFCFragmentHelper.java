/*
 * Maps each NFC fragment enum value to the fragment class that shows it; an unmatched value throws
 * IllegalStateException, and a null argument fails on the switch.
 */
package com.pelmelin.nfc.fragments;

import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.utils.ReflectionUtils;

public class NFCFragmentHelper {

    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.NFCFragment nfcFragment) {
        switch (nfcFragment) {
            case NFC:
                return NfcReadFragment.class;
            case NFC_RESULT:
                return NFCResultFragment.class;
            case NFC_MANUAL_INPUT:
                return NfcManualInputFragment.class;
        }
        throw new IllegalStateException("Unknown fragment: " + nfcFragment.name());
    }

}
