/*
 * Runs the NFC chip-reading screen, a two-page switcher where page 0 plays an instruction
 * animation and page 1 shows waiting text, instructions and read progress. startReader checks NFC
 * state and chip support, builds a read request from the stored access key, document info and
 * preferences, and hands it to MRTDManager with this fragment as the progress callback. The
 * callbacks update the progress bar and record access-control or AID failures, and
 * onDocumentFinished either finishes the session (committing Committable sessions remotely) or
 * shows an error and reads again. After success, loadImage fetches face and signature bitmaps and
 * navigates once both are marked done. Shared flags such as readStarted, canceled, skipped and
 * displayedChild decide which page, dialog and analytics events appear.
 */
package com.pelmelin.nfc.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.configuration.AccessControlOption;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.events.NFCAnimationFinished;
import com.pelmelin.core.events.NFCAnimationStarted;
import com.pelmelin.core.events.NFCDisabled;
import com.pelmelin.core.events.NFCEnabled;
import com.pelmelin.core.events.NFCFinished;
import com.pelmelin.core.events.NFCProcessFinished;
import com.pelmelin.core.events.NFCReadProcessFinished;
import com.pelmelin.core.events.NFCReadProcessStarted;
import com.pelmelin.core.events.NFCSkipClicked;
import com.pelmelin.core.events.NFCStarted;
import com.pelmelin.core.events.NFCTagFound;
import com.pelmelin.core.events.NFCVerificationProcessFinished;
import com.pelmelin.core.events.NFCVerificationProcessStarted;
import com.pelmelin.core.fragments.BaseAnimationFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.results.NFCChipSupport;
import com.pelmelin.core.utils.ChipUtils;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ReflectionUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.components.AnimationTopicProvider;
import com.pelmelin.nfc.components.InstructionCarousel;
import com.pelmelin.nfc.results.ResultStore;

import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.MRTDConfiguration;
import nl.galtatia.nfcjmrtd.MRTDManager;
import nl.galtatia.nfcjmrtd.MRTDProgressCallback;
import nl.galtatia.nfcjmrtd.MRTDReadRequest;
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;

/**
 * Fragment to read the chip by NFC.
 */
public class NfcReadFragment extends BaseAnimationFragment implements MRTDProgressCallback {

    /**
     * Selects which image loadImage handles. Each value has its own bitmap field and done flag,
     * and the fragment only moves on once both values are done. ImageErrorHandler carries one
     * value for its log line, while a retry reloads both.
     */
    enum ImageType2 {
        FACE,
        SIGNATURE
    }

    /**
     * Animation and instruction switcher.
     */
    private ViewSwitcher animationSwitcher;
    /**
     * Instruction text field.
     */
    private TextView instructionText;
    /**
     * Instruction carousel.
     */
    private InstructionCarousel instructionCarousel;
    /**
     * Progress indicator while communicating and processing.
     */
    private ProgressBar waitProgress;
    /**
     * Progress indicator while reading the document.
     */
    private ProgressBar readProgress;
    /**
     * Text relating to progress indicator while reading the document.
     */
    private TextView readProgressText;
    /**
     * Error message.
     */
    private TextView errorText;
    /**
     * Skip reading button that will appear after a certain amount of errors.
     */
    private TextView skipText;

    /**
     * Cancellable operation instance.
     */
    private Cancellable cancellable;
    /**
     * Face image bitmap.
     */
    private Bitmap faceBitmap;
    /**
     * Signature image bitmap.
     */
    private Bitmap signatureBitmap;

    /**
     * Broadcast receiver listening for NFC state changes.
     */
    private BroadcastReceiver nfcStateReceiver;
    /**
     * ID of the child in {@link NfcReadFragment#animationSwitcher}.
     */
    private int displayedChild = 0;
    /**
     * Prevents button from performing actions too quickly.
     */
    private boolean throttleActive = false;
    /**
     * Marks whether reading has started.
     */
    private boolean readStarted = false;
    /**
     * Whether access control error has occurred.
     */
    private boolean accessControlFailed = false;
    /**
     * Whether AID selection has failed (wrong document selected in document
     * information | two step) error has occurred.
     */
    private boolean aidSelectionFailed = false;
    /**
     * Whether face image has finished downloading or it is not needed.
     */
    private boolean faceImageDone = false;
    /**
     * Whether signature image has finished downloading or it is not needed.
     */
    private boolean signatureImageDone = false;
    /**
     * Marks whether the error has been handled.
     */
    boolean errorHandled = false;
    /**
     * Number of reading retries.
     */
    private int retryCount = 0;
    /**
     * Whether the user has skipped reading.
     */
    private boolean skipped = false;
    /**
     * Whether reading is canceled.
     */
    private boolean canceled = false;
    /**
     * Whether we should keep reading even though we think there's no chip.
     */
    private boolean keepTrying = false;

