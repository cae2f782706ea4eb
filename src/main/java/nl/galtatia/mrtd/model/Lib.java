/*
 * Holds version strings, a mobile country code, MRTD and OCR configuration and MRTD preferences as
 * one Timestamped value. The no-argument constructor fills the three configuration fields with new
 * default objects, while the four strings start null; setters may later replace any field, null
 * included. Equality and hashing start from the Timestamped result and then fold in all seven
 * fields, with null matching only null.
 */
package nl.galtatia.mrtd.model;

/**
 * Timestamped holder for library versions, MRTD and OCR configuration as well as
 * preference settings.
 *
 * @see Timestamped
 * @see MRTDConfiguration
 * @see MRTDConfigurationPreferences
 * @see OCRConfiguration
 */
public class Lib extends Timestamped<Lib> {

	private static final long serialVersionUID = 1L;

	private String NFCVersion;
	private String OCRVersion;
	private String coreVersion;
	private String mobileCountryCode;
	private MRTDConfiguration mrtdConfiguration;
	private OCRConfiguration ocrConfiguration;

	private MRTDConfigurationPreferences mrtdConfigurationPreferences;

	/**
	 * Lib.class is handed to Timestamped, and the configuration fields are created here so that a
	 * freshly built Lib returns non-null configuration objects until a setter replaces them.
	 */
	public Lib() {
		super(Lib.class);
		mrtdConfiguration = new MRTDConfiguration();
		ocrConfiguration = new OCRConfiguration();
		mrtdConfigurationPreferences = new MRTDConfigurationPreferences();
	}

	/**
	 * this() runs first so the default configurations exist before the inherited setter stores the
	 * given timestamp.
	 */
	public Lib(long timestamp) {
		this();
		setTimestamp(timestamp);
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public String getMobileCountryCode() {
		return mobileCountryCode;
	}

	public MRTDConfiguration getMRTDConfiguration() {
		return mrtdConfiguration;
	}

	/**
	 * Stores the reference as given, so the caller shares the object and later changes to it show
	 * through the getter; null is kept and handled by equals and hashCode.
	 */
	public void setMRTDConfigurationPreferences(
			MRTDConfigurationPreferences preferences) {
		mrtdConfigurationPreferences = preferences;
	}

	public String getNFCVersion() {
		return NFCVersion;
	}

	public OCRConfiguration getOCRConfiguration() {
		return ocrConfiguration;
	}

	public String getOCRVersion() {
		return OCRVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public void setMobileCountryCode(String mobileCountryCode) {
		this.mobileCountryCode = mobileCountryCode;
	}

	public void setMRTDConfiguration(MRTDConfiguration mrtdConfiguration) {
		this.mrtdConfiguration = mrtdConfiguration;
	}

	public void setNFCVersion(String nFCVersion) {
		NFCVersion = nFCVersion;
	}

	public void setOCRConfiguration(OCRConfiguration configuration) {
		this.ocrConfiguration = configuration;
	}

	public MRTDConfigurationPreferences getMRTDConfigurationPreferences() {
		return mrtdConfigurationPreferences;
	}

	public void setOCRVersion(String oCRVersion) {
		OCRVersion = oCRVersion;
	}

	/**
	 * Uses the 31-multiplier scheme seeded with super.hashCode(), adding each field in a fixed
	 * order with null counting as 0; this matches equals, which treats two null fields as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((NFCVersion == null) ? 0 : NFCVersion.hashCode());
		result = prime * result + ((OCRVersion == null) ? 0 : OCRVersion.hashCode());
		result = prime * result + ((coreVersion == null) ? 0 : coreVersion.hashCode());
		result = prime * result + ((mobileCountryCode == null)
				? 0
				: mobileCountryCode.hashCode());
		result = prime * result + ((mrtdConfiguration == null)
				? 0
				: mrtdConfiguration.hashCode());
		result = prime * result + ((mrtdConfigurationPreferences == null)
				? 0
				: mrtdConfigurationPreferences.hashCode());
		result = prime * result + ((ocrConfiguration == null)
				? 0
				: ocrConfiguration.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The superclass check runs before getClass() is called on obj, so a null obj is seen only
		// by super.equals.
		if (!super.equals(obj)) {
			return false;
		}
		// An exact class match is required, so an instance of a Lib subclass never equals a plain
		// Lib even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Lib other = (Lib) obj;
		// Each field below follows the same pattern: both null counts as equal, one null counts as
		// unequal, otherwise the field's own equals decides.
		if (NFCVersion == null) {
			if (other.NFCVersion != null) {
				return false;
			}
		} else if (!NFCVersion.equals(other.NFCVersion)) {
			return false;
		}
		if (OCRVersion == null) {
			if (other.OCRVersion != null) {
				return false;
			}
		} else if (!OCRVersion.equals(other.OCRVersion)) {
			return false;
		}
		if (coreVersion == null) {
			if (other.coreVersion != null) {
				return false;
			}
		} else if (!coreVersion.equals(other.coreVersion)) {
			return false;
		}
		if (mobileCountryCode == null) {
			if (other.mobileCountryCode != null) {
				return false;
			}
		} else if (!mobileCountryCode.equals(other.mobileCountryCode)) {
			return false;
		}
		if (mrtdConfiguration == null) {
			if (other.mrtdConfiguration != null) {
				return false;
			}
		} else if (!mrtdConfiguration.equals(other.mrtdConfiguration)) {
			return false;
		}
		if (mrtdConfigurationPreferences == null) {
			if (other.mrtdConfigurationPreferences != null) {
				return false;
			}
		} else if (!mrtdConfigurationPreferences
				.equals(other.mrtdConfigurationPreferences)) {
			return false;
		}
		if (ocrConfiguration == null) {
			if (other.ocrConfiguration != null) {
				return false;
			}
		} else if (!ocrConfiguration.equals(other.ocrConfiguration)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Lib [NFCVersion=" + NFCVersion
				+ ", OCRVersion=" + OCRVersion
				+ ", coreVersion=" + coreVersion
				+ ", mobileCountryCode=" + mobileCountryCode
				+ ", mrtdConfiguration=" + mrtdConfiguration
				+ ", mrtdConfigurationPreferences=" + mrtdConfigurationPreferences
				+ ", ocrConfiguration=" + ocrConfiguration + "]";
	}
}
