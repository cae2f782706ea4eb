/*
 * Reads the access key held in ReadIDData, shows the matching fields filled from it, and writes a
 * new key back there when storeMRZData is called. initViews decides which fields are visible, and
 * the other methods rely on that visibility: it picks the rule isInputValid checks and the key
 * kind storeMRZData builds. A single text watcher on all five fields keeps the primary button in
 * step with isInputValid. After onDestroyView drops the field references, validation reports false
 * and storing does nothing.
 */
package com.pelmelin.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DateFormat;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.FormatUtils;

import java.util.Locale;

/**
 * Form for typing the chip access key by hand, in the kind of the key in use: document number
 * with dates of birth and expiry (BAC), the CAN (PACE), or the MRZ of a driving licence (BAP).
 * The primary button is enabled only while every shown field is well formed.
 */
public abstract class BaseManualInputFragment extends BaseFragment {

    private EditText etDocumentNumber, etDateOfBirth, etDateOfExpiry, etCAN, etMRZ;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.readid_fragment_manual_input, container, false);

        initViews(view, R.string.readid_ok);

        return view;
    }

    @Override
    protected void initViews(@NonNull View view, int primaryButtonTextId) {
        super.initViews(view, primaryButtonTextId);

        Context context = getContext();
        // Without a context or configuration the fields stay unbound, so etCAN is null and
        // isInputValid keeps returning false.
        if (context == null || configuration == null) {
            return;
        }

        etDocumentNumber = view.findViewById(R.id.etDocumentNumber);
        etDateOfBirth = view.findViewById(R.id.etDateOfBirth);
        etDateOfExpiry = view.findViewById(R.id.etDateOfExpiry);
        etCAN = view.findViewById(R.id.etCAN);
        etMRZ = view.findViewById(R.id.etMRZ);

        NFCAccessKey key = ReadIDData.getNFCAccessKey();
        // The CAN field wins when the key is a CAN key, or when the internal preference asks for
        // manual CAN input whatever the key; an EDL key otherwise shows the MRZ field, and every
        // other case, a null key included, shows the ICAO fields.
        boolean can = key instanceof CANNFCAccessKey || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                ReadIDData.INTERNAL_SETTING_BOOLEAN_MANUAL_INPUT_FOR_PACE_CAN_ENABLED,
                ReadIDData.INTERNAL_SETTING_DEFAULT_MANUAL_INPUT_FOR_PACE_CAN_ENABLED);
        boolean mrz = !can && key instanceof EDLNFCAccessKey;
        boolean icao = !can && !mrz;

        // The key in use fills the fields, so a wrong entry can be checked and corrected.
        if (key instanceof ICAONFCAccessKey) {
            // When the preference forces CAN, an ICAO or EDL key still fills its own fields here,
            // but they stay hidden.
            ICAONFCAccessKey icaoKey = (ICAONFCAccessKey) key;
            etDocumentNumber.setText(icaoKey.getDocumentNumber());
            etDateOfBirth.setText(FormatUtils.formatDate(configuration, icaoKey.getDateOfBirth()));
            etDateOfExpiry.setText(FormatUtils.formatDate(configuration, icaoKey.getDateOfExpiry()));
        } else if (key instanceof CANNFCAccessKey) {
            etCAN.setText(((CANNFCAccessKey) key).getCAN());
        } else if (key instanceof EDLNFCAccessKey) {
            etMRZ.setText(((EDLNFCAccessKey) key).getMRZ());
        }

        // The hint shows the date format's enum constant name as it stands.
        String dateHint = configuration.getDateFormat().name();
        etDateOfBirth.setHint(getString(R.string.readid_date_of_birth) + " (" + dateHint + ")");
        etDateOfExpiry.setHint(getString(R.string.readid_date_of_expiry) + " (" + dateHint + ")");

        etDocumentNumber.setVisibility(icao ? View.VISIBLE : View.GONE);
        etDateOfBirth.setVisibility(icao ? View.VISIBLE : View.GONE);
        etDateOfExpiry.setVisibility(icao ? View.VISIBLE : View.GONE);
        etCAN.setVisibility(can ? View.VISIBLE : View.GONE);
        etMRZ.setVisibility(mrz ? View.VISIBLE : View.GONE);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit can change the overall result, so validity is recomputed across all
                // fields, not just the one that changed.
                setButtonEnabled(isInputValid());
            }
        };
        etDocumentNumber.addTextChangedListener(watcher);
        etDateOfBirth.addTextChangedListener(watcher);
        etDateOfExpiry.addTextChangedListener(watcher);
        etCAN.addTextChangedListener(watcher);
        etMRZ.addTextChangedListener(watcher);

        // The setText calls above run before the watchers are attached, so the button's first
        // state has to be set here.
        setButtonEnabled(isInputValid());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With etCAN null, isInputValid returns false and storeMRZData stores nothing until
        // initViews binds the fields again.
        etDocumentNumber = etDateOfBirth = etDateOfExpiry = etCAN = etMRZ = null;
    }

    private static String text(EditText editText) {
        // Trims and upper-cases with Locale.US, so " ab12 " becomes "AB12" whatever the device
        // locale.
        return editText.getText().toString().trim().toUpperCase(Locale.US);
    }

    /**
     * The date without separators, in the configured order; the filler letter stands for an
     * unknown day or month.
     */
    private String date(EditText editText) {
        // For example "12.05.90" and "12/05/90" both become "120590".
        return text(editText).replaceAll("[^0-9A-Z]", "");
    }

    private boolean isDateValid(String date) {
        String filler = getString(R.string.readid_value_x);

        // The filler text goes inside the character class, so each of its characters is allowed at
        // any of the six positions; anything shorter or longer than six fails.
        if (!date.matches("[0-9" + filler + "]{6}")) {
            return false;
        }

        // After reordering to YYMMDD, the month is at characters 2 to 3 and the day at 4 to 5; the
        // year is not checked.
        String yymmdd = FormatUtils.formatDateToYYMMDD(configuration.getDateFormat(), date);
        String month = yymmdd.substring(2, 4);
        String day = yymmdd.substring(4, 6);

        // For two-digit strings, comparing as strings matches comparing as numbers: "00" and "13"
        // fail as months, while "07" passes. A part with the filler in either position passes, and
        // the day is checked only against 01 to 31, whatever the month.
        return (month.contains(filler) || (month.compareTo("01") >= 0 && month.compareTo("12") <= 0))
                && (day.contains(filler) || (day.compareTo("01") >= 0 && day.compareTo("31") <= 0));
    }

    protected boolean isInputValid() {
        // All five fields are bound and cleared together, so a non-null etCAN means the others are
        // set too.
        if (etCAN == null || configuration == null) {
            return false;
        }

        // An empty field always fails, since each pattern needs at least one character: the CAN
        // needs exactly six digits, and the MRZ any run of digits, capital letters and '<'.
        if (etCAN.getVisibility() == View.VISIBLE) {
            return text(etCAN).matches("[0-9]{6}");
        }

        if (etMRZ.getVisibility() == View.VISIBLE) {
            return text(etMRZ).matches("[0-9A-Z<]+");
        }

        return text(etDocumentNumber).matches("[0-9A-Z<]+")
                && isDateValid(date(etDateOfBirth))
                && isDateValid(date(etDateOfExpiry));
    }

    /**
     * Stores the entered key as the access key for the next reading; a form that is not well
     * formed stores nothing.
     */
    protected void storeMRZData() {
        // Checking again keeps a call made while the button is disabled, or after the views are
        // gone, from storing anything.
        if (!isInputValid()) {
            return;
        }

        NFCAccessKey key = ReadIDData.getNFCAccessKey();
        // The document type is carried over from the previous key, and PASSPORT is used when there
        // is none; the EDL key below takes no type.
        DocumentType documentType = key != null ? key.getDocumentType() : DocumentType.PASSPORT;

        // The visible field, not the old key's class, decides the new key's kind, so forced CAN
        // input replaces an ICAO key with a CAN key.
        if (etCAN.getVisibility() == View.VISIBLE) {
            ReadIDData.setNFCAccessKey(new CANNFCAccessKey(text(etCAN), documentType));
        } else if (etMRZ.getVisibility() == View.VISIBLE) {
            ReadIDData.setNFCAccessKey(new EDLNFCAccessKey(text(etMRZ)));
        } else {
            DateFormat dateFormat = configuration.getDateFormat();
            // Both dates are stored in YYMMDD order, whatever format they were typed in.
            ReadIDData.setNFCAccessKey(new ICAONFCAccessKey(
                    text(etDocumentNumber),
                    FormatUtils.formatDateToYYMMDD(dateFormat, date(etDateOfBirth)),
                    FormatUtils.formatDateToYYMMDD(dateFormat, date(etDateOfExpiry)),
                    documentType));
        }
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // Bundle's copy constructor makes a shallow copy, so the next fragment can add entries
        // without changing this fragment's arguments.
        return new Bundle(getFragmentArguments());
    }
}
