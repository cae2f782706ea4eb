package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The challenges of a getChallenges reply: a "value" array of objects with "sessionId",
 * "challenge" (base64) and "staleTime" and "expiryTime" in the server's clock, written as the
 * X-Galtatia-Date header is (UTC, "yyyy-MM-dd'T'HH:mm:ss").
 */
class ActiveAuthenticationChallenges {
    private static final Logger logger = Logger.getLogger("nl.galtatia.iddoc.connector.model");

    private final List<ActiveAuthenticationChallengeImpl> challenges;

    private ActiveAuthenticationChallenges(List<ActiveAuthenticationChallengeImpl> challenges) {
        this.challenges = challenges;
    }

    /**
     * Entries that cannot be read are left out.
     *
     * @param serverTimeOffset how far the local clock runs ahead of the server's
     * @return the challenges, or {@code null} if the reply has no "value" array
     */
    static ActiveAuthenticationChallenges fromJSON(JSONObject json, long serverTimeOffset) {
        // A null reply and a reply without a "value" array both give null, not an empty list.
        JSONArray array = json == null ? null : json.optJSONArray("value");
        if (array == null) {
            return null;
        }
        // A new format per call because SimpleDateFormat is not thread-safe. It is set to UTC so
        // the parsed milliseconds are in the header's clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<ActiveAuthenticationChallengeImpl> challenges = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                // Bad base64 makes Base64.decode throw IllegalArgumentException, which is caught
                // below like a missing field or an unreadable date.
                challenges.add(new ActiveAuthenticationChallengeImpl(item.getString("sessionId"),
                        Base64.decode(item.getString("challenge"), Base64.NO_WRAP),
                        format.parse(item.getString("staleTime")).getTime(),
                        format.parse(item.getString("expiryTime")).getTime(),
                        serverTimeOffset));
            } catch (JSONException | ParseException | IllegalArgumentException e) {
                // A bad entry is skipped, so the list may be shorter than the array, or empty.
                logger.log(Level.WARNING, "Skipping unreadable challenge", e);
            }
        }
        return new ActiveAuthenticationChallenges(challenges);
    }

    List<ActiveAuthenticationChallengeImpl> getChallenges() {
        return Collections.unmodifiableList(challenges);
    }
}
