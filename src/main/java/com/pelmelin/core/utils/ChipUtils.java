/*
 * Works out whether a document carries a usable NFC chip, returning the local NFCChipSupport
 * verdict. It first asks the library's NFCLocationManager, then applies a few fixed document-code
 * rules, and falls back to UNKNOWN.
 */
package com.pelmelin.core.utils;

import android.content.Context;

import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.results.NFCChipSupport;

import nl.galtatia.nfclocation.NFCLocationManager;

public class ChipUtils {

    private static final String TAG = "ChipUtils";

    /**
     * Method for getting document NFC chip support.
     *
     * @param context Context.
     * @param documentInfo DocumentInfo.
     * @return NFCChipSupport.
     */
    public static NFCChipSupport getNFCChipSupport(Context context, DocumentInfo documentInfo) {
        // Probes for the library class by name before constructing it, so the lookup is skipped
        // with UNKNOWN when that class cannot be loaded.
        Class NFCLocationManager_cls = ReflectionUtils.getClassByName(ReflectionUtils.CLASS_NFC_LOCATION_MANAGER, false);
        if (NFCLocationManager_cls == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because ReadID-UI NFC dependency is missing!");
            return NFCChipSupport.UNKNOWN;
        }

        if (context == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because context is null!");
            return NFCChipSupport.UNKNOWN;
        }

        if (documentInfo == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because documentInfo is null!");
            return NFCChipSupport.UNKNOWN;
        }

        nl.galtatia.mrtd.model.NFCChipSupport supportInfo;
        // An eDL version selects the overload keyed by that version. Otherwise the lookup uses the
        // birth and expiry dates instead.
        if (documentInfo.getEDLVersion() != null) {
            supportInfo = new NFCLocationManager(context).getDocNFCChipSupport(
                    documentInfo.getDocumentCode(),
                    documentInfo.getIssuingCountry(),
                    documentInfo.getEDLVersion());
        } else {
            supportInfo = new NFCLocationManager(context).getDocNFCChipSupport(
                    documentInfo.getDocumentCode(),
                    documentInfo.getIssuingCountry(),
                    documentInfo.getDateOfBirth(),
                    documentInfo.getDateOfExpiry());
        }

        // A null answer, or any library value other than the three mapped here, falls through to
        // the fixed rules below.
        if (supportInfo != null) {
            switch (supportInfo) {
                case SUPPORTED:
                    return NFCChipSupport.SUPPORTED;
                case UNSUPPORTED:
                    return NFCChipSupport.UNSUPPORTED;
                case NO_NFC_CHIP:
                    return NFCChipSupport.NO_NFC_CHIP;
                default:
                    // Just continue...
                    break;
            }
        }

        /*
         * Hard coded fallback for documents that are treated as having no NFC chip.
         */
        String documentCode = documentInfo.getDocumentCode();
        String issuingCountry = documentInfo.getIssuingCountry();
        // For example, code "ID" with country "FRA" gives NO_NFC_CHIP, and so does any code
        // starting with "V" from any country. Code "ID" with "DEU" continues to UNKNOWN.
        if (("ID".equals(documentCode) && "FRA".equals(issuingCountry))
                || ("D1".equals(documentCode) && "FRA".equals(issuingCountry))
                || ("CR".equals(documentCode) && "FRA".equals(issuingCountry))
                || (documentCode != null && documentCode.startsWith("V"))) {
            return NFCChipSupport.NO_NFC_CHIP;
        }

        return NFCChipSupport.UNKNOWN;
    }
}
