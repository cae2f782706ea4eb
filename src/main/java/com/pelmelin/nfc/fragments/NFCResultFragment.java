/*
 * Shows the result of an NFC document read as a swipeable pager and lets the user share that
 * result through a system send intent. The pager has a data page and, when the configuration
 * allows, a security page. initViews builds the pager and the optional share button, and each page
 * switch reports the screen again under a name taken from the current page. Sharing writes the
 * holder's face image to app storage and exposes it through a FileProvider URI kept in
 * shareImageUri. It also builds a text body from the session's document content and a verification
 * verdict; onDestroyView revokes and deletes that image. Both forward and back navigation lead to
 * Finish.
 */
package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.events.NFCProcessFinished;
import com.pelmelin.core.events.NFCResultFinished;
import com.pelmelin.core.events.NFCResultStarted;
import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Listens to its own pager, registered in initViews, so page switches reach onPageSelected.
 */
public class NFCResultFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Null until initViews assigns it and again after onDestroyView, so every reader checks it
     * first. It also stays null when initViews returns early for a missing configuration.
     */
    private ViewPager pager;
    /**
     * Content URI of the face image last written by shareResult. onDestroyView uses it to revoke
     * the read grant and delete the file, then resets it to null.
     */
    private Uri shareImageUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.readid_fragment_nfc_result, container, false);

        // May return before the pager is assigned, in which case the saved page below is not
        // restored.
        initViews(view, R.string.readid_next);

        // Runs after initViews has set the adapter, so the saved index can be applied. Without
        // saved state the pager keeps index 0.
        if (savedInstanceState != null && pager != null) {
            pager.setCurrentItem(savedInstanceState.getInt("instance_state_selected_page", 0));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Needs getContext(), which still returns the host here because the fragment stays
        // attached until onDetach.
        deleteFaceImage();

        pager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pager != null) {
            // Same key that onCreateView reads back.
            savedInstanceState.putInt("instance_state_selected_page", pager.getCurrentItem());
        }
    }

    @Override
    protected String getScreenName() {
        // Index 0 is always the data page, so any other index means the security page. Before the
        // pager exists, the data name is returned.
        if (pager != null && pager.getCurrentItem() != 0) {
            return "nfc_security_result";
        }
        return "nfc_data_result";
    }


    @Override
    protected void initViews(View view, int nextButtonLabel) {
        // Without an NFC configuration nothing is set up, not even the base views.
        if (nfcConfiguration == null) {
            return;
        }

        super.initViews(view, nextButtonLabel);

        final Context context = getContext();

        if (context == null) {
            return;
        }

        //noinspection ConstantConditions
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("boolean_setting_share_button_enabled", false);

        // The share button appears only when its default shared preference is true; an absent
        // preference counts as false.
        final Button shareBtn = view.findViewById(R.id.btnShare);

        if (enabled) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareResult();
                }
            });

            shareBtn.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.GONE);
        }

        // The security page needs both the configuration switch and a result mode other than NONE;
        // otherwise only the data page exists.
        boolean showSecurity = nfcConfiguration.isShowSecurityResultEnabled() && nfcConfiguration.getNFCResultMode() != NFCResultMode.NONE;

        //Setup tab layout
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        //Set styles tab layout
        if (resourcesConfiguration != null) {
            tabLayout.setSelectedTabIndicatorColor(resourcesConfiguration.getTabIndicatorColor(context));
            tabLayout.setTabTextColors(resourcesConfiguration.getTabTextState(context));
            tabLayout.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));
        }

        // The tabs are hidden whenever the security page is absent, leaving one page.
        tabLayout.setVisibility(showSecurity ? View.VISIBLE : View.GONE);

        pager = view.findViewById(R.id.pager);

        //Setup page viewer and adapter
        ResultPagerAdapter resultPagerAdapter = new ResultPagerAdapter(context, getChildFragmentManager(), showSecurity);

        // The adapter was built with the child fragment manager, so its page fragments live inside
        // this fragment rather than in the activity.
        pager.setAdapter(resultPagerAdapter);

        // Added after the adapter, so later page changes reach onPageSelected.
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        // Fires on every page switch, including a return to the data page.
        trackScreenPresentedEvent();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // not used
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // Forward and back both send NFCProcessFinished each time they are asked, and both lead to
        // Finish.
        trackEvent(new NFCProcessFinished());
        return Finish.class;
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        trackEvent(new NFCProcessFinished());
        return Finish.class;
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // Finish receives no arguments.
        return null;
    }

    /**
     * Builds its page list once, in the constructor. List order gives positions: the data page is
     * always position 0 and the security page, when present, position 1.
     */
    private static class ResultPagerAdapter extends FragmentStatePagerAdapter {

        private static class PageEntry {

            final String title;
            final BaseResultFragment fragment;

            PageEntry(String title, BaseResultFragment fragment) {
                this.title = title;
                this.fragment = fragment;
            }
        }

        protected final List<PageEntry> pageEntries = new ArrayList<>();

        ResultPagerAdapter(Context context, FragmentManager fm, boolean showSecurity) {
            // With this behaviour only the visible page fragment is moved to the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            NfcResultFragment resultFragment = new NfcResultFragment();

            pageEntries.add(new PageEntry(context.getString(R.string.readid_data), resultFragment));

            if (showSecurity) {
                NfcSecurityResultFragment securityResultFragment = new NfcSecurityResultFragment();

                pageEntries.add(new PageEntry(context.getString(R.string.readid_security), securityResultFragment));
            }
        }

        @Override
        public int getCount() {
            return pageEntries.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances created in the constructor, not new ones on each call.
            return pageEntries.get(position).fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageEntries.get(position).title;
        }
    }

    @Override
    protected void trackFragmentStartedEvent() {
        // Each tracking hook sends its own result event before the base handling. The string
        // passed to NFCResultFinished names how the screen was left.
        trackEvent(new NFCResultStarted());

        super.trackFragmentStartedEvent();
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new NFCResultFinished("paused"));

        super.trackFragmentPausedEvent();
    }

    @Override
    public void trackFragmentCanceledEvent() {
        trackEvent(new NFCResultFinished("canceled"));

        super.trackFragmentCanceledEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        trackEvent(new NFCResultFinished("succeeded"));

        super.trackFragmentButtonSucceededEvent();
    }

    private void shareResult() {
        Context context = getContext();
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();

        // Without a context or a session nothing is built or shared.
        if (context == null || readIDSession == null) {
            return;
        }

        //noinspection ConstantConditions
        boolean shareMRZEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("boolean_setting_share_personal_data_enabled", false);

        // Personal data goes into the text only when its own preference is set (default false).
        // The image is attached regardless of that preference.
        Intent shareIntent = new Intent();

        // The read grant lets the receiving app open the FileProvider URI attached below.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ReadID");

        NFCResult nfcResult = ReadIDData.getResult(NFCResult.class);

        if (nfcResult != null) {
            // Each share writes the image again; writeBitmap replaces any file of the same name.
            shareImageUri = saveFaceImage(nfcResult.getFaceImage(), readIDSession);

            if (shareImageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            }
        }

        DocumentContent documentContent = readIDSession.getDocumentContent();

        // Body order is names, then type-specific personal fields, personal number, driving
        // categories, document fields, verification and footer. formatLine drops any field whose
        // value is empty.
        if (shareMRZEnabled && documentContent != null) {
            String body = "";

            body += formatLine(getString(R.string.readid_name_of_holder), documentContent.getNameOfHolder());
            body += formatLine(getString(R.string.readid_last_name), documentContent.getPrimaryIdentifier());
            body += formatLine(getString(R.string.readid_first_name), documentContent.getSecondaryIdentifier());

            // Content can match EDL, ICAO or neither. Each block below checks its own flag, so
            // content of neither type still gets the common lines.
            boolean isEDLDocument = documentContent instanceof EDLDocumentContent;

            if (isEDLDocument) {
                EDLDocumentContent edlDocumentContent = ((EDLDocumentContent) documentContent);

                body += formatLine(getString(R.string.readid_other_names), edlDocumentContent.getNameOfHolderAlt2());
            }

            boolean isICAODocument = documentContent instanceof ICAODocumentContent;

            if (isICAODocument) {
                body += formatLine(getString(R.string.readid_gender), genderText(getContext(), ((ICAODocumentContent) documentContent)));
            }

            if (isEDLDocument) {
                body += formatLine(getString(R.string.readid_date_of_birth), documentContent.getInterpretedDateOfBirth());

                EDLDocumentContent edlDocumentContent = ((EDLDocumentContent) documentContent);

                body += formatLine(getString(R.string.readid_place_of_birth), edlDocumentContent.getPlaceOfBirth());
                body += formatLine(getString(R.string.readid_country_of_birth), edlDocumentContent.getCountryOfBirth());
            }

            if (isICAODocument) {
                body += formatLine(getString(R.string.readid_date_of_birth), documentContent.getInterpretedDateOfBirth());

                ICAODocumentContent icaoDocumentContent = ((ICAODocumentContent) documentContent);

                body += formatLine(getString(R.string.readid_nationality), icaoDocumentContent.getInterpretedNationality());
            }

            body += formatLine(getString(R.string.readid_personal_number), documentContent.getPersonalNumber());

            if (isEDLDocument) {
                EDLDocumentContent edlDocumentContent = ((EDLDocumentContent) documentContent);

                body += formatLine(getString(R.string.readid_drivers_licenses), drivingCategoriesText(edlDocumentContent.getCategories()));
            }

            if (isICAODocument) {
                ICAODocumentContent icaoDocumentContent = ((ICAODocumentContent) documentContent);
                // The leading newline is part of the key, so the blank line before the document
                // section appears only when the document code is non-empty. Other documents always
                // get a plain blank line.
                body += formatLine("\n" + getString(R.string.readid_document_code), icaoDocumentContent.getDocumentCode());
            } else {
                body += "\n";
            }

            body += formatLine(getString(R.string.readid_document_number), documentContent.getDocumentNumber());
            body += formatLine(getString(R.string.readid_issuing_authority), documentContent.getIssuingAuthority());
            body += formatLine(getString(R.string.readid_issuing_country), documentContent.getInterpretedIssuingCountry());

            if (isEDLDocument) {
                EDLDocumentContent edlDocumentContent = ((EDLDocumentContent) documentContent);

                body += formatLine(getString(R.string.readid_date_of_issue), edlDocumentContent.getInterpretedDateOfIssue());
            }

            if (isICAODocument) {
                // Content of neither type gets no expiry line.
                body += formatLine(getString(R.string.readid_date_of_expiry), documentContent.getInterpretedDateOfExpiry());
            }

            if (isEDLDocument) {
                body += formatLine(getString(R.string.readid_date_of_expiry), documentContent.getInterpretedDateOfExpiry());
            }

            // Only the reason text is used here and the pass flag is ignored. A null result,
            // meaning no verdict, leaves out the verification line.
            Pair<Boolean, String> verificationResult = buildVerificationResult(getContext(), readIDSession);

            if (verificationResult != null) {
                body += "\n" + formatLine(getString(R.string.readid_verification_information), verificationResult.second);
            }

            body += "\n" + getString(R.string.share_document_footer);

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        } else if (shareImageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_photo_footer));
        }

        // The chooser-less send is started only when some text was set. With personal data off and
        // no saved image, tapping share does nothing.
        if (shareIntent.hasExtra(Intent.EXTRA_TEXT)) {
            startActivity(shareIntent);
        }
    }

    /**
     * Returns an empty string for an empty key or value, so callers can append every field
     * unconditionally.
     */
    private String formatLine(String key, String val) {
        if (key == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
            return "";
        }

        // A key that already contains a colon gets only a space. For example, key "Name" with
        // value "Smith" gives "Name: Smith\n", and key "Name:" gives the same line.
        String separator = key.contains(":") ? " " : ": ";

        return "" + key + separator + val + "\n";
    }

    /**
     * Writes the bitmap under files/images and returns a content URI for it. Returns null when
     * there is no context or no bitmap, when the folder cannot be created, or on any exception.
     */
    private Uri saveFaceImage(Bitmap bitmap, ReadIDSession readIDSession) {
        Context context = getContext();

        if (context == null || bitmap == null) {
            return null;
        }

        try {
            File imagesFolder = new File(context.getFilesDir(), "images");

            if (!imagesFolder.exists()) {
                if (!imagesFolder.mkdirs()) {
                    return null;
                }
            }

            // Files are named after the document number, or "0" when none is known, so shares of
            // the same document reuse one file name.
            final String documentLabel = readIDSession != null && readIDSession.getDocumentContent() != null && readIDSession.getDocumentContent().getDocumentNumber() != null ?
                    readIDSession.getDocumentContent().getDocumentNumber() : "0";

            File faceFile = new File(imagesFolder, documentLabel  + "_face.jpg");

            writeBitmap(bitmap, faceFile);

            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // matching provider path covers the file, and the catch then returns null.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", faceFile);

            return uri;

        } catch (Exception e) {
            // Any failure, including an IOException from writeBitmap, is printed and becomes a
            // null URI, so sharing continues without an image.
            e.printStackTrace();

            return null;
        }
    }

    private void deleteFaceImage() {
        // Revokes read grants given for the URI, then deletes it. The field is cleared even
        // without a context, in which case neither step happens.
        if (shareImageUri != null) {
            Context context = getContext();

            if (context != null) {
                context.revokeUriPermission(shareImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The file is removed through the provider that served the content URI.
            if (context != null) {
                context.getContentResolver().delete(shareImageUri, null, null);
            }
            shareImageUri = null;
        }
    }

    private void writeBitmap(Bitmap bitmap, File outputFile) throws IOException {
        // An old file is removed first. If that fails it is only logged, and the stream below
        // truncates and overwrites it anyway.
        if (outputFile.exists()) {
            if (!outputFile.delete()) {
                LogUtils.e(getScreenName(), "Failed to delete existing face image!");
            }
        }

        FileOutputStream outputStream = new FileOutputStream(outputFile);

        // JPEG at quality 85 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);

        outputStream.close();
    }

    /**
     * Returns (passed, reason text), or null when there is no context, no NFC session or no
     * verification status. Checks run in a fixed order and the first matching branch sets the
     * reason; a document expiry check can still override a passing result afterwards.
     */
    static Pair<Boolean, String> buildVerificationResult(Context context, ReadIDSession readIDSession) {
        if (context == null) return null;

        NFCSession nfcSession = readIDSession.getNFCSession();

        if (nfcSession != null) {
            VerificationStatus verificationStatus = nfcSession.getVerificationStatus();

            if (verificationStatus != null) {
                // Only the failed and the merely "passed" outcomes count as not verified
                boolean verificationPassed = true;
                String reason;

                // Any of CS, DS or HT being PRESENT_FAILED, PRESENT_NOT_CHECKED or NOT_PRESENT
                // decides on failed before anything else is examined.
                if (verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_FAILED ||
                        verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                        verificationStatus.getCS() == VerificationStatus.Verdict.NOT_PRESENT ||
                        verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_FAILED ||
                        verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                        verificationStatus.getDS() == VerificationStatus.Verdict.NOT_PRESENT ||
                        verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_FAILED ||
                        verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
                        verificationStatus.getHT() == VerificationStatus.Verdict.NOT_PRESENT) {
                    reason = context.getString(R.string.readid_verification_failed);
                    verificationPassed = false;
                } else if (verificationStatus.getCS() == null || verificationStatus.getCS() == VerificationStatus.Verdict.UNKNOWN ||
                        verificationStatus.getDS() == null || verificationStatus.getDS() == VerificationStatus.Verdict.UNKNOWN ||
                        verificationStatus.getHT() == null || verificationStatus.getHT() == VerificationStatus.Verdict.UNKNOWN) {
                    // Reached only when none of CS, DS or HT is bad but one is null or UNKNOWN.
                    // The flag stays true, so an unexpired document yields (true, unknown reason).
                    reason = context.getString(R.string.readid_verification_reason_unknown);
                } else if (verificationStatus.isCSSucceeded() && verificationStatus.isDSSucceeded() && verificationStatus.isHTSucceeded()) {

                    // With CS, DS and HT all succeeded, one succeeded AA or EACCA check is enough.
                    // For example, AA NOT_PRESENT with EACCA PRESENT_SUCCEEDED gives the succeeded
                    // text.
                    if (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED ||
                            verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED) {
                        reason = context.getString(R.string.readid_verification_succeeded);
                    } else if (verificationStatus.getAA() == null || verificationStatus.getAA() == VerificationStatus.Verdict.UNKNOWN ||
                            verificationStatus.getEACCA() == null || verificationStatus.getEACCA() == VerificationStatus.Verdict.UNKNOWN) {
                        reason = context.getString(R.string.readid_verification_reason_unknown);
                    } else if (verificationStatus.getAA() == VerificationStatus.Verdict.NOT_PRESENT &&
                            verificationStatus.getEACCA() == VerificationStatus.Verdict.NOT_PRESENT) {
                        // Neither AA nor EACCA is present. This is reported as not supported while
                        // the flag stays true.
                        reason = context.getString(R.string.readid_verification_not_supported);
                    } else if ((verificationStatus.getAA() == VerificationStatus.Verdict.NOT_PRESENT &&
                            verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED) ||
                            (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED &&
                                    verificationStatus.getEACCA() == VerificationStatus.Verdict.NOT_PRESENT)) {
                        // One check absent and the other present but unchecked, or both unchecked
                        // below, give the passed text with a false flag.
                        reason = context.getString(R.string.readid_verification_passed);
                        verificationPassed = false;
                    } else if (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED &&
                            verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED) {
                        reason = context.getString(R.string.readid_verification_passed);
                        verificationPassed = false;
                    } else {
                        // Any remaining AA and EACCA combination, such as one PRESENT_FAILED,
                        // counts as failed.
                        reason = context.getString(R.string.readid_verification_failed);
                        verificationPassed = false;
                    }
                } else {
                    // Reached when isCSSucceeded, isDSSucceeded or isHTSucceeded is false for a
                    // verdict not caught above.
                    reason = context.getString(R.string.readid_verification_failed);
                    verificationPassed = false;
                }

                // Expiry only overrides a result still flagged as passed. For example, (true, not
                // supported) for an expired document becomes (false, expired), while a failed
                // result keeps its own reason.
                if (verificationPassed && isDocumentExpired(readIDSession)) {
                    verificationPassed = false;
                    reason = context.getString(R.string.readid_verification_expired);
                }

                return new Pair<>(verificationPassed, reason);
            }
        }

        return null;
    }

    static String genderText(Context context, ICAODocumentContent documentContent) {
        // Gender is read before the context check. A null context or null gender gives null, which
        // formatLine then drops.
        ICAODocumentContent.Gender gender = documentContent.getGender();

        if (context == null || gender == null) {
            return null;
        }

        switch (gender) {
            case MALE:
                return context.getResources().getString(R.string.readid_value_gender_male);
            case FEMALE:
                return context.getResources().getString(R.string.readid_value_gender_female);
            case UNSPECIFIED:
                return context.getResources().getString(R.string.readid_value_unspecified);
            // Any gender value other than the three above maps to the unknown text.
            default:
                return context.getResources().getString(R.string.readid_value_unknown);
        }
    }

    /**
     * False when the session or content is missing or when parsing the expiry gives null, so no
     * date means not expired.
     */
    private static boolean isDocumentExpired(ReadIDSession readIDSession) {
        if (readIDSession == null) {
            return false;
        }

        DocumentContent documentContent = readIDSession.getDocumentContent();

        if (documentContent == null) {
            return false;
        }

        Date dateOfExpiry = FormatUtils.formatStringToDate(documentContent.getInterpretedDateOfExpiry());

        // Compared with the current instant.
        return dateOfExpiry != null && dateOfExpiry.before(new Date());
    }

    /**
     * Joins driving categories with "-" in comparator order, leaving out any category covered by a
     * longer one. For example, dated entries "B" and "BE" give "BE", and "A" with "B" gives "A-B"
     * if the comparator puts A first. A null or empty list gives "".
     */
    static String drivingCategoriesText(List<CategoryInfo> categories) {
        StringBuilder text = new StringBuilder();
        if (categories != null && !categories.isEmpty()) {
            // Sorting a copy leaves the caller's list unchanged.
            List<CategoryInfo> categoryInfoList = new ArrayList<>(categories);
            Collections.sort(categoryInfoList, new NfcResultFragment.CategoryInfoComparator());
            for (CategoryInfo categoryInfo : categoryInfoList) {
                // A category is listed only when it has a name and at least one of an issue or an
                // expiry date.
                if (categoryInfo != null && categoryInfo.getDrivingCategory() != null
                        && (!TextUtils.isEmpty(categoryInfo.getDateOfIssuance()) || !TextUtils.isEmpty(categoryInfo.getDateOfExpiry()))) {
                    // The containment check scans the whole list, including entries without dates.
                    if (!hasLongerCategory(categoryInfoList, categoryInfo.getDrivingCategory())) {
                        if (text.length() > 0) {
                            text.append("-");
                        }
                        text.append(categoryInfo.getDrivingCategory());
                    }
                }
            }
        }
        return text.toString();
    }

    /**
     * True when any entry has a strictly longer category name containing the given one.
     */
    private static boolean hasLongerCategory(List<CategoryInfo> categoryInfoList, String category) {
        for (CategoryInfo categoryInfo : categoryInfoList) {
            // Entries without a category name are skipped.
            if (categoryInfo != null && categoryInfo.getDrivingCategory() != null
                    && categoryInfo.getDrivingCategory().length() > category.length()) {
                // Plain substring test: "C1E" covers "C1", and "BE" covers both "B" and "E".
                if (categoryInfo.getDrivingCategory().contains(category)) {
                    return true;
                }
            }
        }
        return false;
    }
}
