package nl.galtatia.mrtd.model;

/**
 * Indicates preference for using extended length APDUs.
 */
public enum ExtendedLengthAPDUPreference {
    /**
     * AUTO and DISABLED are the only two choices.
     */
    AUTO, DISABLED
}
