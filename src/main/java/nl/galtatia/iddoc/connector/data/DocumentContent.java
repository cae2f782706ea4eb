/*
 * Wraps one PassportData so it can pass through an Android Parcel. Its whole parcel form is that
 * single nested Parcelable.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentContent implements Parcelable
{
    private PassportData passportData;

    public static final Parcelable.Creator<DocumentContent> CREATOR = new Parcelable.Creator<DocumentContent>()
    {
        public DocumentContent createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        public DocumentContent[] newArray(int size)
        {
            return newDocumentContentArray(size);
        }

        public DocumentContent readFromParcel(Parcel in)
        {
            DocumentContent parcelData = new DocumentContent();

            // Loads PassportData with the class loader of this Creator; a null written by
            // writeToParcel reads back as null.
            parcelData.passportData = in.readParcelable(getClass().getClassLoader());

            return parcelData;
        }

        public DocumentContent[] newDocumentContentArray(int size)
        {
            return new DocumentContent[size];
        }
    };

    public void setDocumentContent(PassportData passportData)
    {
        this.passportData = passportData;
    }

    public PassportData getDocumentContent()
    {
        return this.passportData;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Writes the nested object's class name and then its contents, which readParcelable uses
        // to restore it.
        out.writeParcelable(passportData, flags);
    }
}