    /**
     * Each new view resets retryCount and skipped, so the skip button and skip routing start
     * fresh. The page comes from the saved state when there is one. Otherwise it comes from
     * whether instructions should be shown: true gives page 0 (animation), false gives page 1
     * (reading).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoStartEnabled = false;
        retryCount = 0;
        skipped = false;

        View layout = inflater.inflate(R.layout.readid_fragment_nfc, container, false);

        // Keeps this fragment instance across configuration changes, so flags, counters and loaded
        // bitmaps survive a rotation while the views are rebuilt. onDestroyView drops the old view
        // references for that reason.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            displayedChild = savedInstanceState.getInt("instance_state_displayed_child");
        } else {
            boolean showInstructions = InstructionsUtils.shouldShowInstructions(getContext(),
                    configuration,
                    AnimationTopicProvider.getTopic(),
                    internalDocumentType);
            displayedChild = showInstructions ? 0 : 1;
        }

        initViews(layout, R.string.readid_next);

        return layout;
    }

    /**
     * Does nothing unless context, configuration, resourcesConfiguration and internalDocumentType
     * are all set, which is why onStart, the NFC state receiver and the keep-trying button call it
     * again. Each call looks up every view anew, recolors it from the resources configuration, and
     * re-applies the current page without animation.
     */
    @Override
    protected void initViews(final View layout, int nextTextId) {
        Context context = getContext();

        if (context != null
                && configuration != null
                && resourcesConfiguration != null
                && internalDocumentType != null) {

            setContentVisible(true);

            animationSwitcher = (ViewSwitcher) layout.findViewById(R.id.vsAnimationVsReading);
            // Both switcher pages get the base-class view setup: the reading page (child 1) with 0
            // as its next-button text, and the animation page (child 0) with the given text.
            super.initViews(animationSwitcher.getChildAt(1), 0);
            super.initViews(animationSwitcher.getChildAt(0), nextTextId);

            instructionText = (TextView) layout.findViewById(R.id.tvInstruction);
            instructionText.setTextColor(resourcesConfiguration.getTextColor(context));

            instructionCarousel = (InstructionCarousel) layout.findViewById(R.id.instructionCarousel);
            setInstructionsVisible(true);

            waitProgress = (ProgressBar) layout.findViewById(R.id.pbWaitProgress);

            readProgress = (ProgressBar) layout.findViewById(R.id.pbReadProgress);
            // Both drawables are tinted because updateProgress switches the bar between
            // indeterminate and determinate modes, and each mode draws with its own drawable.
            readProgress.getIndeterminateDrawable().setColorFilter(
                    resourcesConfiguration.getProgressBarColor(context),
                    PorterDuff.Mode.SRC_IN);
            readProgress.getProgressDrawable().setColorFilter(
                    resourcesConfiguration.getProgressBarColor(context),
                    PorterDuff.Mode.SRC_IN);

            readProgressText = (TextView) layout.findViewById(R.id.tvReadProgress);
            readProgressText.setTextColor(resourcesConfiguration.getTextColor(context));

            errorText = (TextView) layout.findViewById(R.id.tvError);
            errorText.setTextColor(resourcesConfiguration.getErrorColor(context));

            skipText = (TextView) layout.findViewById(R.id.tvSkipReading);
            skipText.setTextColor(resourcesConfiguration.getTextColor(context));
            // The skip label is underlined through HTML so it reads as a link. Its visibility is
            // decided by updateSkipButton from the number of started reads.
            skipText.setText(Html.fromHtml("<u>" + getString(R.string.readid_skip_reading) + "</u>"));
            skipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSkipDialog();
                }
            });
            updateSkipButton();

            // Shown without animation, so rebuilding the views lands directly on displayedChild
            // instead of sliding in, and no screen events are sent.
            showPage(displayedChild, false);
        }
    }

    /**
     * Order matters here. The receiver is registered before reading starts, so a change of NFC
     * state during start-up is caught. The views are re-bound in case initViews did nothing in
     * onCreateView. startReader then cancels any old read and begins a new one.
     */
    @Override
    public void onStart() {
        super.onStart();

        registerNfcStateReceiver();

        View layout = getView();
        if (layout != null) {
            initViews(layout, R.string.readid_next);
        }

        startReader();
    }

    /**
     * Undoes onStart: the receiver is removed, the running read is cancelled and the instructions
     * are hidden. The loaded bitmaps are dropped, so loadImage fetches them again after the next
     * successful read instead of reusing old ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        unregisterNfcStateReceiver();
        setInstructionsVisible(false);
        stopReader();
        faceBitmap = null;
        signatureBitmap = null;
    }

    /**
     * Returns animation topic.
     */
    @Override
    protected AnimationTopic getAnimationTopic() {
        return AnimationTopicProvider.getTopic();
    }

    /**
     * Keeps the base-class behaviour and then calls startReader, which first cancels any read
     * still running, so this extra call does not leave two reads active.
     */
    @Override
    public void factoryReady() {
        super.factoryReady();
        startReader();
    }

    /**
     * A null result means this method already handled back navigation itself by switching pages or
     * calling backTo; with no NFC configuration, back does nothing. Back from the reading page
     * first returns to the instruction animation when instructions apply. Otherwise it goes to the
     * MRZ result page, to the MRZ scanner after clearing data, or to Cancel when there is no MRZ
     * step.
     */
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        if (nfcConfiguration == null) {
            return null;
        } else if (displayedChild != 0
                && InstructionsUtils.shouldShowInstructions(getContext(),
                configuration,
                AnimationTopicProvider.getTopic(),
                internalDocumentType)) {
            // Because instructions apply here, trackFragmentCanceledEvent calls
            // cancelReading(false). On page 1 that sends only the base cancel event and leaves
            // canceled false, so events from a later read are still tracked.
            trackFragmentCanceledEvent();
            showPage(0, true);
            return null;
        } else if (mrzConfiguration != null) {
            if (mrzConfiguration.getMRZResultMode() != MRZResultMode.NONE) {
                // MRZ result page.
                backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ_RESULT));
            } else {
                // MRZ scanner page.
                ReadIDData.clearAllData(false);
                backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ));
            }
            return null;
        } else {
            ReadIDData.clearAllData(false);
            return Cancel.class;
        }
    }

    /**
     * throttleRequest is only checked when an NFC configuration exists. A call inside its 500 ms
     * window returns null, and the calls made by loadImage pass through the same throttle. A skip
     * leads to Cancel. On page 0 the method switches to the reading page in place and returns
     * null. On page 1 it returns Finish when NFCResultMode is NONE, and NFCResultFragment
     * otherwise.
     */
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        if (nfcConfiguration != null && !throttleRequest()) {
            if (skipped) {
                return Cancel.class;
            } else {
                if (displayedChild == 1 && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE) {
                    return Finish.class;
                } else if (displayedChild == 0) {
                    showPage(1, true);
                    return null;
                } else {
                    return NFCResultFragment.class;
                }
            }
        }
        return null;
    }

    /**
     * Screen names follow page and progress. Page 0 is the animation. Page 1 before any tag is the
     * help or start screen, depending on whether instructions are enabled. After a tag was found
     * it is the reading screen.
     */
    @Override
    protected String getScreenName() {
        if (displayedChild == 0) {
            return "nfc_animation";
        } else if (!readStarted) {
            if (configuration != null && configuration.isShowInstructionsEnabled()) {
                return "nfc_help";
            } else {
                return "nfc_start";
            }
        } else {
            return "nfc_read";
        }
    }

    /**
     * Sets the failure flags that onDocumentFinished reads to pick an error. A failed AID
     * selection is checked first, so it wins over insufficient BAC or PACE credentials in the same
     * call. A successful BAC or PACE clears both flags, including flags left by an earlier call in
     * the same read. For example, PACE reporting insufficient credentials while BAC reports
     * PRESENT_SUCCEEDED leaves both flags false.
     */
    @Override
    public void onAccessControlFinished(ReadIDSession session, KeySpec keySpec,
                                        AccessControlStatus status, ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onAccessControlFinished: " + status);
        if (readerStatus.getReason() == ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID) {
            aidSelectionFailed = true;
        } else if (status.getBACReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS
                || status.getPACEReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS) {
            accessControlFailed = true;
        }

        if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(status.getBAC())
                || AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(status.getPACE())) {
            accessControlFailed = false;
            aidSelectionFailed = false;
        }
    }

    /**
     * Only logs; the access-control outcome is handled in onAccessControlFinished.
     */
    @Override
    public void onAccessControlStart(ReadIDSession session, KeySpec keySpec) {
        LogUtils.i("nfc_read", "onAccessControlStart");
    }

    @Override
    public void onDGFinished(ReadIDSession session, int dataGroup, byte[] bytes, ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onDGFinished " + dataGroup + ": " + readerStatus);
    }

    /**
     * Shows progress over the whole document, using the total byte counts rather than the
     * per-group ones, with a label chosen by data group. For example, totalBytesDone 3000 and
     * totalBytes 12000 while group 2 is read set the bar to 3000 of 12000 with the photo label.
     */
    @Override
    public void onDGProgress(ReadIDSession session, int dataGroup, int dgBytesDone, int dgBytes, int totalBytesDone,
                             int totalBytes) {
        LogUtils.i("nfc_read", "onDGProgress " + dataGroup);
        LogUtils.i("nfc_read", "Total bytes: " + totalBytesDone + "/" + totalBytes);

        int resId = 0;

        // If data arrives while the animation page is still showing, the reading page is brought
        // in so the progress is visible.
        if (animationSwitcher != null && animationSwitcher.getDisplayedChild() == 0) {
            showPage(1, true);
        }

        switch (dataGroup) {
            case 1:
                resId = R.string.readid_reading_personal_data;
                break;
            case 2:
                resId = R.string.readid_reading_photo;
                break;
            case 6:
                resId = R.string.readid_reading_photo;
                break;
        }

        // Groups other than 1, 2 and 6 leave resId at 0, so their progress does not touch the bar,
        // which keeps the last value set.
        if (resId != 0) {
            updateProgress(true, totalBytesDone, totalBytes, resId);
        }
    }

    @Override
    public void onDGStart(ReadIDSession session, int dataGroup) {
        LogUtils.i("nfc_read", "onDGStart " + dataGroup);
    }

    /**
     * The instance is retained but its views are not, so every view reference is dropped. The UI
     * runnables in this class check each reference for null and skip the update rather than
     * touching a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        animationSwitcher = null;
        instructionText = null;
        instructionCarousel = null;
        readProgress = null;
        waitProgress = null;
        readProgressText = null;
        errorText = null;
        skipText = null;
    }

    /**
     * Decides the outcome of one read, checking in order: success, a failed AID selection, an
     * access-control failure, then any other failure, which is reported as a lost tag. Success
     * needs a session, a status of READING or FAILED_CAN_CONTINUE, and no access-control failure.
     * Failure events are sent only when the user has not canceled. Only the last branch restarts
     * the reader by itself; the two dialog branches leave the next step to the user.
     */
    @Override
    public void onDocumentFinished(ReadIDSession session, byte[] bytes, Map<Integer, byte[]> map, ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onDocumentFinished: " + readerStatus);

        // Earlier errors are cleared and the chip is marked read before branching. The error
        // branches then record their own error code through the show methods.
        ReadIDData.getErrors().clear();
        ReadIDData.setChipRead(true);

        // The finished read's cancellable is released first, so the success path keeps none and
        // the retry branch can start a fresh one.
        stopReader();

        if (session != null
                && (readerStatus == ReaderStatus.READING
                || readerStatus == ReaderStatus.FAILED_CAN_CONTINUE)
                && !accessControlFailed) {

            trackEvent(new NFCReadProcessFinished("succeeded"));
            finishSession(session);

            // The user is recorded as having understood the instructions only after a successful
            // read.
            InstructionsUtils.storeUserUnderstoodInstructions(getContext(),
                    AnimationTopicProvider.getTopic(),
                    internalDocumentType);
        } else if (aidSelectionFailed) {
            if (!canceled) {
                trackEvent(new NFCReadProcessFinished("failed", "aid_selection_error"));
                trackEvent(new NFCFinished("failed"));
            }
            showWrongDocumentError();
            updateSkipButton();
        } else if (accessControlFailed) {
            if (!canceled) {
                trackEvent(new NFCReadProcessFinished("failed", "access_control_error"));
                trackEvent(new NFCFinished("failed"));
            }
            showAccessControlError();
            updateSkipButton();
        } else {
            if (!canceled) {
                trackEvent(new NFCReadProcessFinished("failed", "tag_lost"));
                trackEvent(new NFCFinished("failed"));
            }
            showNfcError();
            updateSkipButton();
            // The reader restarts at once, so the user can hold the document to the device again.
            // startReader counts this as another attempt for the skip button.
            startReader();
        }
    }

    @Override
    public void onDocumentStart(ReadIDSession session, DocumentType documentType) {
        LogUtils.i("nfc_read", "onDocumentStart: " + documentType);
    }

    /**
     * Reports a failed remote verification and a failed NFC process unless canceled. It then lets
     * the base class handle the error and hides the wait spinner, which may have been shown for a
     * commit or a session request.
     */
    @Override
    public void onError(Throwable throwable) {
        if (!canceled) {
            trackEvent(new NFCVerificationProcessFinished("failed", "remote"));
            trackEvent(new NFCFinished("failed"));
        }

        super.onError(throwable);
        showProgress(false);
    }

    @Override
    public void onLDSFinished(ReadIDSession session, byte[] bytes, Map<Integer, byte[]> map, ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onLDSFinished: " + readerStatus);
        // At the end of the LDS the bar is set to 1 of 1, a full bar, regardless of the byte
        // totals.
        updateProgress(true, 1, 1, R.string.readid_reading_personal_data);
    }

    @Override
    public void onLDSStart(ReadIDSession session, Map<Integer, Integer> map, int total,
                           byte[] bytes, Object data, byte[] otherBytes, Object otherData,
                           AccessControlStatus status, VerificationStatus verificationStatus) {
        LogUtils.i("nfc_read", "onLDSStart");
        // The bar starts at 0 of total. If total were 0, updateProgress would show an
        // indeterminate bar instead.
        updateProgress(true, 0, total, R.string.readid_reading_personal_data);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation restarts with a flag that is true only while the animation page is
        // showing.
        startAnimation(displayedChild == 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is stored so onCreateView can restore it when the fragment's views are
        // recreated.
        outState.putInt("instance_state_displayed_child", displayedChild);
    }

    @Override
    public void onTagFound(ReadIDSession session, Tag tag) {
        LogUtils.i("nfc_read", "onTagFound: " + tag.toString());

        trackEvent(new NFCTagFound());
        trackEvent(new NFCReadProcessStarted());

        // The auto-succeeded event is sent before showPage, while displayedChild still names the
        // old page. This way the animation-finished event is added when the tag arrived during the
        // animation.
        trackFragmentAutoSucceededEvent();

        // readStarted must be set before showPage, which uses it to show the hold-still text and
        // an indeterminate bar instead of the waiting text and instructions.
        readStarted = true;
        showPage(1, true);
    }

    /**
     * Local verification events are sent only for sessions that are not Committable. For those,
     * READING counts as success and any other status as failure. Remote verification is tracked in
     * finishSession, requestSucceeded and onError.
     */
    @Override
    public void onVerificationFinished(ReadIDSession session, ReaderStatus readerStatus) {
        LogUtils.i("nfc_read", "onVerificationFinished: " + readerStatus);

        // If the session is committable then the verification is remote.
        if (!(session instanceof Committable)) {
            if (readerStatus == ReaderStatus.READING) {
                trackEvent(new NFCVerificationProcessFinished("succeeded", "local"));
            } else {
                trackEvent(new NFCVerificationProcessFinished("failed", "local"));
            }
        }
    }

    @Override
    public void onVerificationStart(ReadIDSession session) {
        LogUtils.i("nfc_read", "onVerificationStart");

        // If the session is committable then the verification is remote.
        if (!(session instanceof Committable)) {
            trackEvent(new NFCVerificationProcessStarted("local"));
        }

        // A max of 0 makes updateProgress show an indeterminate bar while validity is checked.
        updateProgress(true, 0, 0, R.string.readid_checking_validity);
    }

    /**
     * Unless canceled, it sends the remote success events first. After the base handling it does
     * the same result steps finishSession does for a local session: it adds verification errors
     * and starts both image loads, which move to the next screen once both are done.
     */
    @Override
    public void requestSucceeded(ReadIDSession session) {
        if (!canceled) {
            trackEvent(new NFCVerificationProcessFinished("succeeded", "remote"));
            trackEvent(new NFCFinished("succeeded"));
        }

        super.requestSucceeded(session);

        addVerificationErrors(session);
        loadImage(session, ImageType2.FACE);
        loadImage(session, ImageType2.SIGNATURE);
    }

    @Override
    protected void showProgress(final boolean visible) {
        super.showProgress(visible);

        // The spinner change is posted to the UI thread, so callers on any thread can use this. It
        // is skipped once the views are destroyed.
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitProgress != null) {
                        waitProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Tracks auto succeeded event.
     */
    @Override
    protected void trackFragmentAutoSucceededEvent() {
        // The animation-finished event is added only when the animation page is the one showing.
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("succeeded", "auto"));
        }
        super.trackFragmentAutoSucceededEvent();
    }

    /**
     * Tracks button succeeded event.
     */
    @Override
    protected void trackFragmentButtonSucceededEvent() {
        // As with the automatic case, the animation-finished event is only added on page 0, here
        // marked as caused by the button.
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("succeeded", "button"));
        }
        super.trackFragmentButtonSucceededEvent();
    }

    /**
     * Tracks canceled event.
     */
    @Override
    public void trackFragmentCanceledEvent() {
        // Every cancel is routed through cancelReading. When instructions are not shown, the
        // reading page counts as stopped too (stopReading true), so canceled is set and the full
        // cancel events are sent.
        boolean showInstructions = InstructionsUtils.shouldShowInstructions(getContext(), configuration,
                AnimationTopicProvider.getTopic(),
                internalDocumentType);
        cancelReading(!showInstructions);
    }

    /**
     * Tracks paused event.
     */
    @Override
    protected void trackFragmentPausedEvent() {
        // The NFC process is reported paused on every page, and the animation only on page 0.
        trackEvent(new NFCFinished("paused"));
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationFinished("paused"));
        }
        super.trackFragmentPausedEvent();
    }

    /**
     * Tracks started event.
     */
    @Override
    protected void trackFragmentStartedEvent() {
        // The animation-started event is sent only on page 0. showPage calls this after each
        // animated page switch.
        if (displayedChild == 0) {
            trackEvent(new NFCAnimationStarted());
        }
        super.trackFragmentStartedEvent();
    }

    /**
     * Tracks succeeded event.
     */
    @Override
    protected void trackFragmentSucceededEvent() {
        if (displayedChild == 1) {
            // Only track process finished if this is the final screen or the user skipped the process.
            if ((nfcConfiguration != null && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE) || skipped) {
                trackEvent(new NFCProcessFinished());
            }
        }
        super.trackFragmentSucceededEvent();
    }

    /**
     * Should be called before leaving the fragment for good to unregister the
     * broadcast receiver that listens for NFC state changes.
     */
    private void unregisterNfcStateReceiver() {
        // The receiver is unregistered only when one is held, and then dropped, so repeat calls do
        // nothing. registerNfcStateReceiver relies on this by calling it first.
        LogUtils.i("nfc_read", "Unregister NFC state receiver");
        Activity activity = getActivity();
        if (activity != null && nfcStateReceiver != null) {
            activity.unregisterReceiver(nfcStateReceiver);
            nfcStateReceiver = null;
        }
    }

    /**
     * Hides or shows the error message.
     *
     * @param visible Whether to show the error message.
     */
    private void setErrorVisible(final boolean visible) {
        // Posted to the UI thread and skipped when the activity or the error view is gone, so it
        // can run after the views were destroyed.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorText != null) {
                        errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Hides or shows the instruction carousel.
     * Note that trying to show the carousel will only succeed if instructions are enabled.
     *
     * @param visible Whether to show the instruction carousel.
     */
    private void setInstructionsVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionCarousel != null) {
                        // Showing needs both the request and the instructions setting, so with
                        // instructions disabled a call with visible true still hides the carousel.
                        int visibility =
                                visible && configuration != null && configuration.isShowInstructionsEnabled()
                                        ? View.VISIBLE : View.GONE;
                        instructionCarousel.setVisibility(visibility);
                    }
                }
            });
        }
    }

    /**
     * Shows a warning that the chip was not found (or unsupported).
     *
     * @param noChip Whether chip was not found. Otherwise chip is unsupported.
     */
    private void showNoChipWarning(boolean noChip) {
        // The text, content and carousel are cleared before the dialog, so only the header and the
        // warning remain.
        setInstructionText(0);
        setContentVisible(false);
        setInstructionsVisible(false);

        final int titleId;
        final int messageId;

        if (noChip) {
            LogUtils.w("nfc_read", "No chip warning");
            ReadIDData.setError(ErrorCode.NO_CHIP);
            titleId = R.string.readid_no_chip_warning_title;
            messageId = R.string.readid_no_chip_warning_message;
        } else {
            LogUtils.w("nfc_read", "Not supported document warning");
            ReadIDData.setError(ErrorCode.NOT_SUPPORTED_DOCUMENT);
            titleId = R.string.readid_not_supported_chip_warning_title;
            messageId = R.string.readid_not_supported_chip_warning_message;
        }

        // The positive button is Skip when skip attempts are configured (0 or more), and Cancel
        // otherwise. The click handler repeats the same test to choose between skipReading and a
        // full cancel followed by Cancel.
        showDialog(
                titleId,
                messageId,
                nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0 ? R.string.readid_skip_reading : R.string.readid_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0) {
                            skipReading();
                        } else {
                            cancelReading(true);
                            backTo(Cancel.class);
                        }
                    }
                },
                R.string.readid_keep_trying,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // keepTrying is set to true only here and never reset in this class. Once
                        // chosen, startReader skips the chip support check for the rest of this
                        // fragment's life. The views are re-bound because the warning hid them.
                        keepTrying = true;

                        View layout = getView();
                        if (layout != null) {
                            initViews(layout, R.string.readid_next);
                        }

                        startReader();
                    }
                },
                false, null);
    }

    /**
     * @return EL APDU preference (converted to MRTD library enum form).
     */
    private MRTDReadRequestBuilder.ExtendedLengthAPDUPreference getApduPreference() {
        // Without an NFC configuration, AUTO is used. Every configured value other than DISABLED
        // also maps to AUTO.
        ExtendedLengthAPDUPreference preference =
                nfcConfiguration != null
                        ? nfcConfiguration.getExtendedLengthAPDUPreference()
                        : ExtendedLengthAPDUPreference.AUTO;
        switch (preference) {
            case DISABLED:
                return MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.DISABLED;
            case AUTO:
            default:
                return MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.AUTO;
        }
    }

    /**
     * Returns whether the request to navigate has to be ignored, to avoid quick repetition.
     * If a request has not been handled, this operation will enable throttle for 500ms.
     *
     * @return Whether the request has to be ignored.
     */
    private boolean throttleRequest() {
        // The first call starts a 500 ms window and is allowed; calls inside the window are
        // refused. For example, with taps at 0 ms and 300 ms, only the first is allowed. A tap at
        // 600 ms is allowed again, because the reset posted at 0 ms ran at 500 ms.
        if (throttleActive) {
            return true;
        } else {
            throttleActive = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    throttleActive = false;
                }
            }, 500);
        }
        return false;
    }

    /**
     * Should be called before starting the reader to make sure that the broadcast
     * receiver for the NFC state changes is properly registered and only once.
     */
    private void registerNfcStateReceiver() {
        LogUtils.i("nfc_read", "Register NFC state receiver");
        // Any old receiver is removed first, so at most one stays registered even when this runs
        // again without a matching unregister.
        unregisterNfcStateReceiver();

        nfcStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on every adapter state broadcast. When NFC is on, the dialog is hidden, the
                // views are restored and reading restarts. When it is off, the NFC-not-enabled
                // dialog is shown, which returns early when a dialog is already up. isNfcEnabled
                // also sends an enabled or disabled event each time.
                if (isNfcEnabled(context)) {
                    hideDialog();

                    View layout = getView();
                    if (layout != null) {
                        initViews(layout, R.string.readid_next);
                    }

                    startReader();
                } else {
                    showNfcNotEnabledError();
                }
            }
        };

        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(nfcStateReceiver, new IntentFilter(
                    NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }

    /**
     * Will show a description of the access control error.
     */
    private void showAccessControlError() {
        LogUtils.w("nfc_read", "Show access control error");

        // Without an MRZ configuration no dialog is shown: all data is cleared with true and the
        // flow ends in Cancel. setError runs after the clear, so the error code is recorded after
        // whatever the clear resets.
        if (mrzConfiguration == null) {
            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);
            ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);
            backTo(Cancel.class);
            return;
        }

        ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);

        final int messageId;
        final int buttonId;
        // With manual input the dialog offers to check the typed data; without it, it offers to
        // scan the MRZ again.
        if (mrzConfiguration.isManualInputEnabled()) {
            messageId = R.string.readid_access_control_error_message;
            buttonId = R.string.readid_check_input;
        } else {
            messageId = R.string.readid_access_control_error_without_manual_input_message;
            buttonId = R.string.readid_scan_mrz;
        }

        showDialog(
                R.string.readid_access_control_error_title,
                messageId,
                buttonId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancelReading(false) sends only the base cancel event on the reading
                        // page, unlike the Cancel button, which passes true and sends the full
                        // cancel events. The chip is marked unread before going to manual input or
                        // to the scanner.
                        cancelReading(false);
                        ReadIDData.setChipRead(false);
                        if (mrzConfiguration != null && mrzConfiguration.isManualInputEnabled()) {
                            nextTo(NfcManualInputFragment.class, getNextFragmentArguments(), true);
                        } else {
                            ReadIDData.clearAllData(false);
                            backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ));
                        }
                    }
                },
                R.string.readid_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReading(true);
                        ReadIDData.clearAllData(false);
                        backTo(Cancel.class);
                    }
                });
    }

    /**
     * Will show a short description of the error.
     */
    private void showNfcError() {
        LogUtils.w("nfc_read", "Show NFC error");
        // Unlike the other errors, this one shows inline text rather than a dialog, and it hides
        // the progress bar.
        ReadIDData.setError(ErrorCode.NFC_ERROR);
        setErrorVisible(true);
        updateProgress(false, 0, 0, 0);

        // After 5 seconds the error text is replaced by the instructions, but only if the reading
        // page is still showing and no tag was found since. startReader resets readStarted, so a
        // retry that finds no tag within 5 seconds brings the instructions back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (displayedChild == 1 && !readStarted) {
                    setErrorVisible(false);
                    setInstructionsVisible(true);
                    trackScreenPresentedEvent();
                }
            }
        }, 5000);
    }

    /**
     * Shows or hides the skip button (depending on what the user has set up).
     */
    private void updateSkipButton() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (skipText != null && nfcConfiguration != null) {
                        // A negative attempt count keeps the button hidden; otherwise it appears
                        // once retryCount reaches the count. For example, with 2 attempts, the
                        // first started read leaves it invisible (1 < 2) and the second shows it
                        // (2 >= 2). With 0 it is visible from the start. INVISIBLE rather than
                        // GONE keeps its layout space.
                        final int skipButtonAttempts = nfcConfiguration.getSkipButtonAttempts();

                        if (skipButtonAttempts >= 0 && retryCount >= skipButtonAttempts) {
                            skipText.setVisibility(View.VISIBLE);
                        } else {
                            skipText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Will show an error if that occurs when user scans wrong one ID document(front/back) in document information|two step.
     * Will give an opportunity to try again.
     */
    private void showWrongDocumentError() {
        LogUtils.w("nfc_read", "Show wrong document error");
        // Any read still running is stopped before the dialog. OK returns to document selection
        // with the data cleared and the chip marked unread; Cancel ends the flow.
        stopReader();
        ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);
        showDialog(
                R.string.readid_wrong_document_selected_error_title,
                R.string.readid_wrong_document_selected_error_message,
                R.string.readid_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReading(true);
                        ReadIDData.setChipRead(false);
                        ReadIDData.clearAllData(false);
                        backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.DOCUMENT_SELECTION));
                    }
                },
                R.string.readid_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReading(true);
                        ReadIDData.clearAllData(false);
                        backTo(Cancel.class);
                    }
                });
        // The progress bar and its label are hidden behind the dialog.
        updateProgress(false, 0, 0, 0);
    }

    /**
     * Will stop the MRTD communication.
     */
    private void stopReader() {
        LogUtils.i("nfc_read", "Stop reader");
        // Once the cancellable is cleared, further calls do nothing. startReader, onStop and the
        // error paths rely on this when they call it again.
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
    }

    /**
     * Will show or hide the fragment content.
     *
     * @param contentVisible If <code>false</code> the content will be hidden.
     */
    private void setContentVisible(final boolean contentVisible) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Every child of the root layout except the header is shown or hidden, and the
            // animation is started or stopped with it. The dialogs use this to leave only the
            // header behind them.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if (view != null) {
                        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rlLayout);
                        if (layout != null) {
                            if (contentVisible) {
                                startAnimation(true);
                            } else {
                                stopAnimation(true);
                            }
                            for (int i = 0; i < layout.getChildCount(); i++) {
                                View child = layout.getChildAt(i);
                                if (R.id.header != child.getId()) {
                                    child.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Skips the reading process.
     */
    protected void skipReading() {
        // Skipping needs the stored session; without one the session-expired error is shown.
        // skipped and the chip-read flag are set before finishSession, which uses skipped to
        // decide whether to commit and whether to show the spinner. loadImage then marks both
        // images done without downloading.
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (session != null) {
            trackEvent(new NFCSkipClicked());

            skipped = true;
            ReadIDData.setChipRead(true);

            stopReader();

            finishSession(session);
        } else {
            returnSessionExpiredError();
        }
    }

    /**
     * Starts the reader, and reading the chip.
     */
    protected void startReader() {
        LogUtils.i("nfc_read", "Start reader");

        // readStarted goes back to false, so showPage and the delayed reset in showNfcError treat
        // the user as waiting for a chip.
        readStarted = false;

        stopReader();

        Context context = getContext();

        // With NFC off the attempt ends in a dialog. The state receiver starts reading again when
        // NFC comes on.
        if (!isNfcEnabled(context)) {
            showNfcNotEnabledError();
            return;
        }

        // The chip support check is skipped after the user chose to keep trying from the no-chip
        // warning.
        if (!keepTrying) {
            // Check if we have a NFC chip.
            NFCChipSupport support = ChipUtils.getNFCChipSupport(context, ReadIDData.getDocumentInfo());

            if (support == NFCChipSupport.NO_NFC_CHIP) {
                showNoChipWarning(true);
                return;
            } else {
                if (support == NFCChipSupport.UNSUPPORTED) {
                    showNoChipWarning(false);
                    return;
                }
            }
        }

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(false, 0, 0, 0);

                    // A true result means no read starts on this call: only the spinner and the
                    // requesting-session text are shown. Otherwise the stored session is used
                    // directly.
                    if (startReadIDSessionFactory()) {
                        // ReadIDSession will be returned asynchronously.
                        showProgress(true);
                        setInstructionText(R.string.readid_requesting_session);
                    } else {
                        showProgress(false);

                        ReadIDSession session = ReadIDData.getReadIDSession();
                        if (session != null) {
                            try {
                                MRTDReadRequest request = buildReadRequest(session);
                                if (request != null) {
                                    if (mrzConfiguration == null) {
                                        restartReadIDAnalytics(session);
                                    }

                                    setInstructionText(R.string.readid_waiting_for_chip);
                                    // Per-read flags are reset before each read, so failures or
                                    // finished images from an earlier attempt do not carry over.
                                    accessControlFailed = false;
                                    aidSelectionFailed = false;
                                    faceImageDone = false;
                                    signatureImageDone = false;

                                    // retryCount counts every read that was started, including the
                                    // first, and updateSkipButton compares it with the configured
                                    // attempts.
                                    retryCount++;

                                    FragmentActivity fragmentActivity = getActivity();
                                    if (fragmentActivity != null) {
                                        // The returned cancellable is kept so stopReader can
                                        // cancel this read; this fragment receives the progress
                                        // callbacks.
                                        cancellable = MRTDManager.readDocument(fragmentActivity, request, NfcReadFragment.this);
                                        trackEvent(new NFCStarted());
                                    }
                                }
                            } catch (IllegalStateException e) {
                                // An IllegalStateException from buildReadRequest, raised for
                                // missing configuration or an unknown access key, is shown as an
                                // expired session.
                                LogUtils.e("nfc_read", "IllegalStateException with message - " + e.getMessage());
                                returnSessionExpiredError();
                            }
                        } else {
                            LogUtils.e("nfc_read", "Unable to start NFC reading, because ReadIDSession is null!");
                            returnSessionExpiredError();
                        }
                    }

                    // Runs after every branch above, including the factory branch. The chip counts
                    // as unread until onDocumentFinished or skipReading marks it read.
                    ReadIDData.setChipRead(false);
                }
            });
        }
    }

    /**
     * Shows the skip reading dialog.
     */
    protected void showSkipDialog() {
        // The confirm button clears stored errors before skipping, so a skipped result does not
        // carry errors from failed attempts.
        showDialog(
                R.string.readid_skip_reading,
                R.string.readid_confirm_skip_message,
                R.string.readid_skip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReadIDData.getErrors().clear();
                        skipReading();
                    }
                },
                R.string.readid_keep_trying,
                null,
                true,
                null);
    }

    /**
     * Create the MRTD Read request.
     *
     * @return MRTDReadRequest instance or <code>null</code> if there is problem with the context.
     */
    private MRTDReadRequest buildReadRequest(ReadIDSession session) {
        // Returns null only when the context is null. A null configuration, a null NFC
        // configuration or an unknown access key type throws IllegalStateException, which
        // startReader turns into the session-expired error.
        Context context = getContext();

        if (context == null) {
            LogUtils.w("nfc_read", "Unable to create MRTDReadRequest, because of context is null!");
            return null;
        } else if (configuration == null) {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of Configuration is null!");
        } else if (nfcConfiguration == null) {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of NFCConfiguration is null!");
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        NFCAccessKey accessKey = ReadIDData.getNFCAccessKey();
        DocumentInfo documentInfo = ReadIDData.getDocumentInfo();

        DocumentType documentType;
        AccessKeySpec accessKeySpec;

        // The access key type sets both the document type and the key spec. A CAN key becomes a
        // PACE CAN key, with EU_EDL for a driving licence and ICAO_MRTD otherwise. An ICAO key
        // becomes a BAC key, and an EDL key becomes a BAP key built from the MRZ.
        if (accessKey instanceof CANNFCAccessKey) {
            CANNFCAccessKey canAccessKey = (CANNFCAccessKey) accessKey;

            if (canAccessKey.getDocumentType() == com.pelmelin.core.configuration.DocumentType.DRIVERS_LICENSE) {
                documentType = DocumentType.EU_EDL;
            } else {
                documentType = DocumentType.ICAO_MRTD;
            }

            accessKeySpec = PACEKeySpec.createCANKey(canAccessKey.getCAN());
        } else if (accessKey instanceof ICAONFCAccessKey) {
            ICAONFCAccessKey icaoAccessKey = (ICAONFCAccessKey) accessKey;
            // The dates may contain the app's filler string. Each occurrence is replaced with '<',
            // the MRZ filler character, before the BAC key is built.
            final String fillerCharacter = getString(R.string.readid_value_x);
            documentType = DocumentType.ICAO_MRTD;
            accessKeySpec = new BACKey(
                    icaoAccessKey.getDocumentNumber(),
                    icaoAccessKey.getDateOfBirth().replace(fillerCharacter, "<"),
                    icaoAccessKey.getDateOfExpiry().replace(fillerCharacter, "<"));
        } else if (accessKey instanceof EDLNFCAccessKey) {
            EDLNFCAccessKey edlAccessKey = (EDLNFCAccessKey) accessKey;
            documentType = DocumentType.EU_EDL;
            accessKeySpec = new BAPKey(edlAccessKey.getMRZ());
        } else {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of unknown NFCAccessKey!");
        }

        MRTDReadRequestBuilder builder = new MRTDReadRequestBuilder(context);

        // The MRZ data given to the builder follows the document type. Without document info,
        // every field is passed as null.
        if (documentType == DocumentType.EU_EDL) {
            if (documentInfo != null) {
                builder.withEDLMRZData(documentInfo.getDocumentCode(),
                        documentInfo.getIssuingCountry(),
                        documentInfo.getEDLVersion());
            } else {
                builder.withEDLMRZData(null, null, null);
            }
        } else {
            if (documentInfo != null) {
                builder.withICAOMRZData(documentInfo.getDocumentCode(),
                        documentInfo.getIssuingCountry(),
                        documentInfo.getDateOfBirth(),
                        documentInfo.getDateOfExpiry());
            } else {
                builder.withICAOMRZData(null, null, null, null);
            }
        }

        MRTDReadRequestBuilder.AccessControlOption accessControlOption = getAccessControlOption();
        MRTDReadRequestBuilder.ExtendedLengthAPDUPreference apduPreference = getApduPreference();

        // With images disabled, the allowed file list limits what is read. With images enabled the
        // list is null, meaning all files.
        builder.withAccessControlOption(accessControlOption)
                .withExtendedLengthAPDUPreference(apduPreference)
                .withAllowedFIDs(getAllowedFids(documentType));

        // AA and EAC-CA default to on when the preference is unset. addVerificationErrors reads
        // the same keys with the same defaults, so both places agree on which checks were enabled.
        if (preferences != null) {
            builder.withAAEnabled(preferences.getBoolean("boolean_setting_aa_enabled", true))
                    .withEACCAEnabled(preferences.getBoolean("boolean_setting_eac_ca_enabled", true));
        }

        // The built request is used only to obtain its configuration. The final request is created
        // at the end around that configuration.
        MRTDConfiguration mrtdConfiguration = builder.build(session, accessKeySpec)
                .getMRTDConfiguration()
                .setDebugModeEnabled(configuration.isDebugEnabled());

        if (preferences != null) {
            // Without a stored value, the minimal IsoDep timeout is 30000.
            mrtdConfiguration.setNFCMinimalIsoDepTimeout(
                    preferences.getInt("integer_setting_minimum_iso_dep_timeout", 30000));
            int extendedLengthMaxBufferBlockSize =
                    preferences.getInt("integer_setting_extended_length_max_buffer_block_size", 0);
            // A stored block size of 0 or less leaves extended length as the builder set it. A
            // positive one, say 4096, turns extended length on with that block size.
            if (extendedLengthMaxBufferBlockSize > 0) {
                mrtdConfiguration.setExtendedLengthAPDUEnabled(true);
                mrtdConfiguration.setExtendedLengthMaxBufferBlockSize(extendedLengthMaxBufferBlockSize);
            }
        }

        // Configured trust stores are used instead of the embedded one, and entries that are not
        // TrustedCertStore are skipped. Without configured stores, a raw resource named csca is
        // looked up. getIdentifier returns 0 when it does not exist, and then no CSCA store is
        // set.
        if (!nfcConfiguration.getTrustedCertStores().isEmpty()) {
            for (Object certStore : nfcConfiguration.getTrustedCertStores()) {
                if (certStore instanceof TrustedCertStore) {
                    mrtdConfiguration.addTrustedCertStore((TrustedCertStore) certStore);
                }
            }
        } else {
            // Use CSCA store embedded in the plugin for passive authentication
            int resource = context.getResources().getIdentifier("csca", "raw", context.getPackageName());
            if (resource != 0) {
                mrtdConfiguration.setCSCAKeyStoreFromRawResource(context, resource);
            }
        }

        // The access control option and APDU preference are passed both to the builder and to the
        // request.
        return new MRTDReadRequest(accessKeySpec, mrtdConfiguration, accessControlOption, apduPreference, session);
    }

    /**
     * Tracks the cancellation of the NFC process, only once.
     *
     * @param stopReading Whether a cancellation on the reading page is tracked as well.
     */
    public void cancelReading(boolean stopReading) {
        // Once canceled is set, later calls do nothing. On page 0 a cancel is always complete. On
        // page 1 it is complete only when stopReading is true; otherwise only the base cancel
        // event is sent and canceled stays false, so a later call can still send the full events.
        // The read-process event is added only when a tag had been found.
        if (!canceled) {
            if (displayedChild == 0) {
                canceled = true;

                if (readStarted) {
                    trackEvent(new NFCReadProcessFinished("canceled"));
                }
                trackEvent(new NFCFinished("canceled"));
                trackEvent(new NFCAnimationFinished("canceled"));
                trackEvent(new NFCProcessFinished());
            } else if (displayedChild == 1 && stopReading) {
                canceled = true;

                if (readStarted) {
                    trackEvent(new NFCReadProcessFinished("canceled"));
                }
                trackEvent(new NFCFinished("canceled"));
                trackEvent(new NFCProcessFinished());
            }

            super.trackFragmentCanceledEvent();
        }
    }

    /**
     * Determine verification errors.
     * Document expiration check will be done locally even though the session is committed to the server.
     *
     * @param session Read session.
     */
    private void addVerificationErrors(ReadIDSession session) {
        // Errors are added to those already stored, and a skipped read adds none. Without an NFC
        // session only the expiry check runs.
        Context context = getContext();

        if (context != null && session != null && !skipped) {
            if (session.getNFCSession() != null) {
                VerificationStatus status = session.getNFCSession().getVerificationStatus();

                if (status != null) {
                    // Passive authentication fails when the CS, DS or HT verdict is set, not
                    // successful and not UNKNOWN. A null or UNKNOWN verdict does not count as a
                    // failure.
                    if ((status.getCS() != null
                            && !status.isCSSucceeded()
                            && status.getCS() != VerificationStatus.Verdict.UNKNOWN)
                            || (status.getDS() != null
                            && !status.isDSSucceeded()
                            && status.getDS() != VerificationStatus.Verdict.UNKNOWN)
                            || (status.getHT() != null
                            && !status.isHTSucceeded()
                            && status.getHT() != VerificationStatus.Verdict.UNKNOWN)) {
                        ReadIDData.addError(ErrorCode.PASSIVE_AUTHENTICATION_ERROR);
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean aaEnabled = preferences.getBoolean("boolean_setting_aa_enabled", true);
                    boolean eacCaEnabled = preferences.getBoolean("boolean_setting_eac_ca_enabled", true);

                    // Clone detection fails when either AA or EAC-CA failed, or was enabled but
                    // not checked, while the other did not succeed. For example, AA PRESENT_FAILED
                    // with EAC-CA PRESENT_SUCCEEDED adds no error. AA PRESENT_NOT_CHECKED with AA
                    // enabled and EAC-CA not succeeded adds one.
                    if (((status.getAA() == VerificationStatus.Verdict.PRESENT_FAILED
                            || (aaEnabled && status.getAA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED))
                            && status.getEACCA() != VerificationStatus.Verdict.PRESENT_SUCCEEDED)
                            || ((status.getEACCA() == VerificationStatus.Verdict.PRESENT_FAILED
                            || (eacCaEnabled && status.getEACCA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED))
                            && status.getAA() != VerificationStatus.Verdict.PRESENT_SUCCEEDED)) {
                        ReadIDData.addError(ErrorCode.CLONE_DETECTION_ERROR);
                    }
                }
            }

            // The expiry check uses the interpreted date of expiry against the device clock. A
            // date that formatStringToDate returns as null adds no error.
            if (session.getDocumentContent() != null) {
                Date expirationDate = FormatUtils.formatStringToDate(session.getDocumentContent().getInterpretedDateOfExpiry());
                if (expirationDate != null && expirationDate.before(new Date())) {
                    ReadIDData.addError(ErrorCode.DOCUMENT_EXPIRED);
                }
            }
        }
    }

    /**
     * Shows the specified page of the views.
     *
     * @param page     ID of the child in {@link NfcReadFragment#animationSwitcher}
     * @param animated Whether transition should be animated.
     */
    private void showPage(final int page, final boolean animated) {
        // Runs on the UI thread. Transition animations are set first, then the page's content, and
        // only then is the switcher moved, and only if it is not on that page yet. An animated
        // move happens only when the activity is a BaseActivity whose navigation is not blocked;
        // otherwise displayedChild keeps its old value even though the content was already
        // updated. Unanimated moves always happen.
        Activity activity = getActivity();

        if (activity != null) {
            final Activity finalActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (animationSwitcher != null) {
                        if (animated) {
                            // Going to page 0 slides in from the left, as a step back; going to
                            // page 1 slides in from the right.
                            if (page == 0) {
                                animationSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_left);
                                animationSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_right);
                            } else {
                                animationSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_right);
                                animationSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_left);
                            }
                        } else {
                            // Animations are cleared so an unanimated call switches instantly.
                            animationSwitcher.setInAnimation(null);
                            animationSwitcher.setOutAnimation(null);
                        }
                    }

                    if (page == 0) {
                        startAnimation(true);
                        setInstructionsVisible(false);
                    } else {
                        stopAnimation(true);

                        // After a tag is found, the reading page shows hold-still text and an
                        // indeterminate bar. Before that it shows waiting text with the
                        // instructions.
                        if (readStarted) {
                            setInstructionText(R.string.readid_hold_still);
                            setInstructionsVisible(false);
                            updateProgress(true, 0, 0, R.string.readid_accessing_nfc_chip);
                        } else {
                            setInstructionText(R.string.readid_waiting_for_chip);
                            setInstructionsVisible(true);
                            updateProgress(false, 0, 0, 0);
                        }

                        setErrorVisible(false);
                        showProgress(false);
                    }

                    if (animationSwitcher != null && animationSwitcher.getDisplayedChild() != page) {
                        if (!animated || (finalActivity instanceof BaseActivity
                                && !((BaseActivity) finalActivity).isNavigationBlocked())) {
                            displayedChild = page;
                            animationSwitcher.setDisplayedChild(displayedChild);

                            // Only animated moves send the screen and started events; unanimated
                            // ones, such as those made by initViews, send none.
                            if (animated) {
                                trackScreenPresentedEvent();
                                trackFragmentStartedEvent();
                            }
                        } else if (readStarted) {
                            // When the move is blocked, the screen is still reported once reading
                            // has started, since getScreenName then returns the reading screen.
                            trackScreenPresentedEvent();
                        }
                    } else if (readStarted) {
                        trackScreenPresentedEvent();
                    }
                }
            });
        }
    }

    /**
     * @return Access control option (converted to MRTD library enum form).
     */
    private MRTDReadRequestBuilder.AccessControlOption getAccessControlOption() {
        // Without an NFC configuration, AUTO is used. The other values map one to one onto the
        // library's options.
        AccessControlOption accessControlOption =
                nfcConfiguration != null
                        ? nfcConfiguration.getAccessControlOption()
                        : AccessControlOption.AUTO;
        switch (accessControlOption) {
            case BAC_PREFERRED:
                return MRTDReadRequestBuilder.AccessControlOption.BAC_PREFERRED;
            case PACE_PREFERRED:
                return MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED;
            case BAC_ONLY:
                return MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY;
            case PACE_ONLY:
                return MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY;
            case AUTO:
            default:
                return MRTDReadRequestBuilder.AccessControlOption.AUTO;
        }
    }

    /**
     * Sets the instruction in the instruction view.
     *
     * @param textId ID of the string resource with the text.
     */
    private void setInstructionText(final int textId) {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionText != null) {
                        // A text ID of 0 clears the text; showNoChipWarning and
                        // showNfcNotEnabledError use this.
                        if (textId == 0) {
                            instructionText.setText(null);
                        } else {
                            instructionText.setText(textId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Will update the NFC read progress
     *
     * @param visible   Whether to show the progress.
     * @param progress  Progress value.
     * @param max       Progress maximum value.
     * @param textResId Progress text resource ID.
     */
    private void updateProgress(final boolean visible, final int progress, final int max, final int textResId) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (readProgress != null) {
                        // A max of 0 makes the bar indeterminate; otherwise it shows progress out
                        // of max. For example, (true, 500, 2000, id) shows a quarter-full bar with
                        // a label, and (false, 0, 0, 0) hides both the bar and the label. A text
                        // ID of 0 hides the label whatever visible is.
                        readProgress.setIndeterminate(max == 0);
                        readProgress.setProgress(progress);
                        readProgress.setMax(max);
                        readProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (readProgressText != null) {
                        if (textResId != 0) {
                            readProgressText.setText(textResId);
                            readProgressText.setVisibility(View.VISIBLE);
                        } else {
                            readProgressText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Get a list of files to read based on allowed images setting.
     *
     * @param documentType Document type of the chip to read.
     * @return A list of file IDs or null in case to read all files.
     */
    private List<Short> getAllowedFids(DocumentType documentType) {
        // Returns null, meaning read every file, unless image reading is disabled in the NFC
        // configuration. Then a fixed list of file IDs is returned for ICAO_MRTD or EU_EDL, and an
        // empty list for any other type.
        if (nfcConfiguration != null && !nfcConfiguration.isReadImagesEnabled()) {
            ArrayList<Short> allowedFids = new ArrayList<>();

            if (documentType == DocumentType.ICAO_MRTD) {
                allowedFids.add((short) 257);
                allowedFids.add((short) 259);
                allowedFids.add((short) 260);
                allowedFids.add((short) 261);
                allowedFids.add((short) 262);
                allowedFids.add((short) 264);
                allowedFids.add((short) 265);
                allowedFids.add((short) 266);
                allowedFids.add((short) 267);
                allowedFids.add((short) 268);
                allowedFids.add((short) 269);
                allowedFids.add((short) 270);
                allowedFids.add((short) 271);
                allowedFids.add((short) 272);
            } else if (documentType == DocumentType.EU_EDL) {
                allowedFids.add((short) 1);
                allowedFids.add((short) 2);
                allowedFids.add((short) 3);
                allowedFids.add((short) 4);
                allowedFids.add((short) 7);
                allowedFids.add((short) 8);
                allowedFids.add((short) 9);
                allowedFids.add((short) 10);
                allowedFids.add((short) 11);
                allowedFids.add((short) 12);
                allowedFids.add((short) 13);
                allowedFids.add((short) 14);
            }

            return allowedFids;
        } else {
            return null;
        }
    }

    /**
     * Finishes the read ID session.
     *
     * @param session Current read session.
     */
    private void finishSession(ReadIDSession session) {
        // Without a context, the commit preference counts as true, and the preference itself
        // defaults to true. For example, a skip with the preference off is not committed: the
        // session is stored, no errors are added, and loadImage marks both images done and moves
        // on.
        Context context = getContext();
        boolean commitSession = context == null
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "boolean_setting_commit_session_for_user_skipped_enabled",
                true);

        // A Committable session is committed through the connection listener's completion and
        // error handlers, unless the read was skipped and the preference is off. Without that
        // listener, the session-expired error is shown.
        if (session instanceof Committable && (!skipped || commitSession)) {
            if (connectionListenerWrapper != null) {
                if (skipped) {
                    showProgress(true);
                }

                if (!canceled) {
                    trackEvent(new NFCVerificationProcessStarted("remote"));
                }
                ((Committable) session).commit(
                        connectionListenerWrapper.getCompletionHandler(),
                        connectionListenerWrapper.getErrorHandler());
            } else {
                LogUtils.e("nfc_read", "onDocumentFinished: connectionListenerWrapper == null");
                returnSessionExpiredError();
            }
        } else {
            if (!canceled) {
                trackEvent(new NFCFinished("succeeded"));
            }

            // Any other session, or a skip without commit, is stored and finished locally, in the
            // same order requestSucceeded uses after a commit.
            ReadIDData.setReadIDSession(session);
            addVerificationErrors(session);
            loadImage(session, ImageType2.FACE);
            loadImage(session, ImageType2.SIGNATURE);
        }
    }

    /**
     * Load image if it is not already loaded and read images is enabled.
     * If it is loaded or read images is disabled proceed to face or signature image step
     * or to result handling depending on if both images are loaded, or read images disabled.
     *
     * @param type Image type to load.
     */
    protected void loadImage(final ReadIDSession session, final ImageType2 type) {
        // Each call settles one image type. Whichever call or download finds both done flags set
        // stores the result and navigates, so the face and signature loads may finish in any
        // order. An image needs no download when the read was skipped, it is already loaded, or
        // image reading is disabled. Otherwise the first matching image is fetched asynchronously.
        LogUtils.i("nfc_read", "Load image: " + type);

        // A missing NFC configuration is treated as an expired session.
        if (nfcConfiguration == null) {
            LogUtils.e("nfc_read", "downloadImage: nfcConfiguration == null");
            returnSessionExpiredError();
            return;
        }

        Bitmap bitmap = null;

        if (type == ImageType2.FACE) {
            if (skipped || faceBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = faceBitmap;
                faceImageDone = true;
            }
        } else {
            if (skipped || signatureBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = signatureBitmap;
                signatureImageDone = true;
            }
        }

        // The download path runs only when nothing was settled above. For example, a retry after
        // the face loaded but the signature failed finds faceBitmap set. It marks face done and
        // goes straight to the completion check, while the signature is downloaded again.
        if (!skipped && bitmap == null && nfcConfiguration.isReadImagesEnabled()) {
            DocumentContent documentContent = session != null ? session.getDocumentContent() : null;
            if (documentContent != null) {

                List<? extends Image> images;
                if (type == ImageType2.FACE) {
                    images = documentContent.getFaceImages();
                } else {
                    images = documentContent.getSignatureImages();
                }

                Image image = null;
                if (images != null && !images.isEmpty()) {
                    // Only the first image of each kind is used.
                    image = images.get(0);
                }

                if (image != null) {
                    Completable completable = image.getImage(Bitmap.class);
                    if (completable != null) {
                        // The download completes later. The success handler stores the bitmap,
                        // marks its type done and then runs the same both-done check.
                        completable.andThen(
                                new SuccessHandler<Bitmap>() {
                                    @Override
                                    public void onSuccess(Bitmap image) {
                                        if (type == ImageType2.FACE) {
                                            faceBitmap = image;
                                            faceImageDone = true;
                                        } else {
                                            signatureBitmap = image;
                                            signatureImageDone = true;
                                        }

                                        if (faceImageDone && signatureImageDone) {
                                            ResultStore.store(session, faceBitmap, signatureBitmap);
                                            trackFragmentSucceededEvent();
                                            nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                                        }
                                    }
                                },
                                new ImageErrorHandler(this, type, session)
                        );
                        // Returning here leaves the done flag unset, so a failed download holds
                        // back navigation until the retry from ImageErrorHandler loads it.
                        return;
                    }
                }

                // An image type the document lacks counts as done, with its bitmap left null, so
                // the stored result can hold null bitmaps.
                if (type == ImageType2.FACE) {
                    faceImageDone = true;
                } else {
                    signatureImageDone = true;
                }

                LogUtils.d("nfc_read", type + " image does not exist.");

                if (faceImageDone && signatureImageDone) {
                    ResultStore.store(session, faceBitmap, signatureBitmap);
                    trackFragmentSucceededEvent();
                    nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                }
            } else {
                // Without document content, the type is marked done. When both are done the flow
                // moves on without calling ResultStore.store.
                if (type == ImageType2.FACE) {
                    faceImageDone = true;
                } else {
                    signatureImageDone = true;
                }

                LogUtils.d("nfc_read", "No image data. Echo is disabled or the data is filtered on the server.");

                if (faceImageDone && signatureImageDone) {
                    trackFragmentSucceededEvent();
                    nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                }
            }
        } else if (faceImageDone && signatureImageDone) {
            // Reached when the image needed no download. It moves on once the other type is done
            // as well.
            ResultStore.store(session, faceBitmap, signatureBitmap);
            trackFragmentSucceededEvent();
            nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
        }
    }

    /**
     * Will open the NFC settings.
     *
     * @param context Current context.
     */
    protected void openNfcSettings(Context context) {
        LogUtils.i("nfc_read", "Open NFC settings");
        // A null context does nothing. If no activity handles the NFC settings screen, the general
        // wireless settings are opened instead.
        if (context == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Indicate whether NFC is enabled.
     */
    protected boolean isNfcEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // Each call also sends an NFC enabled or disabled event. A null context or a missing NFC
        // service returns false without an event, and a device without an adapter counts as
        // disabled.
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                trackEvent(new NFCEnabled());
            } else {
                trackEvent(new NFCDisabled());
            }

            return adapter != null && adapter.isEnabled();
        }

        return false;
    }

    /**
     * Will show a description of the NFC not enabled error.
     */
    protected void showNfcNotEnabledError() {
        LogUtils.i("nfc_read", "Show NFC not enabled error");

        // Returning while a dialog is shown keeps repeated state broadcasts or reader restarts
        // from stacking dialogs. The content is then hidden, so only the header stays behind the
        // dialog.
        if (getContext() == null || isDialogShown()) {
            return;
        }

        setInstructionText(0);
        setContentVisible(false);
        setInstructionsVisible(false);

        showCancelDialog(
                R.string.readid_nfc_not_enabled_title,
                R.string.readid_nfc_not_enabled_message,
                R.string.readid_cancel,
                R.string.readid_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNfcSettings(getActivity());
                    }
                }
        );
    }

}
