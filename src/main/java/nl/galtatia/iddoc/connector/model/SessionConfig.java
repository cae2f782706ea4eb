/*
 * Holds session settings read from a server JSON: the session type, an optional data-group filter
 * and two commit flags. fromJson picks the format: a "config" object with an integer "version" of
 * at least 2 goes to fromVersionedJson, anything else falls back to a legacy "value" array of
 * key/value pairs. Fields start as STANDARD, no filter and both commits true, and each parser
 * overwrites only what its format supplies.
 */
package nl.galtatia.iddoc.connector.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DGsEnum;
import nl.galtatia.mrtd.model.SessionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionConfig implements Serializable {
    private static final Logger log = Logger.getLogger("nl.galtatia.iddoc.connector.model");

    private SessionType sessionType = SessionType.STANDARD;
    /**
     * Null means no filter was enabled; an enabled filter with an empty array gives an empty set
     * instead.
     */
    private Set<DGsEnum> dgsFilter = null;
    private boolean ocrCommit = true;
    private boolean vizCommit = true;

    public SessionConfig() {

    }

    /**
     * Read a session config from a JSON source.
     * @throws IllegalArgumentException When some mandatory data is missing or invalid this exception will be thrown
     */
    static SessionConfig fromJson(JSONObject json) throws JSONException, IllegalArgumentException {
        SessionConfig config = new SessionConfig();
        // A JSONException anywhere in this block, including one from inside fromVersionedJson such
        // as a missing icao_dgs_filter, falls back to the legacy format; IllegalArgumentException
        // is not caught and reaches the caller.
        try {
            JSONObject sessionJson = json.getJSONObject("config");
            int version = json.getInt("version");
            if (version >= 2) {
                return fromVersionedJson(sessionJson, version);
            } else {
                log.fine("Falling back to old style config");
            }
        } catch (JSONException e) {
            log.log(Level.FINE, "Falling back to old style config");
        }

        // Without a "value" array this throws JSONException. Only the two session-type keys are
        // read; if several entries match, the last wins, and an unknown name sets STANDARD.
        JSONArray array = json.getJSONArray("value");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String key = o.getString("key");
            switch (key) {
                case "application_session_type":
                case "application_session_kind":
                    try {
                        SessionType type = SessionType.valueOf(o.getString("value"));
                        config.sessionType = type;
                    } catch (IllegalArgumentException | NullPointerException e) {
                        config.sessionType = SessionType.STANDARD;
                    }
                    break;
            }
        }

        return config;
    }

    SessionType getSessionType() {
        return sessionType;
    }

    public boolean getOcrCommit() {
        return ocrCommit;
    }

    public boolean getVizCommit() {
        return vizCommit;
    }

    public Set<DGsEnum> getDgsFilter() {
        return dgsFilter == null ? null : Collections.unmodifiableSet(dgsFilter);
    }

    private static SessionConfig fromVersionedJson(JSONObject json, int version) throws JSONException, IllegalArgumentException {
        SessionConfig config = new SessionConfig();
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; both give STANDARD.
            SessionType type = SessionType.valueOf(DocumentFactory.readString(json, "application_session_type"));
            config.sessionType = type;
        } catch (IllegalArgumentException | NullPointerException e) {
            config.sessionType = SessionType.STANDARD;
        }

        if (json.optBoolean("dgs_filter_enabled")) {
            config.dgsFilter = JsonHelper.parseDgFilter(json, "icao_dgs_filter");
        }

        // From version 3 both commit flags are mandatory; version 2 keeps the defaults of true.
        if (version >= 3) {
            try {
                config.vizCommit = json.getJSONObject("viz").getBoolean("commit");
                config.ocrCommit = json.getJSONObject("ocr").getBoolean("commit");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Missing mandatory data in the config JSON for this version", e);
            }
        }

        return config;
    }
}
