/*
 * Checks the NFC reading screen and the manual key entry it can lead to. setUp clears the shared
 * data and reports NFC hardware and the NFC feature as present; the adapter itself is enabled only
 * where a test does so. Each test starts the activity through start, optionally with an MRZ
 * configuration, and then either clicks through the screens or calls the fragment's reader
 * callbacks directly to stand in for a chip. Assertions read the displayed fragment, ReadID's
 * errors, the stored access key and the activity's result code.
 */
package com.pelmelin.nfc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.ReadIDActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.instruction.TouchToReadInstruction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;

@RunWith(RobolectricTestRunner.class)
public class NfcReadFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ReadIDActivity activity;

    @Before
    public void setUp() {
        ReadIDData.clearAllData(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /**
     * NFC stays off unless a test turns it on, so the flow waits on the reading screen.
     */
    private void start(MRZConfiguration mrzConfiguration) {
        // Every test starts with this passport key, and the manual input form is prefilled from
        // it.
        NFCConfiguration nfcConfiguration = new NFCConfiguration()
                .setNFCAccessKey(new ICAONFCAccessKey("NL1234567", "900101", "300101", DocumentType.PASSPORT));

        activity = Robolectric.buildActivity(ReadIDActivity.class,
                ReadID.createIntent(context, new Configuration(), mrzConfiguration, nfcConfiguration)).setup().get();
        // Past the activity's navigation debounce
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(com.pelmelin.core.R.id.fragmentContainer);
    }

    @Test
    public void startsOnTheAnimationThenTheReadingPage() {
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        start(null);

        NfcReadFragment fragment = (NfcReadFragment) current();
        View view = fragment.requireView();
        ViewSwitcher switcher = view.findViewById(R.id.vsAnimationVsReading);
        ViewGroup animation = view.findViewById(R.id.flAnimation);
        // With the adapter enabled, the switcher starts on child 0, the animation page holding a
        // visible TouchToReadInstruction.
        assertEquals(0, switcher.getDisplayedChild());
        assertTrue(animation.getChildAt(0) instanceof TouchToReadInstruction);
        assertEquals(View.VISIBLE, animation.getChildAt(0).getVisibility());

        ((Button) switcher.getChildAt(0).findViewById(R.id.btnPrimary)).performClick();
        idle();

        // The primary button moves the switcher to child 1 and shows the waiting-for-chip
        // instruction.
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(context.getString(R.string.readid_waiting_for_chip),
                ((TextView) view.findViewById(R.id.tvInstruction)).getText().toString());
    }

    @Test
    public void accessControlErrorLeadsToManualInput() {
        // Manual input is enabled here, which is what makes the error dialog lead to
        // NfcManualInputFragment.
        start(new MRZConfiguration().setManualInputEnabled(true));
        NfcReadFragment fragment = (NfcReadFragment) current();

        AccessControlStatus status = new AccessControlStatus();
        // A failed BAC with insufficient credentials; the callbacks run on the test thread in
        // reader order, access control first and then document, both fatal.
        status.setBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, null, null);
        fragment.onAccessControlFinished(ReadIDData.getReadIDSession(), null, status, ReaderStatus.FAILED_FATAL);
        fragment.onDocumentFinished(ReadIDData.getReadIDSession(), null, null, ReaderStatus.FAILED_FATAL);
        idle();

        assertTrue(ReadID.getErrors().containsKey(ErrorCode.NFC_ACCESS_CONTROL_ERROR));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(current() instanceof NfcManualInputFragment);
    }

    @Test
    public void manualInputRefusesBadFieldsAndStoresAGoodKey() {
        start(new MRZConfiguration().setManualInputEnabled(true));
        activity.nextTo(NfcManualInputFragment.class, new Bundle(), false);
        idle();

        View view = current().requireView();
        EditText number = view.findViewById(R.id.etDocumentNumber);
        EditText birth = view.findViewById(R.id.etDateOfBirth);
        EditText expiry = view.findViewById(R.id.etDateOfExpiry);
        Button ok = view.findViewById(R.id.btnPrimary);

        // The key in use fills the form, in the configured date format
        assertEquals("90-01-01", birth.getText().toString());
        assertTrue(ok.isEnabled());

        // Each step checks the enable state of the button: an empty number, a number containing
        // '#', and a birth month of 13 each disable it, while a valid number, birth and expiry
        // enable it.
        number.setText("");
        assertFalse(ok.isEnabled());
        number.setText("XA#0001");
        assertFalse(ok.isEnabled());
        number.setText("XA0000001");
        birth.setText("85-13-01");
        assertFalse(ok.isEnabled());
        birth.setText("85-12-31");
        expiry.setText("310101");
        assertTrue(ok.isEnabled());

        ok.performClick();
        idle();

        // Hyphens are stripped on storing, and the new key replaces the configured one in
        // ReadIDData before the flow returns to the reading screen.
        ICAONFCAccessKey key = (ICAONFCAccessKey) ReadIDData.getNFCAccessKey();
        assertEquals("XA0000001", key.getDocumentNumber());
        assertEquals("851231", key.getDateOfBirth());
        assertEquals("310101", key.getDateOfExpiry());
        assertTrue(current() instanceof NfcReadFragment);
    }

    @Test
    public void backOnTheFirstScreenCancels() {
        start(null);

        // Asserted without idling, so the finish, the cancel result and the CANCELED error are all
        // set within onBackPressed.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(ReadID.getErrors().containsKey(ErrorCode.CANCELED));
    }
}
