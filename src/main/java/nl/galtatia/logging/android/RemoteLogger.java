/*
 * Turns semantic log messages into JSON and hands the ones worth sending to a LogPoster. It also
 * fills app, device and network details into both the log message and an optional session.
 * getInstance keeps one shared instance, building it on first use and reapplying app, device and
 * network info on every call, while create discards the shared instance first. Each changed
 * message arrives through afterChange, which serializes qualifying messages on the calling thread
 * and enqueues them on a new thread. Byte arrays are written as Base64 strings by the registered
 * adapter.
 */
package nl.galtatia.logging.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.logging.SemanticLogger;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.ReadIDSession;

public class RemoteLogger extends SemanticLogger {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * Volatile so the instance set by create or getInstance is visible to other threads.
     */
    private static volatile RemoteLogger instance = null;

    public static RemoteLogger create(Context context) {
        return create(context, null);
    }

    public static RemoteLogger getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Called with each changed message; returns it unchanged so the caller keeps working with it,
     * and returns null for null.
     */
    @Override
    protected LogMessage afterChange(LogMessage logMessage) {
        /* We do I/O here meaning it can block. Since logItem may contain images,
         * we don't want to call this function synchronously. Therefore we fire up a thread to
         * handle this I/O operation.
         */
        if (logMessage == null) {
            return null;
        }
        // If chip, document, exception, mrzocr, nfc, or viz items are present,
        // then the logs are queued for posting.
        if (logMessage.getChip() != null
                || logMessage.getDocument() != null
                || (logMessage.getExceptionLogItems() != null && !logMessage.getExceptionLogItems().isEmpty())
                || logMessage.getMRZOCR() != null
                || logMessage.getNFC() != null
                || logMessage.getViz() != null) {
            // Messages without any of these items, or with only an empty exception list, are kept
            // but not sent.
            try {
                final LoggerConfiguration loggerConfiguration = LoggerConfiguration.getInstance();
                // Only do the logging when enabled and we have a non-null gson and poster
                if (loggerConfiguration.isEnabled() && gson != null && poster != null) {
                    // Serializing here captures the message as it is now, before later changes can
                    // alter it while the other thread runs.
                    final String identifier = logMessage.getIdentifier().toString();
                    final String log = gson.toJson(logMessage);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // enqueue writes to SharedPreferences, and this I/O runs off the
                            // caller's thread.
                            poster.enqueue(identifier, log);
                        }
                    }).start();
                }
            } catch (Exception ex) {
                // Silent exception is ok.
                logger.warning("RemoteLogger.afterChange: " + ex.getMessage());
            }
        }
        return logMessage;
    }

    private Gson gson;
    private LogPoster poster;

    /**
     * Reports a failure both to the local Java logger and through the semantic log; null is
     * ignored.
     */
    private void logThrowable(Throwable throwable) {
        if (throwable != null) {
            logger.warning("RemoteLogger.logThrowable: " + throwable.getMessage());
            log(Level.WARNING, throwable);
        }
    }

    private RemoteLogger(Context context, ReadIDSession readIDSession) {
        super(new LogMessage(), readIDSession);
        // Without a context, or with logging disabled, the instance still tracks messages but
        // never posts them.
        if (context == null || !LoggerConfiguration.getInstance().isEnabled()) {
            return;
        }

        try {
            gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayAdapter()).create();
            poster = new LogPoster(context.getApplicationContext());
        } catch (Exception ex) {
            // A failure here leaves gson or poster null, which afterChange treats as disabled.
            log(Level.SEVERE, ex);
        }
    }

    public static RemoteLogger create(Context context, ReadIDSession readIDSession) {
        // Clearing first forces getInstance to build a new instance, which rereads the enabled
        // flag and creates a new poster.
        instance = null;
        return getInstance(context, readIDSession);
    }

    public static RemoteLogger getInstance(Context context, ReadIDSession readIDSession) {
        if (instance == null) {
            instance = new RemoteLogger(context, readIDSession);
        } else {
            // An existing instance only switches to the new session; its gson and poster are kept.
            instance.setReadIDSession(readIDSession);
        }
        // The info is reapplied on every call, so a newly passed session gets filled in too.
        return instance.applyAppInfo(context, readIDSession)
                .applyDeviceInfo(readIDSession)
                .applyNetworkInfo(context, readIDSession);
    }

    private RemoteLogger applyNetworkInfo(Context context, ReadIDSession readIDSession) {
        // Without a context only device info can be gathered.
        if (context == null) {
            return this;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // ISO country code of the registered mobile network.
                String mobileCountryCode = telephonyManager.getNetworkCountryIso();
                // Reuses the message's existing Lib so that fields set earlier are kept.
                Lib lib = getLogMessage().getLib();
                if (lib == null) {
                    lib = new Lib();
                }
                lib.setMobileCountryCode(mobileCountryCode);
                log(lib);

                if (readIDSession != null) {
                    // The session uses its own model classes, so the same value is copied in
                    // separately and the object is created if missing.
                    nl.galtatia.mrtd.model.Lib l = readIDSession.getLib();
                    if (l == null) {
                        l = new nl.galtatia.mrtd.model.Lib();
                        readIDSession.setLib(l);
                    }
                    l.setMobileCountryCode(mobileCountryCode);
                }
            }
        } catch (Exception ex) {
            logThrowable(ex);
        }
        return this;
    }

    private RemoteLogger applyAppInfo(Context context, ReadIDSession readIDSession) {
        if (context == null) {
            return this;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (packageManager != null && packageName != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                // The cast assumes the label is a String; a ClassCastException is caught below.
                String applicationName = (String)packageManager.getApplicationLabel(applicationInfo);
                App app = getLogMessage().getApp();
                if (app == null) {
                    app = new App();
                }
                app.setPackageName(packageName);
                app.setAppVersion(packageInfo.versionName);
                app.setCustomerName(applicationName);
                log(app);

                if (readIDSession != null) {
                    nl.galtatia.mrtd.model.App a = readIDSession.getApp();
                    if (a == null) {
                        a = new nl.galtatia.mrtd.model.App();
                        readIDSession.setApp(a);
                    }
                    a.setPackageName(packageName);
                    a.setAppVersion(packageInfo.versionName);
                    a.setCustomerName(applicationName);
                }
            }
        } catch (Exception ex) {
            // A NameNotFoundException for the package lands here, and the chain still returns this
            // instance.
            logThrowable(ex);
        }
        return this;
    }

    private RemoteLogger applyDeviceInfo(ReadIDSession readIDSession) {
        try {
            DeviceInfo deviceInfo = getLogMessage().getDeviceInfo();
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo();
            }
            String brand = Build.BRAND;
            deviceInfo.setBrand(brand);
            String manufacturer = Build.MANUFACTURER;
            deviceInfo.setManufacturer(manufacturer);
            String model = Build.MODEL;
            deviceInfo.setModel(model);
            String osVersion = Build.VERSION.RELEASE;
            deviceInfo.setOSVersion(osVersion);
            // Always "android" here; the other values come from the Build constants.
            String platform = "android";
            deviceInfo.setPlatform(platform);
            log(deviceInfo);

            if (readIDSession != null) {
                nl.galtatia.mrtd.model.DeviceInfo d = readIDSession.getDeviceInfo();
                if (d == null) {
                    d = new nl.galtatia.mrtd.model.DeviceInfo();
                    readIDSession.setDeviceInfo(d);
                }
                d.setBrand(brand);
                d.setManufacturer(manufacturer);
                d.setModel(model);
                d.setOSVersion(osVersion);
                d.setPlatform(platform);
            }
        } catch (Exception ex) {
            logThrowable(ex);
        }
        return this;
    }

    /**
     * Makes Gson write every byte array as one Base64 string without line breaks and read such
     * strings back; for example, bytes 1, 2, 3 become AQID.
     */
    private static class ByteArrayAdapter
            implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            String str = jsonElement.getAsString();
            return Base64.decode(str, Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] bytes, Type type, JsonSerializationContext jsonSerializationContext) {
            String base64EncodedBytes = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return new JsonPrimitive(base64EncodedBytes);
        }
    }
}
