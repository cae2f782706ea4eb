/*
 * Builds the NFC read result screen from the session and result held in ReadIDData, adding one
 * table section after another to the page. initViews, called from onCreateView, picks
 * addSimpleSections or addAllSections by the configured result mode. Both modes start with the
 * face image and the verification status, then fill personal and document sections, branching on
 * whether the content is ICAO or EDL content. The full mode also adds a sorted driving category
 * table, the signature image and the chip MRZ or SAI string. Configuration fields from the base
 * class decide what is shown, and the fragment names no back or next screen.
 */
package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;

/**
 * Fragment which is used to show results
 */
public class NfcResultFragment extends BaseResultFragment {

    /**
     * Puts the face bitmap straight into tlContent rather than into a titled section, as the
     * signature gets. A null nfcConfiguration counts as disabled here, so no face image is shown
     * without one.
     */
    private void addFaceImage() {
        if (nfcConfiguration == null || !nfcConfiguration.isShowFaceImageEnabled()) {
            return;
        }

        // The result is looked up by class in the shared ReadIDData store; a missing result or a
        // missing bitmap adds nothing.
        NFCResult result = ReadIDData.getResult(NFCResult.class);
        if (result != null) {
            Bitmap faceImage = result.getFaceImage();
            if (faceImage != null) {
                addImage(
                        tlContent,
                        faceImage,
                        getResources().getDimension(R.dimen.readid_face_image_width),
                        0,
                        "transition_name_face_image",
                        "nfc_face_image",
                        NFCResultFragment.class);
            }
        }
    }

    /**
     * No configuration flag is checked for the signature. The image is placed in its own titled
     * section, and that section is passed to addSectionIfHasContent only after the image has been
     * added to it.
     */
    private void addSignatureImage() {
        NFCResult result = ReadIDData.getResult(NFCResult.class);
        if (result != null) {
            Bitmap signatureImage = result.getSignatureImage();
            if (signatureImage != null) {
                TableLayout signatureSection = getH2Section(R.string.readid_signature);
                addImage(
                        signatureSection,
                        signatureImage,
                        getResources().getDimension(R.dimen.readid_signature_image_width),
                        0,
                        "transition_name_signature_image",
                        "nfc_signature_image",
                        NFCResultFragment.class);
                addSectionIfHasContent(signatureSection);
            }
        }
    }

    /**
     * Full result mode. Returns with nothing added if there is no session or no configuration,
     * which every formatDate call below needs. Sections are requested in a fixed order: face,
     * verification, personal, document, driving category table, signature, then MRZ or SAI from
     * the chip.
     */
    private void addAllSections() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        if (readIDSession == null || configuration == null) {
            return;
        }

        addFaceImage();
        addVerificationSection(readIDSession);

