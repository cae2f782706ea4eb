package com.wellenix.ides.profile;

import java.io.File;
import java.util.HashMap;

/**
 * An IDES profile as its descriptor (res/descriptor.json) describes it: a RUID, a version and the
 * settings handed to the engine. The tag and path say where it is installed and are not read from
 * the descriptor.
 */
public class Profile {
    private String ruid;
    private String version;
    private HashMap<String, String> settings;
    /**
     * Transient, so serializers that honour the modifier skip tag and path.
     */
    private transient String tag;
    private transient File path;

    public String getRuid() {
        return ruid;
    }

    public String getVersion() {
        return version;
    }

    public HashMap<String, String> getSettings() {
        // A missing settings object gives a new empty map on each call, so changes made to it are
        // not kept.
        return settings == null ? new HashMap<>() : settings;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
    }
}
