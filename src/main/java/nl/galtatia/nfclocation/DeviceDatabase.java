package nl.galtatia.nfclocation;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;

import nl.galtatia.nfcjmrtd.utils.CryptoUtil;

/**
 * A database that stores device NFC chip locations.
 */
class DeviceDatabase {

    /**
     * Each line is "key,value". The key is Base64 of the first 15 MAC bytes of the normalized
     * query, and the value is the location index XOR the 16th byte.
     */
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfclocation");

    private Map<String, Integer> entries;
    private Mac mac;

    /**
     * Creates a new database and loads the given {@link InputStream} into it.
     *
     * @param deviceDB An {@link InputStream} containing a device database
     * @param passphrase The passphrase used for hashing the device database queries
     * @param counter The counter used for hashing the device database queries
     * @throws IllegalStateException If the MAC for the device database cannot be created
     */
    public DeviceDatabase(InputStream deviceDB, String passphrase, int counter) {
        try {
            entries = loadEntries(deviceDB);
            mac = CryptoUtil.createMac(passphrase, counter);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create device database because of crypto problem", e);
        }
    }

    /**
     * Gets the NFC chip location for a given device model and version.
     *
     * @param deviceModel The device model
     * @param deviceVersion The device version (nullable)
     * @return The {@link DeviceNFCLocation}, or {@code null} if the device could not be found
     */
    public DeviceNFCLocation lookup(String deviceModel, String deviceVersion) {
        // Without a model there is no query to hash, so the lookup ends here with null.
        if (deviceModel == null)
            return null;

        DeviceNFCLocation loc = null;
        // An exact model-and-version entry takes priority over the model-only entry.
        if (deviceVersion != null) {
            loc = lookupHashed(normalizeQuery(deviceModel, deviceVersion));
        }
        if (loc != null) {
            return loc;
        }

        loc = lookupHashed(normalizeQuery(deviceModel, null));
        if (loc != null) {
            return loc;
        }

        return null;
    }

    private DeviceNFCLocation lookupHashed(String query) {
        try {
            // doFinal resets the Mac, so it can be reused, but one Mac instance shared between
            // threads is not safe.
            byte[] enc = mac.doFinal(query.getBytes("UTF-8"));
            if (enc == null || enc.length < 16) {
                LOGGER.log(Level.WARNING, "Query string hashed length either null or the length is less than 16");
                return null;
            }
            // 15 bytes encode to exactly 20 Base64 characters with no padding. NO_WRAP keeps line
            // breaks out so the text matches the file keys.
            String indexCode = Base64.encodeToString(Arrays.copyOf(enc, 15), Base64.NO_WRAP);
            // enc[15] is a signed byte, so values above 127 become negative ints here.
            return lookupIndex(indexCode, (int)enc[15]);
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.WARNING, "UTF-8 not supported", e);
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Problem encrypting query", e);
        }
        return null;
    }

    private DeviceNFCLocation lookupIndex(String key, int indexHash) {
        try {
            Integer index = entries.get(key);
            if (index == null) {
                return null;
            }
            // The cast keeps only the low 8 bits of the XOR, so stored values undo the signed
            // mask. For example, a stored 0x0A with a mask of 0x03 gives index 9.
            return DeviceNFCLocation.locationAtIndex((byte)(index ^ indexHash));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Error with parsing string to number", e);
        }
        return null;
    }

    /**
     * The query is uppercased in the root locale, joined by one space.
     */
    private static String normalizeQuery(String deviceModel, String deviceVersion) {
        if (deviceModel == null) {
            return null;
        }
        if (deviceVersion == null) {
            return deviceModel.toUpperCase(Locale.ROOT);
        }
        return deviceModel.toUpperCase(Locale.ROOT) + " " + deviceVersion.toUpperCase(Locale.ROOT);
    }

    /**
     * Malformed lines are logged and skipped, and a later duplicate key overwrites an earlier one.
     * A read error keeps the entries loaded so far.
     */
    private static Map<String, Integer> loadEntries(InputStream inputStream) {
        // The reader uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        Map<String, Integer> entriesList = new HashMap<String, Integer>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] splitItem = line.split(",");
                try {
                    entriesList.put(splitItem[0], Integer.parseInt(splitItem[1]));
                } catch (IndexOutOfBoundsException e) {
                    LOGGER.log(Level.WARNING, "Error with index out of bounds", e);
                } catch (NumberFormatException e) {
                    LOGGER.log(Level.WARNING, "Error parsing integer", e);
                }
            }
        } catch(IOException e) {
            LOGGER.log(Level.WARNING, "Error reading file content", e);
        } finally {
            try {
                /* Close the reader */
                reader.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Error closing the file", e);
            }
        }

        return entriesList;
    }

}
