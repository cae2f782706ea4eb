/*
 * Static helpers that read typed values out of org.json objects and write optional values into
 * them. The readers turn an array of names into a set of DGsEnum values and a timestamp string
 * into a Date, skipping or rejecting input they cannot map. Most put methods follow one pattern: a
 * null target returns null, an empty label throws IllegalArgumentException, and a null value
 * leaves the target untouched, so calls can be chained on the returned object. The isEmpty checks
 * decide when the IfNotEmpty variants skip a write.
 */
package nl.galtatia.iddoc.connector.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DGsEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonHelper {

    private final static Logger log = Logger.getLogger("nl.galtatia");

    /**
     * Parse the DG filter from such a JSON:
     * {
     *   "icao_dgs_filter":[
     *     "DG1",
     *     "DG2",
     *     "DG3"
     *   ]
     * }
     */
    public static Set<DGsEnum> parseDgFilter(JSONObject json, String label) throws JSONException {
        // getJSONArray throws JSONException when the label is missing or not an array, so an
        // absent filter fails the parse instead of giving an empty set.
        JSONArray json_filter = json.getJSONArray(label);
        Set<DGsEnum> filter = new HashSet<>();
        for (int j = 0; j < json_filter.length(); j++) {
            String dg = json_filter.getString(j);
            if (dg == null) {
                log.fine("Ignoring DG filter entry: null");
                continue;
            }

            // Upper-casing lets lowercase names match, e.g. "dg2" becomes "DG2"; because entries
            // go into a set, duplicates collapse to one.
            dg = dg.toUpperCase();

            if (!dg.startsWith("DG")) {
                log.fine("Ignoring DG filter entry: " + dg);
                continue;
            }
            // A name that starts with DG but has no enum constant, such as "DGX", makes valueOf
            // throw and is logged and skipped; an empty input array gives an empty set, never
            // null.
            try {
                DGsEnum p = DGsEnum.valueOf(dg);
                filter.add(p);
            } catch (IllegalArgumentException e) {
                log.log(Level.FINE, "Ignoring DG entry: " + dg, e);
            }
        }

        return filter;
    }

    /**
     *
     * @param json The source JSON
     * @param label The label to extract the date from
     */
    static Date parseDate(JSONObject json, String label) throws JSONException {
        // isNull is true both for an absent label and for an explicit JSON null, and either gives
        // a null Date.
        if (json.isNull(label)) return null;

        String dateString = json.optString(label);
        if (dateString == null) return null;

        // The pattern letter Z expects a numeric offset such as +0000, so a trailing UTC
        // designator Z is rewritten to that form before parsing.
        dateString = dateString.replace("Z", "+0000");

        // Insert zero milliseconds when the timestamp has none
        if (!dateString.contains(".")) {
            try {
                // Takes the first 19 characters as the yyyy-MM-dd'T'HH:mm:ss part, so ".000" lands
                // between the seconds and the offset; a shorter string throws
                // IndexOutOfBoundsException, which is reported as JSONException.
                dateString = dateString.substring(0, 19) + ".000" + dateString.substring(19, dateString.length());
            } catch (IndexOutOfBoundsException e) {
                throw new JSONException("Unable to parse date " + dateString);
            }
        }

        try {
            // A new formatter per call means no SimpleDateFormat state is shared between threads;
            // parse failures become JSONException so callers handle a single exception type.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(dateString);
        } catch (ParseException ex) {
            throw new JSONException("Unable to parse date " + dateString);
        }
    }

    /**
     * Create a new JSONArray out of a collection of things, resulting in a JSON representation of a
     * one-dimensional array. This method will only iterate over the items in the collection, all
     * properties of the items will be ignored and not in the resulting JSON.
     *
     * @param collection Any type of collection
     * @param <T> Any type
     */
    static <T> JSONArray toJsonArray(Collection<T> collection) {
        // A null collection gives null rather than an empty array; null elements are dropped, so
        // three elements with one null give a two-element array.
        if (collection == null) return null;
        JSONArray array = new JSONArray();
        for (T t : collection) {
            if (t != null) array.put(t);
        }
        return array;
    }

    public static JSONObject putArrayIfNotEmpty(JSONObject json, String label, JSONArray value) throws JSONException {
        // A null or zero-length array leaves json unchanged, and in that case the label is not
        // checked at all.
        return isEmptyArray(value) ? json : putArray(json, label, value);
    }

    public static JSONObject putArray(JSONObject json, String label, JSONArray value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        if (value != null) json.put(label, value);

        return json;
    }

    public static JSONObject putObjectIfNotEmpty(JSONObject json, String label, JSONObject value) throws JSONException {
	// The label is checked before the emptiness test, so an empty label throws here even when
	// nothing would be written.
	if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
	return isEmptyObject(value) ? json : putObject(json, label, value);
    }

    public static JSONObject putObject(JSONObject json, String label, JSONObject value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        if (value != null) json.put(label, value);

        return json;
    }

    public static <T> JSONObject putToString(JSONObject json, String label, T value) throws JSONException {
        if (json == null) return null;
        // Unlike the other put methods, a null value returns null instead of the unchanged json,
        // and this happens before the label check; the value is stored as its toString() text.
        if (value == null) return null; // No value, no result
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");

        return json.put(label, value.toString());
    }

    public static JSONObject putLong(JSONObject json, String label, Long value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        if (value != null) json.put(label, value.longValue());

        return json;
    }

    public static JSONObject putInteger(JSONObject json, String label, Integer value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        // The Integer is widened and stored as a long.
        if (value != null) json.put(label, value.longValue());

        return json;
    }

    public static JSONObject putBoolean(JSONObject json, String label, Boolean value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        if (value != null) json.put(label, value.booleanValue());

        return json;
    }

    public static JSONObject putString(JSONObject json, String label, String value) throws JSONException {
        if (json == null) return null;
        if (label.isEmpty()) throw new IllegalArgumentException("Label is empty");
        if (value != null) json.put(label, value);

        return json;
    }

    public static boolean isEmptyArray(JSONArray jsonArray) {
        if (jsonArray == null) return true;
        return jsonArray.length() == 0;
    }

    public static boolean isEmptyObject(JSONObject jsonObject) {
        if (jsonObject == null) return true;
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            // Keys holding JSON null count as absent, so an object like {"a": null} is empty and
            // putObjectIfNotEmpty skips it.
            if (!jsonObject.isNull((String)keys.next())) return false;
        }
        return true;
    }

}