        DocumentContent documentContent = readIDSession.getDocumentContent();
        if (documentContent != null) {
            TableLayout personalSection = getH2Section(R.string.readid_personal_information);

            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                // If the title call returns a non-null row, name of holder uses the shorter
                // overload. Otherwise it takes the same false, false arguments the title used, so
                // whichever of the two rows is added first gets that form.
                if (addText(personalSection, R.string.readid_title, icaoDocumentContent.getTitle(), false, false) != null) {
                    addText(personalSection, R.string.readid_name_of_holder, documentContent.getNameOfHolder());
                } else {
                    addText(personalSection, R.string.readid_name_of_holder, documentContent.getNameOfHolder(), false, false);
                }
            } else {
                addText(personalSection, R.string.readid_name_of_holder, documentContent.getNameOfHolder(), false, false);
            }
            // The secondary identifier fills the first name row and the primary identifier fills
            // the last name row.
            addText(personalSection, R.string.readid_first_name, documentContent.getSecondaryIdentifier());
            addText(personalSection, R.string.readid_last_name, documentContent.getPrimaryIdentifier());
            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                addText(personalSection, R.string.readid_other_names, join(icaoDocumentContent.getOtherNames()));
                addText(personalSection, R.string.readid_gender, NFCResultFragment.genderText(getContext(), icaoDocumentContent));
                addText(personalSection, R.string.readid_nationality, icaoDocumentContent.getInterpretedNationality());
            }
            addText(personalSection, R.string.readid_date_of_birth, FormatUtils.formatDate(configuration, documentContent.getDateOfBirth()));
            // EDL and ICAO content use different place of birth getters: the EDL value is added
            // directly, while the ICAO value passes through join. Only ICAO content adds address,
            // profession, telephone and custodian.
            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addText(personalSection, R.string.readid_place_of_birth, edlDocumentContent.getPlaceOfBirth());
                addText(personalSection, R.string.readid_country_of_birth, edlDocumentContent.getCountryOfBirth());
            } else if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                addText(personalSection, R.string.readid_place_of_birth, join(icaoDocumentContent.getPlaceOfBirth()));
                addText(personalSection, R.string.readid_address, join(icaoDocumentContent.getPermanentAddress()));
                addText(personalSection, R.string.readid_profession, icaoDocumentContent.getProfession());
                addText(personalSection, R.string.readid_telephone, icaoDocumentContent.getTelephone());
                addText(personalSection, R.string.readid_custodian, icaoDocumentContent.getCustodian());
            }
            // The personal number is added last, with the extra true argument that the document
            // number rows also use.
            addText(personalSection, R.string.readid_personal_number, documentContent.getPersonalNumber(), true);
            addSectionIfHasContent(personalSection);

            TableLayout documentSection = getH2Section(R.string.readid_document_information);
            // For ICAO content the document code comes first with false, false and the number
            // follows with true. Otherwise the number is the first row and takes true, false,
            // matching how the first personal row is added.
            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                addText(documentSection, R.string.readid_document_code, icaoDocumentContent.getDocumentCode(), false, false);
                addText(documentSection, R.string.readid_document_number, documentContent.getDocumentNumber(), true);
            } else {
                addText(documentSection, R.string.readid_document_number, documentContent.getDocumentNumber(), true, false);
            }
            addText(documentSection, R.string.readid_issuing_authority, documentContent.getIssuingAuthority());
            addText(documentSection, R.string.readid_issuing_country, documentContent.getInterpretedIssuingCountry());
            addText(documentSection, R.string.readid_date_of_issue, FormatUtils.formatDate(configuration, documentContent.getDateOfIssue()));
            addText(documentSection, R.string.readid_date_of_expiry, FormatUtils.formatDate(configuration, documentContent.getDateOfExpiry()));
            // In this mode EDL categories appear twice: as a summary text row here and as the
            // detailed table added by addDrivingCategories below.
            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addText(documentSection, R.string.readid_drivers_licenses, NFCResultFragment.drivingCategoriesText(edlDocumentContent.getCategories()));
            }
            addSectionIfHasContent(documentSection);

            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addDrivingCategories(edlDocumentContent.getCategories());
            }
            // The signature section is added whatever the content type, as long as the NFC result
            // carries a signature bitmap.
            addSignatureImage();

            // ICAO content shows the chip MRZ split into lines, and EDL content shows the SAI
            // string as one row. Content that is neither type gets no such section.
            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                TableLayout mrzSection = getH2Section(R.string.readid_mrz_from_chip);
                String text = icaoDocumentContent.getMRZString();
                String[] lines = splitMrzLines(text);
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        // Only the first MRZ line gets true. For example, a 90-character MRZ gives
                        // three rows flagged true, false, false.
                        boolean addTitle = (i == 0);
                        addText(mrzSection, line, addTitle);
                    }
                }
                addSectionIfHasContent(mrzSection);
            } else if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                TableLayout edlSection = getH2Section(R.string.readid_sai_from_chip);
                addText(edlSection, edlDocumentContent.getSAIString(), true);
                addSectionIfHasContent(edlSection);
            }
        }
    }

    /**
     * Reduced mode. It has the same guards, face image and verification as addAllSections, but
     * leaves out title, name of holder, other names, the ICAO address and contact fields, issuing
     * authority, date of issue, the category table, the signature and the MRZ or SAI section.
     */
    private void addSimpleSections() {
        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        if (readIDSession == null || configuration == null) {
            return;
        }

        addFaceImage();
        addVerificationSection(readIDSession);

        DocumentContent documentContent = readIDSession.getDocumentContent();
        if (documentContent != null) {
            TableLayout personalSection = getH2Section(R.string.readid_personal_information);
            // Here the first name is the first row of the section and is added with a single
            // false.
            addText(personalSection, R.string.readid_first_name, documentContent.getSecondaryIdentifier(), false);
            addText(personalSection, R.string.readid_last_name, documentContent.getPrimaryIdentifier());
            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                addText(personalSection, R.string.readid_gender, NFCResultFragment.genderText(getContext(), icaoDocumentContent));
                addText(personalSection, R.string.readid_nationality, icaoDocumentContent.getInterpretedNationality());
            }
            addText(personalSection, R.string.readid_date_of_birth, FormatUtils.formatDate(configuration, documentContent.getDateOfBirth()));
            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addText(personalSection, R.string.readid_place_of_birth, edlDocumentContent.getPlaceOfBirth());
                addText(personalSection, R.string.readid_country_of_birth, edlDocumentContent.getCountryOfBirth());
            }
            addText(personalSection, R.string.readid_personal_number, documentContent.getPersonalNumber(), true);
            addSectionIfHasContent(personalSection);

            TableLayout documentSection = getH2Section(R.string.readid_document_information);
            if (documentContent instanceof ICAODocumentContent) {
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
                addText(documentSection, R.string.readid_document_code, icaoDocumentContent.getDocumentCode(), false, false);
                addText(documentSection, R.string.readid_document_number, documentContent.getDocumentNumber(), true);
            } else {
                addText(documentSection, R.string.readid_document_number, documentContent.getDocumentNumber(), true, false);
            }
            addText(documentSection, R.string.readid_issuing_country, documentContent.getInterpretedIssuingCountry());
            addText(documentSection, R.string.readid_date_of_expiry, FormatUtils.formatDate(configuration, documentContent.getDateOfExpiry()));
            if (documentContent instanceof EDLDocumentContent) {
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
                addText(documentSection, R.string.readid_drivers_licenses, NFCResultFragment.drivingCategoriesText(edlDocumentContent.getCategories()));
            }
            addSectionIfHasContent(documentSection);
        }
    }

    /**
     * Split a Machine Readable Zone (MRZ) String into lines based on known MRZ formats
     *
     * @param mrz The full MRZ as one String
     * @return null if the mrz is null, the String[] with one String if no format is recognized or
     * the parts in an array
     */
    private static String[] splitMrzLines(String mrz) {
        // A null MRZ yields null, which the caller checks before looping.
        if (mrz == null) {
            return null;
        }

        // Length per line
        int lineLength;

        int length = mrz.length();
        // Integer division makes each check accept a small range: 90 to 92 characters give
        // 30-character lines, 72 or 73 give 36, and 88 or 89 give 44. The ranges do not overlap.
        // Any other length, for example 80, comes back whole as a single element.
        if ((length / 3) == 30) {
            lineLength = 30;
        } else if ((length / 2) == 36) {
            lineLength = 36;
        } else if ((length / 2) == 44) {
            lineLength = 44;
        } else {
            return new String[]{mrz};
        }

        // numLines is the length divided by the line length. For 91 characters that is 3, so the
        // substrings end at index 90 and the last character is not in any line.
        int numLines = mrz.length() / lineLength;
        String[] lines = new String[numLines];
        for (int i = 0; i < numLines; i++) {
            lines[i] = mrz.substring(i * lineLength, (i + 1) * lineLength);
        }
        return lines;
    }

    private void addVerificationSection(ReadIDSession readIDSession) {
        // A null nfcConfiguration does not hide this section, unlike addFaceImage; only an
        // explicitly disabled flag does.
        if (nfcConfiguration != null && !nfcConfiguration.isShowVerificationResultEnabled()) {
            return;
        }

        // Sessions of type LIGHT never show a verification section.
        if (readIDSession.getSessionType() == SessionType.LIGHT) {
            return;
        }

        // buildVerificationResult supplies a validity flag and its display text as a pair; a null
        // pair adds no section at all.
        Pair<Boolean, String> p = NFCResultFragment.buildVerificationResult(getContext(), readIDSession);
        if (p != null) {
            boolean valid = p.first;
            String resultText = p.second;
            TableLayout verificationSection = getH2Section(R.string.readid_verification_information);
            // When the result is not valid, both the whole section and the result row returned by
            // addText are passed to setWarning with true.
            setWarning(verificationSection, !valid);
            setWarning(addText(verificationSection, R.string.readid_verification_result, resultText, false, false), !valid);
            addSectionIfHasContent(verificationSection);
        }
    }

    /**
     * Add a section with the returned categories
     *
     * @param categories The categories that will be shown
     */
    private void addDrivingCategories(List<CategoryInfo> categories) {
        Context context = getContext();
        // Nothing is added when there is no context or when the category list is null or empty.
        if (context == null || categories == null || categories.isEmpty()) {
            return;
        }

        TableLayout categoriesSection = getH2Section(R.string.readid_drivers_licenses);
        if (categoriesSection != null) {
            // Sort categories on the category name
            List<CategoryInfo> sortedCategories = new ArrayList<>(categories);
            Collections.sort(sortedCategories, new CategoryInfoComparator());

            LayoutInflater inflater = LayoutInflater.from(context);
            // The group is inflated with attachToRoot false, so it gets layout parameters from the
            // section but is attached only by addView after all rows are in it.
            ViewGroup resultGroup = (ViewGroup) inflater.inflate(R.layout.readid_view_drivers_license_list, categoriesSection, false);
            // Header text colours are overridden only when a resourcesConfiguration is set;
            // otherwise the layout's own colours stay.
            if (resourcesConfiguration != null) {
                TextView tvCategoryHeader = resultGroup.findViewById(R.id.tvCategory);
                tvCategoryHeader.setTextColor(resourcesConfiguration.getTextColor(context));
                TextView tvDOIHeader = resultGroup.findViewById(R.id.tvIssue);
                tvDOIHeader.setTextColor(resourcesConfiguration.getTextColor(context));
                TextView tvDOEHeader = resultGroup.findViewById(R.id.tvExpiry);
                tvDOEHeader.setTextColor(resourcesConfiguration.getTextColor(context));
            }
            // Rows are added in sorted order. addDrivingCategoryRow can skip entries, so the group
            // may end up with no category rows.
            for (CategoryInfo categoryInfo : sortedCategories) {
                addDrivingCategoryRow(resultGroup, categoryInfo);
            }
            categoriesSection.addView(resultGroup);
            addSectionIfHasContent(categoriesSection);
        }
    }

    /**
     * Add a row with the specified category info
     *
     * @param categoriesGroup The container view for the categories
     * @param categoryInfo    The category that will be added to the group
     */
    private void addDrivingCategoryRow(ViewGroup categoriesGroup, CategoryInfo categoryInfo) {
        Context context = getContext();
        // Rows need configuration for date formatting, so without it, or without a context or
        // group, the row is skipped silently.
        if (context == null || categoriesGroup == null || configuration == null) {
            return;
        }

        if (categoryInfo == null) {
            LogUtils.e("nfc_data_result", "addDrivingCategory: categoryInfo == null");
            return;
        }

        // A category is shown only if it has an issue date or an expiry date. One with both null
        // or empty is skipped without logging.
        if (!TextUtils.isEmpty(categoryInfo.getDateOfIssuance()) || !TextUtils.isEmpty(categoryInfo.getDateOfExpiry())) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View resultRow = inflater.inflate(R.layout.readid_view_drivers_license_row, categoriesGroup, false);

            ImageView ivCategory = resultRow.findViewById(R.id.ivCategoryImage);
            TextView tvCategoryName = resultRow.findViewById(R.id.tvCategoryName);
            TextView tvCategoryIssue = resultRow.findViewById(R.id.tvCategoryDOI);
            TextView tvCategoryExpiry = resultRow.findViewById(R.id.tvCategoryDOE);

            // getDrivingCategoryImageId returns 0 for a null, ALL or unlisted category, so such
            // rows get no category image.
            ivCategory.setImageResource(getDrivingCategoryImageId(categoryInfo.getDrivingCategory()));
            tvCategoryName.setText(categoryInfo.getDrivingCategory());
            String doi = FormatUtils.formatDate(configuration, categoryInfo.getDateOfIssuance());
            tvCategoryIssue.setText(doi);
            String doe = FormatUtils.formatDate(configuration, categoryInfo.getDateOfExpiry());
            tvCategoryExpiry.setText(doe);

            if (resourcesConfiguration != null) {
                tvCategoryName.setTextColor(resourcesConfiguration.getTextColor(context));
                tvCategoryIssue.setTextColor(resourcesConfiguration.getTextColor(context));
                tvCategoryExpiry.setTextColor(resourcesConfiguration.getTextColor(context));
            }
            categoriesGroup.addView(resultRow);
        }
    }

    /**
     * Maps a category name to its drawable, after upper-casing it in the default locale so that
     * "b1" matches "B1". A1 and A2 share one image. A null name, "ALL" and any unlisted name give
     * 0, which names no drawable.
     */
    @DrawableRes
    private int getDrivingCategoryImageId(String drivingCategory) {
        if (drivingCategory == null) {
            LogUtils.e("nfc_data_result", "getDrivingCategoryImageId: category == null");
            return 0;
        }

        switch (drivingCategory.toUpperCase(Locale.getDefault())) {
            case "AM":
                return R.drawable.readid_am;
            case "A1":
            case "A2":
                return R.drawable.readid_a1;
            case "A":
                return R.drawable.readid_a;
            case "B1":
                return R.drawable.readid_b1;
            case "B":
                return R.drawable.readid_b;
            case "B+":
                return R.drawable.readid_bplus;
            case "C1":
                return R.drawable.readid_c1;
            case "C":
                return R.drawable.readid_c;
            case "D1":
                return R.drawable.readid_d1;
            case "D":
                return R.drawable.readid_d;
            case "ALL":
                return 0;
            case "BE":
                return R.drawable.readid_be;
            case "C1E":
                return R.drawable.readid_c1e;
            case "CE":
                return R.drawable.readid_ce;
            case "D1E":
                return R.drawable.readid_d1e;
            case "DE":
                return R.drawable.readid_de;
            case "T":
                return R.drawable.readid_t;
            default:
                return 0;
        }
    }

    @Override
    protected void initViews(View view, int resultCode) {
        // Without an nfcConfiguration the method returns before super.initViews, so the base setup
        // and every section are skipped.
        if (nfcConfiguration == null) {
            return;
        }
        super.initViews(view, resultCode);

        // A result mode other than SIMPLE or ALL adds no sections, which leaves only the
        // empty-state check below.
        switch (nfcConfiguration.getNFCResultMode()) {
            case SIMPLE:
                addSimpleSections();
                break;
            case ALL:
                addAllSections();
                break;
        }
        // This runs after either mode, so it sees whatever sections the mode added.
        addNoDocumentInformationSectionIfEmpty(R.string.readid_no_document_information, R.string.readid_no_document_information_message);
    }

    @Override
    protected String getScreenName() {
        return "nfc_data_result";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The page is built each time the view is created, with 0 passed as the resultCode.
        View view = inflater.inflate(R.layout.readid_fragment_nfc_result_page, container, false);
        initViews(view, 0);
        return view;
    }

    @Override
    public void onResume() {
        // The start event is tracked on every resume, before the base class's onResume runs.
        trackFragmentStartedEvent();
        super.onResume();
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // This screen names no back fragment. The next fragment class and its arguments below are
        // null as well.
        return null;
    }

    @Override
    public Bundle getNextFragmentArguments() {
        return null;
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        return null;
    }

    /**
     * Class used to sort categories on the category name, null entries last
     */
    protected static class CategoryInfoComparator implements Comparator<CategoryInfo> {
        /**
         * Null CategoryInfo objects sort after any non-null one, and two nulls compare equal, so a
         * list with nulls can still be sorted.
         */
        @Override
        public int compare(CategoryInfo info1, CategoryInfo info2) {
            if (info1 == null && info2 == null) {
                return 0;

            } else if (info1 == null) {
                return 1;

            } else if (info2 == null) {
                return -1;
            }

            // Non-null entries are ordered by the natural String order of their driving category.
            // Entries without a driving category are placed last.
            String category1 = info1.getDrivingCategory();
            String category2 = info2.getDrivingCategory();
            if (category1 == null || category2 == null) {
                // A null category sorts after a non-null one, and two null categories compare
                // equal.
                return category1 == null ? (category2 == null ? 0 : 1) : -1;
            }
            // String.compareTo compares char codes, so "B" sorts before "B+", which sorts before
            // "BE" because '+' is below 'E'. Upper-case names also sort before lower-case ones.
            return category1.compareTo(category2);
        }
    }
}
