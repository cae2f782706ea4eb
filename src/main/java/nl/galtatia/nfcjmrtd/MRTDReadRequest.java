/*
 * Holds what MRTDReadRequestBuilder.build produces: the access key, the prepared
 * MRTDConfiguration, the access-control option, the extended-length preference and the
 * ReadIDSession. Fields are set only in the constructor and have no setters, so a request does not
 * change after it is built. The key and configuration getters are public; the other three are
 * package-private.
 */
package nl.galtatia.nfcjmrtd;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption;
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.ExtendedLengthAPDUPreference;

import org.jmrtd.AccessKeySpec;

/**
 * Collected data about a document and the way to read that document.
 */
public class MRTDReadRequest {

	private AccessKeySpec accessKeySpec;
	private MRTDConfiguration configuration;
	private AccessControlOption accessControlOption;
	private ExtendedLengthAPDUPreference extendedLengthAPDUPreference;
	/**
	 * The same session object given to build, whose stored access key build has already updated
	 * when an override key was passed.
	 */
	private ReadIDSession session;

	public MRTDReadRequest(AccessKeySpec accessKeySpec,
                    MRTDConfiguration configuration,
                    AccessControlOption accessControlOption,
                    ExtendedLengthAPDUPreference extendedLengthAPDUPreference,
                    ReadIDSession session) {

		this.accessKeySpec = accessKeySpec;
		this.configuration = configuration;
		this.accessControlOption = accessControlOption;
		this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
		this.session = session;
	}

	public AccessKeySpec getAccessKeySpec() {
		return this.accessKeySpec;
	}

	public MRTDConfiguration getMRTDConfiguration() {
		return this.configuration;
	}

	AccessControlOption getAccessControlOption() {
		return this.accessControlOption;
	}

	ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference() {
		return this.extendedLengthAPDUPreference;
	}

	ReadIDSession getSession() {
		return session;
	}

}
