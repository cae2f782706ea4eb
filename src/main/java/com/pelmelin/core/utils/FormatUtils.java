package com.pelmelin.core.utils;

import android.text.TextUtils;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date string conversions between MRZ-style and configured display formats.
 */
public class FormatUtils {

    private static final String TAG = "FormatUtils";

    /**
     * Format date string from YYMMDD or YYYYMMDD to GUI format.
     *
     * @param configuration Configuration.
     * @param date Date string in YYMMDD or YYYYMMDD format.
     * @return Date string in configuration date format.
     */
    public static String formatDate(Configuration configuration, String date) {
        if (date == null) {
            return "";
        }

        String dateFormat = configuration.getDateFormat().toString();
        String dateSeparator = configuration.getDateSeparator().toString();

        // Each component takes two characters in the format name, so halving the index gives the
        // slot; for example in DDMMYYYY, 'Y' at 4 gives slot 2.
        int indexYear = dateFormat.indexOf('Y') / 2;
        int indexMonth = dateFormat.indexOf('M') / 2;
        int indexDays = dateFormat.indexOf('D') / 2;

        String[] dateArrayComponents = new String[3];

        // Strings of any other length are returned unchanged.
        if (date.length() == 6) {
            // is YYMMDD
            dateArrayComponents[indexYear] = date.substring(0, 2);
            dateArrayComponents[indexMonth] = date.substring(2, 4);
            dateArrayComponents[indexDays] = date.substring(4, 6);

            return TextUtils.join(dateSeparator, dateArrayComponents);
        } else if (date.length() == 8) {
            // is YYYYMMDD
            dateArrayComponents[indexYear] = date.substring(0, 4);
            dateArrayComponents[indexMonth] = date.substring(4, 6);
            dateArrayComponents[indexDays] = date.substring(6, 8);

            return TextUtils.join(dateSeparator, dateArrayComponents);
        }

        return date;
    }

    /**
     * Format date string from configuration format to YYMMDD format.
     *
     * @param dateFormat DateFormat in configuration format.
     * @param dateString Date string in configuration format.
     * @return Date string in YYMMDD format.
     */
    public static String formatDateToYYMMDD(DateFormat dateFormat, String dateString) {
        // Assumes the format name has two-character components at the same positions as the date
        // string, such as DDMMYY.
        String format = dateFormat.name();
        int indexYear = format.indexOf('Y');
        int indexMonth = format.indexOf('M');
        int indexDays = format.indexOf('D');

        // Only the first two year characters are taken, so a four-digit year would give the
        // century instead.
        return dateString.substring(indexYear, indexYear + 2) +
                dateString.substring(indexMonth, indexMonth + 2) +
                dateString.substring(indexDays, indexDays + 2);
    }

    /**
     * Convert date string to {@link Date} object.
     *
     * @param date Date string in DD.MM.YYYY format.
     * @return Date object if date string is in expected format; null otherwise.
     */
    public static Date formatStringToDate(String date){
        // The length check quickly rejects strings that cannot be dd.MM.yyyy; parse failures fall
        // through to the log and null.
        if (date != null && date.length() == 10) {
            try {
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(date);
            } catch (ParseException ignored) { }
        }

        LogUtils.e(TAG, "formatStringToDate: Unknown date format \"" + date + "\"!");
        return null;
    }
}
