/*
 * Manual entry screen for NFC data, built on the shared manual input fragment. Its OK button
 * stores the MRZ data, records success and returns to NfcReadFragment. Each tracking hook first
 * records an NFC-specific started or finished event ("succeeded", "canceled" or "paused") and then
 * runs the base tracking. The screen is reported as "nfc_manual_input".
 */
package com.pelmelin.nfc.fragments;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.events.NFCManualInputFinished;
import com.pelmelin.core.events.NFCManualInputStarted;
import com.pelmelin.core.fragments.BaseManualInputFragment;
import com.pelmelin.nfc.R;

public class NfcManualInputFragment extends BaseManualInputFragment {

    @Override
    protected void initViews(View view, int documentType) {
        super.initViews(view, documentType);
        Button btnPrimary = view.findViewById(R.id.btnPrimary);
        btnPrimary.setText(R.string.readid_ok);
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MRZ data is stored before tracking and navigating back, so the read screen has
                // the entered values when it reappears.
                storeMRZData();
                trackFragmentSucceededEvent();
                backTo(getBackFragmentClass());
            }
        });
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new NFCManualInputFinished("succeeded"));
        super.trackFragmentButtonSucceededEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new NFCManualInputFinished("canceled"));
        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new NFCManualInputFinished("paused"));
        super.trackFragmentPausedEvent();
    }

    @Override
    protected void trackFragmentStartedEvent() {
        trackEvent(new NFCManualInputStarted());
        super.trackFragmentStartedEvent();
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        return NfcReadFragment.class;
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // There is no forward target; the screen only leads back to the read fragment.
        return null;
    }

    @Override
    protected String getScreenName() {
        return "nfc_manual_input";
    }
}
