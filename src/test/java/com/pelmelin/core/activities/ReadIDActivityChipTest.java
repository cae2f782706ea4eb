package com.pelmelin.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.Button;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.nfc.fragments.NfcReadFragment;
import com.pelmelin.nfc.fragments.NfcResultFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.fragments.NFCResultFragment;
import com.pelmelin.nfc.results.NFCResult;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;


import net.sf.scuba.data.Gender;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.nfcjmrtd.ChipIsoDep;
import nl.galtatia.nfcjmrtd.ChipStandIns;
import nl.galtatia.standin.DocumentChip;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * ChipIsoDep is installed as a Robolectric shadow for every test here; its static chip and
 * tagLostAfter fields are what the tests and setUp set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChipIsoDep.class)
public class ReadIDActivityChipTest {


    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned only by read, and tearDown relies on it being set.
     */
    private ActivityController<ReadIDActivity> controller;
    private ReadIDActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class; read points each test's configuration at its connector's base
        // URL.
        ChipStandIns.start();
    }

    @AfterClass
    public static void stopServer() {
        ChipStandIns.server.close();
    }

    @Before
    public void setUp() {
        // Shared static data is cleared first: read waits for getReadIDSession to be non-null, so
        // a session left by an earlier test would end that wait at once.
        ReadIDData.clearAllData(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // A static field on the shadow class, so it is reset before each test rather than carried
        // over from one that changed it.
        ChipIsoDep.tagLostAfter = Integer.MAX_VALUE;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Runs what the lifecycle calls posted to the main looper before the next test clears the
        // shared data.
        idle();
    }

    /** Starts the reading screens as NFCScanning does and holds the chip to the phone. */
    private void read(NFCAccessKey key) {
        Configuration configuration = new Configuration();
        configuration.setBaseUrl(ChipStandIns.connector.baseUrl());
        configuration.setAccessKey("journey-1:token-1");
        // The drivingLicence test derives its expected date text from this stored configuration,
        // so changing the format here changes that expectation with it.
        configuration.setDateFormat(DateFormat.YYMMDD);
        configuration.setPinningEnabled(false);
        NFCConfiguration nfcConfiguration = new NFCConfiguration()
                .setNFCAccessKey(key)
                .setNFCResultMode(NFCResultMode.ALL);
        // setup() takes the activity through create, start and resume, so its first screen is in
        // place after the idle below.
        controller = Robolectric.buildActivity(ReadIDActivity.class,
                ReadID.createIntent(context, configuration, null, nfcConfiguration)).setup();
        activity = controller.get();
        idle();
        // the server has given the screens their session
        waitFor(() -> ReadIDData.getReadIDSession() != null);
        // Child 0 of the switcher is the animation page, and its primary button is what puts the
        // adapter into reader mode, which the next assertion checks.
        ViewSwitcher switcher = current().requireView().findViewById(R.id.vsAnimationVsReading);
        ((Button) switcher.getChildAt(0).findViewById(R.id.btnPrimary)).performClick();
        idle();
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(context)).isInReaderMode());
        // Once the tag is dispatched, reading runs off the main thread, which is why callers wait
        // with waitFor instead of a single idle.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(ChipIsoDep.tag());
    }

    private void idle() {
        // Advances the main looper's clock by a second, so delayed posts such as navigation also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls for up to 60 seconds of wall-clock time: each round runs 50 ms of main-looper time,
     * then sleeps 20 ms so background reading threads can advance. A condition that already holds
     * returns without idling. On timeout it fails with the current fragment, its texts, ReadID's
     * errors and the nfc_read log.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on " + current() + " showing " + texts(current().requireView()) + ", errors " + ReadID.getErrors()
                        + ", " + ShadowLog.getLogsForTag("nfc_read"));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(com.pelmelin.core.R.id.fragmentContainer);
    }

    /**
     * Pages are child fragments of the current one; returns null when no page of that class has
     * been created yet.
     */
    private View page(Class<? extends Fragment> pageClass) {
        for (Fragment fragment : current().getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) return fragment.requireView();
        }
        return null;
    }

    /**
     * Depth-first, parent before children, appending into the given list and returning it.
     */
    private static List<View> views(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), views);
            }
        }
        return views;
    }

    /**
     * Buttons and EditTexts are TextView subclasses, so their labels and contents are collected
     * too.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View v : views(view, new ArrayList<>())) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    @Test
    public void passportReadRunsToItsResult() {
        ChipIsoDep.chip = DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer);
        read(new ICAONFCAccessKey("SPECI2014", "650310", "340309", DocumentType.PASSPORT));

        waitFor(() -> current() instanceof NFCResultFragment);
        // One more idle after the fragment appears lets its pages be created and filled before
        // page() looks for them.
        idle();
        NFCResult result = ReadID.getResult(NFCResult.class, null);
        assertEquals("SPECI2014", result.getReadIDSession().getDocumentContent().getDocumentNumber());
        assertNotNull(result.getFaceImage());
        VerificationStatus status = result.getReadIDSession().getNFCSession().getVerificationStatus();
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, status.getHT());
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, status.getDS());

        View data = page(NfcResultFragment.class);
        assertTrue(texts(data).contains("SPECI2014"));
        boolean faceShown = false;
        for (View v : views(data, new ArrayList<>())) {
            // Compares with ==, so the page must show the same Bitmap object the result holds.
            faceShown |= v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() == result.getFaceImage();
        }
        assertTrue(faceShown);
        assertFalse(ReadID.getErrors().containsKey(ErrorCode.DOCUMENT_EXPIRED));
    }

    @Test
    public void expiredIdCardShowsTheExpiredVerdict() {
        // A TD1 ID-card MRZ whose expiry lies in the past, while the key below matches it, so the
        // read finishes yet records an expired verdict.
        ChipIsoDep.chip = DocumentChip.icao(MRZInfo.createTD1MRZInfo("ID", "CZE", "115224983", "", "800101", Gender.MALE,
                "240601", "CZE", "", "NOVAK", "JAN"), ChipStandIns.face, ChipStandIns.signer);
        read(new ICAONFCAccessKey("115224983", "800101", "240601", DocumentType.ID_CARD));

        waitFor(() -> current() instanceof NFCResultFragment);
        idle();
        assertTrue(ReadID.getErrors().containsKey(ErrorCode.DOCUMENT_EXPIRED));
        // The expired text is searched for on the whole result fragment, not just the data page.
        assertTrue(texts(current().requireView()).contains(context.getString(R.string.readid_verification_expired)));
    }

    @Test
    public void drivingLicenceReadWithItsBAPKeyShowsCategoriesAndDates() {
        // Two category entries, each a semicolon-separated record, which the read should return as
        // two categories.
        ChipIsoDep.chip = DocumentChip.drivingLicence("D1HJR10931821AC7EME33W7", "NLD", "5094762HD6", "JANSSEN", "PIETER",
                "15031985", "UTRECHT", "01022020", "01022030", "RDW",
                Arrays.asList("AM;01022020;01022030;;;", "B;01022020;01022030;;;"), ChipStandIns.face, ChipStandIns.signer);
        read(new EDLNFCAccessKey("D1HJR10931821AC7EME33W7"));

        waitFor(() -> current() instanceof NFCResultFragment);
        idle();
        EDLDocumentContent content = (EDLDocumentContent) ReadID.getResult(NFCResult.class, null).getReadIDSession().getDocumentContent();
        // One category per entry in the chip's list.
        assertEquals(2, content.getCategories().size());
        List<String> texts = texts(page(NfcResultFragment.class));
        assertTrue(texts.contains("5094762HD6"));
        assertTrue(texts.contains(FormatUtils.formatDate(ReadIDData.getConfiguration(), "20300201")));
        // Accepts the two categories joined by a hyphen in either order; the collected texts serve
        // as the failure message.
        assertTrue(texts.toString(), texts.contains("AM-B") || texts.contains("B-AM"));
    }

    @Test
    public void wrongAccessKeyEndsOnTheAccessControlError() {
        ChipIsoDep.chip = DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer);
        // Only the expiry differs from the chip's MRZ, so access control fails; the wait is on the
        // recorded error because no result screen follows, and the reading screen stays current.
        read(new ICAONFCAccessKey("SPECI2014", "650310", "350309", DocumentType.PASSPORT));

        waitFor(() -> ReadID.getErrors().containsKey(ErrorCode.NFC_ACCESS_CONTROL_ERROR));
        assertTrue(current() instanceof NfcReadFragment);
    }
}
