/*
 * Holds descriptive properties of a device, along with its APDU length limits, on top of the
 * behaviour of Timestamped. All properties are nullable wrapper or String fields set through plain
 * setters, so null stands for a value that was never set. equals and hashCode first defer to the
 * superclass and then use the same seven fields, which keeps the two consistent. toString shows
 * only those seven fields.
 */
package nl.galtatia.mrtd.model;

/**
 * Contains information about the device being used.
 */
public class DeviceInfo extends Timestamped<DeviceInfo> {

  private static final long serialVersionUID = 1L;

  private String brand;
  private Boolean extendedLengthApduSupported;
  private String manufacturer;
  private String OSVersion;
  private Integer maxTransceiveLength;
  private String model;
  private String platform;

  public DeviceInfo() {
    // Every instance, including one built with a timestamp, goes through this constructor, so the
    // superclass always receives DeviceInfo.class.
    super(DeviceInfo.class);
  }

  public DeviceInfo(long timestamp) {
    // this() has to be the first statement, so the timestamp is set only after the superclass has
    // been initialized.
    this();
    setTimestamp(timestamp);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Superclass state is compared first, so two devices with equal fields but unequal superclass
    // state are not equal.
    if (!super.equals(obj)) {
      return false;
    }
    // Comparing the exact class rather than using instanceof means an instance of a subclass never
    // equals a plain DeviceInfo.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DeviceInfo other = (DeviceInfo) obj;
    // Every field follows the same pattern: both null counts as equal, only one null counts as
    // unequal, and otherwise the field's equals decides.
    if (OSVersion == null) {
      if (other.OSVersion != null) {
        return false;
      }
    } else if (!OSVersion.equals(other.OSVersion)) {
      return false;
    }
    if (brand == null) {
      if (other.brand != null) {
        return false;
      }
    } else if (!brand.equals(other.brand)) {
      return false;
    }
    if (extendedLengthApduSupported == null) {
      if (other.extendedLengthApduSupported != null) {
        return false;
      }
    } else if (!extendedLengthApduSupported.equals(other.extendedLengthApduSupported)) {
      return false;
    }
    if (manufacturer == null) {
      if (other.manufacturer != null) {
        return false;
      }
    } else if (!manufacturer.equals(other.manufacturer)) {
      return false;
    }
    if (maxTransceiveLength == null) {
      if (other.maxTransceiveLength != null) {
        return false;
      }
    } else if (!maxTransceiveLength.equals(other.maxTransceiveLength)) {
      return false;
    }
    if (model == null) {
      if (other.model != null) {
        return false;
      }
    } else if (!model.equals(other.model)) {
      return false;
    }
    if (platform == null) {
      if (other.platform != null) {
        return false;
      }
    } else if (!platform.equals(other.platform)) {
      return false;
    }
    return true;
  }

  public String getBrand() {
    return brand;
  }

  public Boolean getExtendedLengthApduSupported() {
    return extendedLengthApduSupported;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public Integer getMaxTransceiveLength() {
    return maxTransceiveLength;
  }

  public String getModel() {
    return model;
  }

  public String getOSVersion() {
    return OSVersion;
  }

  public String getPlatform() {
    return platform;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starting from super.hashCode() and mixing in the same seven fields that equals compares
    // keeps equal objects hashing alike. Each null field contributes 0 after the running result is
    // multiplied by 31.
    int result = super.hashCode();
    result = prime * result + ((OSVersion == null) ? 0 : OSVersion.hashCode());
    result = prime * result + ((brand == null) ? 0 : brand.hashCode());
    result = prime * result + ((extendedLengthApduSupported == null) ? 0 : extendedLengthApduSupported.hashCode());
    result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
    result = prime * result + ((maxTransceiveLength == null) ? 0 : maxTransceiveLength.hashCode());
    result = prime * result + ((model == null) ? 0 : model.hashCode());
    result = prime * result + ((platform == null) ? 0 : platform.hashCode());
    return result;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public void setExtendedLengthApduSupported(Boolean extendedLengthApduSupported) {
    this.extendedLengthApduSupported = extendedLengthApduSupported;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public void setMaxTransceiveLength(Integer maxTransceiveLength) {
    this.maxTransceiveLength = maxTransceiveLength;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setOSVersion(String oSVersion) {
    // The parameter name differs from the field only in the case of its first letter, so the
    // assignment needs no this qualifier.
    OSVersion = oSVersion;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  @Override
  public String toString() {
    // Superclass state is not included in this text, so two unequal objects can print the same.
    return "DeviceInfo [brand=" + brand + ", extendedLengthApduSupported=" + extendedLengthApduSupported
        + ", manufacturer=" + manufacturer + ", maxTransceiveLength=" + maxTransceiveLength + ", model=" + model
        + ", OSVersion=" + OSVersion + ", platform=" + platform + "]";
  }

}
