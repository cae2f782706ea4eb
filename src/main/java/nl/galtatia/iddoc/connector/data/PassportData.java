/*
 * Carries identity fields from a travel document as strings, plus a VerificationStatus, and moves
 * them between Android components as a Parcelable. writeToParcel and the readFromParcel in CREATOR
 * must handle the fields in exactly the same sequence, because a Parcel stores values by position
 * and keeps no field names. The getters and setters only read and assign, with no validation, so
 * any field may be null.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PassportData implements Parcelable
{
    private String nameOfHolder;
    private String dateOfBirth;
    private String dateOfExpiry;
    private String issuingCountry;
    private String nationality;
    private String documentNumber;
    private String documentCode;
    private String personalNumber;
    private String gender;
    private String primaryIdentifier;
    private String secondaryIdentifier;
    private VerificationStatus verificationStatus;

    /**
     * Rebuilds instances for Android; createFromParcel and newArray hand off to the two helper
     * methods below.
     */
    public static final Parcelable.Creator<PassportData> CREATOR = new Parcelable.Creator<PassportData>()
    {
        public PassportData createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        public PassportData[] newArray(int size)
        {
            return newPassportDataArray(size);
        }

        // Reads in the order writeToParcel wrote: name, primary and secondary identifier, birth
        // and expiry dates, issuing country, nationality, document number and code, personal
        // number, gender, then status. This differs from the order the fields are declared in. A
        // new field must therefore go at the same position in both methods. Reading one string out
        // of step shifts every later value into the wrong field.
        public PassportData readFromParcel(Parcel in)
        {
            PassportData parcelData = new PassportData();

            parcelData.nameOfHolder = in.readString();
            parcelData.primaryIdentifier = in.readString();
            parcelData.secondaryIdentifier = in.readString();
            parcelData.dateOfBirth = in.readString();
            parcelData.dateOfExpiry = in.readString();
            parcelData.issuingCountry = in.readString();
            parcelData.nationality = in.readString();
            parcelData.documentNumber = in.readString();
            parcelData.documentCode = in.readString();
            parcelData.personalNumber = in.readString();
            parcelData.gender = in.readString();
            // Uses this Creator's class loader so readParcelable can find the application's
            // VerificationStatus class; a written null comes back as null.
            parcelData.verificationStatus = in.readParcelable(getClass().getClassLoader());

            return parcelData;
        }

        // Returns an array of the requested size with every slot null.
        public PassportData[] newPassportDataArray(int size)
        {
            return new PassportData[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // A null string is written with a marker and read back as null by readString, so unset
        // fields survive the round trip.
        out.writeString(nameOfHolder);
        out.writeString(primaryIdentifier);
        out.writeString(secondaryIdentifier);
        out.writeString(dateOfBirth);
        out.writeString(dateOfExpiry);
        out.writeString(issuingCountry);
        out.writeString(nationality);
        out.writeString(documentNumber);
        out.writeString(documentCode);
        out.writeString(personalNumber);
        out.writeString(gender);
        // Passes flags on so the nested VerificationStatus is written under the same conditions as
        // this object.
        out.writeParcelable(verificationStatus, flags);
    }

    public String getNameOfHolder()
    {
        return nameOfHolder;
    }

    public void setNameOfHolder(String nameOfHolder)
    {
        this.nameOfHolder = nameOfHolder;
    }

    public String getPrimaryIdentifier()
    {
        return primaryIdentifier;
    }

    public void setPrimaryIdentifier(String primaryIdentifier)
    {
        this.primaryIdentifier = primaryIdentifier;
    }

    public String getSecondaryIdentifier()
    {
        return secondaryIdentifier;
    }

    public void setSecondaryIdentifier(String secondaryIdentifier)
    {
        this.secondaryIdentifier = secondaryIdentifier;
    }

    public String getDateOfBirth()
    {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfExpiry()
    {
        return dateOfExpiry;
    }

    public void setDateOfExpiry(String dateOfExpiry)
    {
        this.dateOfExpiry = dateOfExpiry;
    }

    public String getIssuingCountry()
    {
        return issuingCountry;
    }

    public void setIssuingCountry(String issuingCountry)
    {
        this.issuingCountry = issuingCountry;
    }

    public String getNationality()
    {
        return nationality;
    }

    public void setNationality(String nationality)
    {
        this.nationality = nationality;
    }

    public String getDocumentNumber()
    {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber)
    {
        this.documentNumber = documentNumber;
    }

    public String getDocumentCode()
    {
        return documentCode;
    }

    public void setDocumentCode(String documentCode)
    {
        this.documentCode = documentCode;
    }

    public String getPersonalNumber()
    {
        return personalNumber;
    }

    public void setPersonalNumber(String personalNumber)
    {
        this.personalNumber = personalNumber;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public void setVerificationStatus(VerificationStatus verificationStatus)
    {
        this.verificationStatus = verificationStatus;
    }

    public VerificationStatus getVerificationStatus()
    {
        return verificationStatus;
    }
}
