/*
 * Holds the state of one document-reading flow in static fields shared by the whole process: the
 * configuration objects, the current task ID, per-read data (document info, NFC access key,
 * session, chip-read flag), the stored results and the recorded error codes. The configuration
 * should be set before the session, because setReadIDSession copies the configuration's opaque ID
 * into the session only when a configuration is already present. clearAllData resets only the
 * per-read data, leaving configuration and task ID alone. The class also writes and deletes log
 * files in a folder under the app's files directory.
 */
package com.pelmelin.core;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.results.BaseResult;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;

public final class ReadIDData {

    /**
     * Keys naming internal settings; each boolean key has a matching default in the boolean
     * constants below, and the two integer keys match the two int defaults.
     */
    public static final String INTERNAL_SETTING_BOOLEAN_AA_ENABLED = "boolean_setting_aa_enabled",
            INTERNAL_SETTING_BOOLEAN_COMMIT_SESSION_FOR_USER_SKIPPED_ENABLED = "boolean_setting_commit_session_for_user_skipped_enabled",
            INTERNAL_SETTING_BOOLEAN_EAC_CA_ENABLED = "boolean_setting_eac_ca_enabled",
            INTERNAL_SETTING_BOOLEAN_MANUAL_INPUT_FOR_PACE_CAN_ENABLED = "boolean_setting_manual_input_for_pace_can_enabled",
            INTERNAL_SETTING_BOOLEAN_SHARE_BUTTON_ENABLED = "boolean_setting_share_button_enabled",
            INTERNAL_SETTING_BOOLEAN_SHARE_PERSONAL_DATA_ENABLED = "boolean_setting_share_personal_data_enabled",
            INTERNAL_SETTING_INTEGER_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = "integer_setting_extended_length_max_buffer_block_size",
            INTERNAL_SETTING_INTEGER_MINIMUM_ISO_DEP_TIMEOUT = "integer_setting_minimum_iso_dep_timeout";

    public static final boolean INTERNAL_SETTING_DEFAULT_AA_ENABLED = true,
            INTERNAL_SETTING_DEFAULT_COMMIT_SESSION_FOR_USER_SKIPPED_ENABLED = true,
            INTERNAL_SETTING_DEFAULT_EAC_CA_ENABLED = true,
            INTERNAL_SETTING_DEFAULT_MANUAL_INPUT_FOR_PACE_CAN_ENABLED = false,
            INTERNAL_SETTING_DEFAULT_SHARE_BUTTON_ENABLED = false,
            INTERNAL_SETTING_DEFAULT_SHARE_PERSONAL_DATA_ENABLED = false;

    /**
     * Defaults for the two integer settings keys above.
     */
    public static final int INTERNAL_SETTING_DEFAULT_MINIMUM_ISO_DEP_TIMEOUT = 30000;
    public static final int INTERNAL_SETTING_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = 0;

    private static final String TAG = "ReadIDData";
    /**
     * FILE_PATH is the folder name under Context.getFilesDir() that both writeDebugFile and
     * deleteDebugFile work in.
     */
    public static final String FILE_PATH = "logs", DEBUG_FILE = "debuglog.txt", APDU_FILE = "apdulog.txt";

    /**
     * setResult keeps at most one entry per exact runtime class, so this list doubles as a map
     * from result class to its latest result.
     */
    private static final List<BaseResult> results = new ArrayList<>();
    /**
     * Maps each recorded code to its toString() text; setError, addError and clearAllData(true)
     * are the only writers here.
     */
    private static final Map<ErrorCode, String> errors = new HashMap<>();
    private static Configuration configuration;
    private static DocumentInfo documentInfo;
    private static InternalDocumentType internalDocumentType;
    private static MRZConfiguration mrzConfiguration;
    private static NFCAccessKey nfcAccessKey;
    private static NFCConfiguration nfcConfiguration;
    /**
     * Receives the configuration's opaque ID when set through setReadIDSession.
     */
    private static ReadIDSession readIDSession;
    private static ResourcesConfiguration resourcesConfiguration;
    private static String taskId;
    private static boolean chipRead;

    private ReadIDData() {
    }

    /**
     * Unlike setError, this adds to the codes already recorded without clearing any; adding the
     * same code twice leaves a single entry.
     */
    public static void addError(ErrorCode errorCode) {
        errors.put(errorCode, errorCode.toString());
    }

    /**
     * Resets only per-read data; configuration objects, internalDocumentType and taskId survive.
     * Errors are kept unless clearResult is true, so a caller can wipe a read yet still report why
     * it ended.
     */
    public static void clearAllData(boolean clearResult) {
        LogUtils.i(TAG, "Clear all data");

        documentInfo = null;
        nfcAccessKey = null;
        readIDSession = null;
        chipRead = false;

        results.clear();

        if (clearResult) {
            errors.clear();
        }
    }

