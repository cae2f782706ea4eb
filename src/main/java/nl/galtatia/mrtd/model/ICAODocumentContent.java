/*
 * Holds the data of an ICAO machine readable travel document on top of the fields of
 * DocumentContent: the MRZ text and identifiers, nationality, gender, custodian and personal
 * details. The constructor fixes the type to ICAO_MRTD. Public getters read the values, and the
 * package-private setters are called by ICAODocumentContentBuilder in the same package. equals and
 * hashCode extend the superclass versions with every field declared here. copy rebuilds an equal
 * instance by feeding each getter's value into a fresh builder.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

public class ICAODocumentContent extends DocumentContent 
{
  private static final long serialVersionUID = -5613696471240783363L;

  public enum Gender 
  {   
    MALE, FEMALE, UNKNOWN, UNSPECIFIED
  }
  
  private String unicodeVersion;
  private Gender gender;
  private String nationality;
  private String interpretedNationality;
  private String documentCode;
  private String mrzString;
  private String mrzPrimaryIdentifier;
  private String mrzSecondaryIdentifier;
  private String custodian;
  /**
   * The three list fields start out empty, not null. otherNames only grows through addOtherName,
   * while the address and place-of-birth lists can be replaced, even by null, through their
   * setters.
   */
  private List<String> otherNames = new ArrayList<>();
  private List<String> permanentAddress = new ArrayList<>();
  private List<String> placeOfBirth = new ArrayList<>();
  private String profession;
  private String telephone;
  private String title;

  
  /**
   * Passes ICAO_MRTD to DocumentContent, so every instance of this class reports that type; no
   * field is set here, so all strings and gender start as null.
   */
  public ICAODocumentContent() 
  {
    super(DocumentType.ICAO_MRTD);
  }

  public String getUnicodeVersion() 
  {
    return unicodeVersion;
  }
 
  public Gender getGender() 
  {
    return gender;
  }

  public String getNationality() 
  {
    return nationality;
  }

  public String getInterpretedNationality() 
  {
    return interpretedNationality;
  }

  public String getDocumentCode() 
  {
    return documentCode;
  }
  
  public String getMRZString()
  {
    return mrzString;
  }

  public String getMRZPrimaryIdentifier()
  {
    return mrzPrimaryIdentifier;
  }

  public String getMRZSecondaryIdentifier() 
  {
    return mrzSecondaryIdentifier;
  }

  public String getCustodian() 
  {
    return custodian;
  }

  /**
   * The live list is returned, so a caller that adds or removes names changes this object and with
   * it equals and hashCode.
   */
  public List<String> getOtherNames() 
  {
    return otherNames;
  }

  public List<String> getPermanentAddress() 
  {
    return permanentAddress;
  }

  public List<String> getPlaceOfBirth() 
  {
    return placeOfBirth;
  }

  public String getProfession() 
  {
    return profession;
  }

  public String getTelephone() 
  {
    return telephone;
  }

  public String getTitle() 
  {
    return title;
  }

  @Override
  public int hashCode() 
  {
    // Starts from the superclass hash and folds in all fifteen fields declared here with factor
    // 31, null as 0, matching the fields compared in equals so equal objects hash alike. Lists
    // hash by their elements in order. Gender is an enum and uses identity hashing, so the value
    // can differ between JVM runs and should not be stored.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mrzString == null) ? 0 : mrzString.hashCode());
    result = prime * result + ((mrzPrimaryIdentifier == null) ? 0 : mrzPrimaryIdentifier.hashCode());
    result = prime * result + ((mrzSecondaryIdentifier == null) ? 0 : mrzSecondaryIdentifier.hashCode());
    result = prime * result + ((custodian == null) ? 0 : custodian.hashCode());
    result = prime * result + ((documentCode == null) ? 0 : documentCode.hashCode());
    result = prime * result + ((gender == null) ? 0 : gender.hashCode());
    result = prime * result + ((interpretedNationality == null) ? 0 : interpretedNationality.hashCode());
    result = prime * result + ((nationality == null) ? 0 : nationality.hashCode());
    result = prime * result + ((otherNames == null) ? 0 : otherNames.hashCode());
    result = prime * result + ((permanentAddress == null) ? 0 : permanentAddress.hashCode());
    result = prime * result + ((placeOfBirth == null) ? 0 : placeOfBirth.hashCode());
    result = prime * result + ((profession == null) ? 0 : profession.hashCode());
    result = prime * result + ((telephone == null) ? 0 : telephone.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((unicodeVersion == null) ? 0 : unicodeVersion.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) 
  {
    if (this == obj)
      return true;
    // super.equals runs first, so the fields of DocumentContent are compared before any of these;
    // the getClass check then keeps a subclass instance from equalling a plain ICAODocumentContent
    // and makes the cast below valid.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    ICAODocumentContent other = (ICAODocumentContent) obj;
    if (mrzString == null) {
      if (other.mrzString != null)
        return false;
    } else if (!mrzString.equals(other.mrzString))
      return false;
    if (mrzPrimaryIdentifier == null) {
      if (other.mrzPrimaryIdentifier != null)
        return false;
    } else if (!mrzPrimaryIdentifier.equals(other.mrzPrimaryIdentifier))
      return false;
    if (mrzSecondaryIdentifier == null) {
      if (other.mrzSecondaryIdentifier != null)
        return false;
    } else if (!mrzSecondaryIdentifier.equals(other.mrzSecondaryIdentifier))
      return false;
    if (custodian == null) {
      if (other.custodian != null)
        return false;
    } else if (!custodian.equals(other.custodian))
      return false;
    if (documentCode == null) {
      if (other.documentCode != null)
        return false;
    } else if (!documentCode.equals(other.documentCode))
      return false;
    // Enum values are singletons, so reference comparison is enough here.
    if (gender != other.gender)
      return false;
    if (interpretedNationality == null) {
      if (other.interpretedNationality != null)
        return false;
    } else if (!interpretedNationality.equals(other.interpretedNationality))
      return false;
    if (nationality == null) {
      if (other.nationality != null)
        return false;
    } else if (!nationality.equals(other.nationality))
      return false;
    // List.equals compares by size and element order, so the same names in a different order make
    // two instances unequal.
    if (otherNames == null) {
      if (other.otherNames != null)
        return false;
    } else if (!otherNames.equals(other.otherNames))
      return false;
    if (permanentAddress == null) {
      if (other.permanentAddress != null)
        return false;
    } else if (!permanentAddress.equals(other.permanentAddress))
      return false;
    if (placeOfBirth == null) {
      if (other.placeOfBirth != null)
        return false;
    } else if (!placeOfBirth.equals(other.placeOfBirth))
      return false;
    if (profession == null) {
      if (other.profession != null)
        return false;
    } else if (!profession.equals(other.profession))
      return false;
    if (telephone == null) {
      if (other.telephone != null)
        return false;
    } else if (!telephone.equals(other.telephone))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    if (unicodeVersion == null) {
      if (other.unicodeVersion != null)
        return false;
    } else if (!unicodeVersion.equals(other.unicodeVersion))
      return false;
    return true;
  }

  /**
   * Setters below are package-private; values come from ICAODocumentContentBuilder or other code
   * in this package.
   */
  void setUnicodeVersion(String unicodeVersion) 
  {
    this.unicodeVersion = unicodeVersion;
  }

  void setGender(Gender gender) 
  {
    this.gender = gender;
  }

  void setNationality(String nationality) 
  {
    this.nationality = nationality;
  }

  void setInterpretedNationality(String interpretedNationality) 
  {
    this.interpretedNationality = interpretedNationality;
  }

  void setDocumentCode(String documentCode) 
  {
    this.documentCode = documentCode;
  }

  /**
   * Stored as given, without any check on the length or content of the MRZ text.
   */
  void setMRZString(String mrzString) 
  {
    this.mrzString = mrzString;
  }

  void setMRZPrimaryIdentifier(String mrzPrimaryIdentfier) 
  {
    this.mrzPrimaryIdentifier = mrzPrimaryIdentfier;
  }

  void setMRZSecondaryIdentifier(String mrzSecondaryIdentifier) 
  {
    this.mrzSecondaryIdentifier = mrzSecondaryIdentifier;
  }

  /**
   * The builder exposes this as withCustodianInformation, and copy reads it back through
   * getCustodian.
   */
  void setCustodianInformation(String custodian) 
  {
    this.custodian = custodian;
  }

  void addOtherName(String otherName) 
  {
    // Appends without a check, so duplicates and null entries are kept in insertion order.
    this.otherNames .add(otherName);
  }

  void setPermanentAddress(List<String> permanentAddress) 
  {
    // Stores the caller's list itself, so later changes the caller makes to it show through this
    // object; null is accepted.
    this.permanentAddress = permanentAddress;
  }

  void setPlaceOfBirth(List<String> placeOfBirth) 
  {
    this.placeOfBirth = placeOfBirth;
  }

  void setProfession(String profession) 
  {
    this.profession = profession;
  }

  void setTelephone(String telephone) 
  {
    this.telephone = telephone;
  }

  void setTitle(String title) 
  {
    this.title = title;
  }
  
  @Override
  DocumentContent copy()
  {
    // Builds the copy through a fresh builder, so it gets a new ICAODocumentContent with the same
    // type and values and fills it through the builder's setters rather than through the fields.
    final ICAODocumentContentBuilder builder = new ICAODocumentContentBuilder();
    
    // Face and signature images are handed over one by one, and the builder receives the same
    // image objects held here.
    final List<FaceImage> faceImages = getFaceImages();
    if (faceImages != null)
    {
      for (final FaceImage faceImage : faceImages)
      {
        builder.withFaceImage(faceImage);
      }
    }
    
    final List<Image> signatureImages = getSignatureImages();
    if (signatureImages != null)
    {
      for (final Image signatureImage : signatureImages)
      {
        builder.withSignatureImage(signatureImage);
      }
    }
    
    // The local name shadows the field but reads the same list through the getter; each name is
    // re-added in order, so duplicates survive the copy.
    final List<String> otherNames = getOtherNames();
    if (otherNames != null)
    {
      for (final String otherName : otherNames)
      {
        builder.withOtherName(otherName);
      }
    }
    
    // Data group numbers and permanent address are copied into new lists. The data group numbers call
    // throws if its source list is null, while a null permanent address is passed on as null. Place
    // of birth is passed as the same list, so the copy shares it.
    return builder.withCustodianInformation(getCustodian()).withDataGroupNumbers(new ArrayList<>(getDataGroupNumbers()))
        .withDateOfBirth(getDateOfBirth()).withDateOfExpiry(getDateOfExpiry()).withDateOfIssue(getDateOfIssue())
        .withDocumentCode(getDocumentCode()).withDocumentNumber(getDocumentNumber()).withFullDateOfBirth(getFullDateOfBirth())
        .withGender(getGender()).withInterpretedDateOfBirth(getInterpretedDateOfBirth())
        .withInterpretedDateOfExpiry(getInterpretedDateOfExpiry()).withInterpretedIssuingCountry(getInterpretedIssuingCountry())
        .withInterpretedNationality(getInterpretedNationality()).withIssuingAuthority(getIssuingAuthority())
        .withIssuingCountry(getIssuingCountry()).withLDSVersion(getLDSVersion()).withMRZPrimaryIdentifier(getMRZPrimaryIdentifier())
        .withMRZSecondaryIdentifier(getMRZSecondaryIdentifier()).withMRZString(getMRZString()).withNameOfHolder(getNameOfHolder())
        .withNationality(getNationality()).withPermanentAddress(getPermanentAddress() == null ? null : new ArrayList<>(getPermanentAddress())).withPersonalNumber(getPersonalNumber())
        .withPlaceOfBirth(getPlaceOfBirth()).withPrimaryIdentifier(getPrimaryIdentifier()).withProfession(getProfession())
        .withSecondaryIdentifier(getSecondaryIdentifier()).withTelephone(getTelephone()).withTitle(getTitle())
        .withUnicodeVersion(getUnicodeVersion()).build(); 
  }
}
