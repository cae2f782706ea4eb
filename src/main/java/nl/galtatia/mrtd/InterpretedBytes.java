package nl.galtatia.mrtd;

/**
 * Interpretations the raw bytes of a file read from the passport.
 */
public class InterpretedBytes<R> {
    private byte[] rawBytes;
    private R interpretedObject;

    /* default */ InterpretedBytes(byte[] rawBytes, R interpretedObject) {
        // The array is stored as given, not copied, so later changes by the caller show through
        // getRawBytes.
        this.rawBytes = rawBytes;
        this.interpretedObject = interpretedObject;
    }

    /**
     * Returns the raw bytes which were read from the passport.
     *
     * @return the raw bytes which were read from the passport
     */
    public byte[] getRawBytes() {
        // Returns the stored array itself; writing into it changes what every other holder of this
        // object sees.
        return rawBytes;
    }

    /**
     * Returns the interpreted object data, in the format of a datagroup.
     *
     * @return object
     */
    public R getInterpretedObject() {
        return interpretedObject;
    }
}