    static void deleteDebugFile(Context context) {
        // listFiles() gives null when the folder is missing or unreadable, which the null check
        // turns into a no-op. Only direct children are deleted; the folder itself stays.
        File[] files = new File(context.getFilesDir(), FILE_PATH).listFiles();

        if (files != null) {
            for (File file : files) {
                try {
                    if (file.exists()) {
                        if (!file.delete()) {
                            LogUtils.e(TAG, "deleteDebugFile: Failed to delete " + file.getName());
                        } else {
                            LogUtils.i(TAG, "Deleted debug file");
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "deleteDebugFile: " + e.getMessage());
                }
            }
        }
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    /**
     * Returns the live map, not a copy, so changes by the caller alter the shared state;
     * BaseActivity.cancel relies on its size to decide whether to record CANCELED.
     */
    public static Map<ErrorCode, String> getErrors() {
        return errors;
    }

    public static InternalDocumentType getInternalDocumentType() {
        return internalDocumentType;
    }

    public static MRZConfiguration getMRZConfiguration() {
        return mrzConfiguration;
    }

    public static NFCAccessKey getNFCAccessKey() {
        return nfcAccessKey;
    }

    public static NFCConfiguration getNFCConfiguration() {
        return nfcConfiguration;
    }

    public static ReadIDSession getReadIDSession() {
        return readIDSession;
    }

    /**
     * Created on first call when none was set, so callers always get a non-null instance; a later
     * setResourcesConfiguration(null) brings the default back on the next call.
     */
    public static ResourcesConfiguration getResourcesConfiguration() {
        if (resourcesConfiguration == null) {
            resourcesConfiguration = new ResourcesConfiguration();
        }

        return resourcesConfiguration;
    }

    /**
     * Returns the first stored result that is an instance of resultClass, so subclasses match too;
     * with no match it returns null. Example: asking for BaseResult.class yields the earliest
     * stored result of any type.
     */
    @CheckResult
    public static <T extends BaseResult> T getResult(Class<T> resultClass) {
        for (BaseResult result : results) {
            if (resultClass.isInstance(result)) {
                return resultClass.cast(result);
            }
        }

        return null;
    }

    public static String getTaskId() {
        return taskId;
    }

    public static boolean isChipRead() {
        return chipRead;
    }

    public static void setChipRead(boolean chipRead) {
        ReadIDData.chipRead = chipRead;
    }

    public static void setConfiguration(Configuration configuration) {
        ReadIDData.configuration = configuration;
    }

    public static void setDocumentInfo(DocumentInfo documentInfo) {
        ReadIDData.documentInfo = documentInfo;
    }

    /**
     * Replaces the recorded errors with errorCode, but first keeps NOT_SUPPORTED_DOCUMENT, or else
     * UNKNOWN_DOCUMENT, when present. Example: with {UNKNOWN_DOCUMENT, CANCELED} recorded,
     * setError(SESSION_EXPIRED) leaves {UNKNOWN_DOCUMENT, SESSION_EXPIRED}; if both kept codes are
     * present, only NOT_SUPPORTED_DOCUMENT stays.
     */
    public static void setError(ErrorCode errorCode) {
        if (errors.containsKey(ErrorCode.NOT_SUPPORTED_DOCUMENT)) {
            errors.clear();
            errors.put(ErrorCode.NOT_SUPPORTED_DOCUMENT, ErrorCode.NOT_SUPPORTED_DOCUMENT.toString());
        } else if (errors.containsKey(ErrorCode.UNKNOWN_DOCUMENT)) {
            errors.clear();
            errors.put(ErrorCode.UNKNOWN_DOCUMENT, ErrorCode.UNKNOWN_DOCUMENT.toString());
        } else {
            errors.clear();
        }

        errors.put(errorCode, errorCode.toString());
    }

    public static void setInternalDocumentType(InternalDocumentType internalDocumentType) {
        ReadIDData.internalDocumentType = internalDocumentType;
    }

    public static void setMRZConfiguration(MRZConfiguration mrzConfiguration) {
        ReadIDData.mrzConfiguration = mrzConfiguration;
    }

    public static void setNFCAccessKey(NFCAccessKey nfcAccessKey) {
        ReadIDData.nfcAccessKey = nfcAccessKey;
    }

    public static void setNFCConfiguration(NFCConfiguration nfcConfiguration) {
        ReadIDData.nfcConfiguration = nfcConfiguration;
    }

    public static void setReadIDSession(ReadIDSession readIDSession) {
        ReadIDData.readIDSession = readIDSession;

        // The opaque ID is copied only at this moment, so a configuration set later does not reach
        // an existing session.
        if (readIDSession != null && configuration != null) {
            readIDSession.setOpaqueId(configuration.getOpaqueId());
        }
    }

    public static void setResourcesConfiguration(ResourcesConfiguration resourcesConfiguration) {
        ReadIDData.resourcesConfiguration = resourcesConfiguration;
    }

    /**
     * Replaces by exact class match (getClass() ==), whereas getResult matches by instanceof; the
     * replaced entry is removed and the new one appended at the end. Removing inside the loop is
     * followed at once by break, so iteration never continues over the changed list.
     */
    public static <T extends BaseResult> void setResult(T result) {
        for (BaseResult res : results) {
            if (res.getClass() == result.getClass()) {
                results.remove(res);
                break;
            }
        }

        results.add(result);
    }

    public static void setTaskId(String taskId) {
        ReadIDData.taskId = taskId;
    }

    /**
     * Writes message to fileName inside the logs folder, overwriting any earlier content, and
     * returns that file; returns null without writing when context is null.
     */
    public static File writeDebugFile(@Nullable Context context, String fileName, String message) throws IOException {
        if (context != null) {
            File file = new File(context.getFilesDir(), FILE_PATH);

            // A failed mkdirs is only logged; the FileWriter below then fails and throws
            // IOException to the caller.
            if (!file.exists() && !file.mkdirs()) {
                LogUtils.e(TAG, "writeDebugFile: Unable to make dir " + file.getAbsolutePath());
            }

            file = new File(file, fileName);

            // try-with-resources closes the writer even when write throws.
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(message);

                LogUtils.i(TAG, "Wrote debug file");
            }

            return file;
        }

        return null;
    }

}
