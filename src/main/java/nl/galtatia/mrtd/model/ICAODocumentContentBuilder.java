/*
 * Fills an ICAODocumentContent step by step: each with method passes its value to one setter of
 * the wrapped instance and returns this builder, so calls chain. The same instance is handed to
 * DocumentContentBuilder, whose methods fill the shared fields, and build, inherited from it, ends
 * the chain. For the setters here, a later call for the same field replaces an earlier one, while
 * names added with withOtherName or withOtherNames accumulate.
 */
package nl.galtatia.mrtd.model;

import java.util.Collection;
import java.util.List;

public class ICAODocumentContentBuilder extends DocumentContentBuilder<ICAODocumentContentBuilder, ICAODocumentContent>
{
  /**
   * Kept alongside the superclass reference so ICAO-specific setters can be reached without a
   * cast; the builder writes into this object directly and does not take a copy.
   */
  private final ICAODocumentContent icaoDocumentContent;

  public ICAODocumentContentBuilder()
  {
    // Each no-argument builder starts from a new, empty content.
    this(new ICAODocumentContent());
  }
  
  public ICAODocumentContentBuilder(final ICAODocumentContent icaoDocumentContent)
  {
    super(icaoDocumentContent);
    // The superclass constructor receives the argument before this check runs; if it returns
    // normally on null, the argument is rejected here with IllegalArgumentException.
    if (icaoDocumentContent == null) throw new IllegalArgumentException("Null argoment not allowed");
    this.icaoDocumentContent = icaoDocumentContent;
  }

  public ICAODocumentContentBuilder withDateOfIssue(final String dateOfIssue)
  {
    // Date of issue has no field in ICAODocumentContent; the inherited setter is called on the
    // wrapped instance.
    icaoDocumentContent.setDateOfIssue(dateOfIssue);
    return this;
  }
  
  public ICAODocumentContentBuilder withUnicodeVersion(final String unicodeVersion) 
  {
    icaoDocumentContent.setUnicodeVersion(unicodeVersion);
    return this;
  }

  public ICAODocumentContentBuilder withGender(final ICAODocumentContent.Gender gender) 
  {
    icaoDocumentContent.setGender(gender);
    return this;
  }

  public ICAODocumentContentBuilder withNationality(final String nationality) 
  {
    icaoDocumentContent.setNationality(nationality);
    return this;
  }

  public ICAODocumentContentBuilder withInterpretedNationality(final String interpretedNationality) 
  {
    icaoDocumentContent.setInterpretedNationality(interpretedNationality);
    return this;
  }

  public ICAODocumentContentBuilder withDocumentCode(final String documentCode) 
  {
    icaoDocumentContent.setDocumentCode(documentCode);
    return this;
  }

  public ICAODocumentContentBuilder withMRZString(final String mrzString) 
  {
    icaoDocumentContent.setMRZString(mrzString);
    return this;
  }

  public ICAODocumentContentBuilder withMRZPrimaryIdentifier(final String mrzPrimaryIdentfier) 
  {
    icaoDocumentContent.setMRZPrimaryIdentifier(mrzPrimaryIdentfier);
    return this;
  }

  public ICAODocumentContentBuilder withMRZSecondaryIdentifier(final String mrzSecondaryIdentifier) 
  {
    icaoDocumentContent.setMRZSecondaryIdentifier(mrzSecondaryIdentifier);
    return this;
  }

  public ICAODocumentContentBuilder withCustodianInformation(final String custodianInformation) 
  {
    icaoDocumentContent.setCustodianInformation(custodianInformation);
    return this;
  }

  public ICAODocumentContentBuilder withOtherName(final String otherName) 
  {
    icaoDocumentContent.addOtherName(otherName);
    return this;
  }
  
  public ICAODocumentContentBuilder withOtherNames(final Collection<String> otherNames)
  {
    // A null collection throws NullPointerException from the loop; names are appended in iteration
    // order, after any added earlier.
    for(final String otherName : otherNames)
    {
      icaoDocumentContent.addOtherName(otherName);
    }
    return this;
  }

  public ICAODocumentContentBuilder withPermanentAddress(final List<String> permanentAddress) 
  {
    // The list is stored by reference, not copied, so later changes the caller makes to it show in
    // the built content; null is passed on as null.
    icaoDocumentContent.setPermanentAddress(permanentAddress);
    return this;
  }
  
  public ICAODocumentContentBuilder withPlaceOfBirth(final List<String> placeOfBirth) 
  {
    icaoDocumentContent.setPlaceOfBirth(placeOfBirth);
    return this;
  }

  public ICAODocumentContentBuilder withProfession(final String profession) 
  {
    icaoDocumentContent.setProfession(profession);
    return this;
  }

  public ICAODocumentContentBuilder withTelephone(final String telephone) 
  {
    icaoDocumentContent.setTelephone(telephone);
    return this;
  }

  public ICAODocumentContentBuilder withTitle(final String title) 
  {
    icaoDocumentContent.setTitle(title);
    return this;
  }
}
