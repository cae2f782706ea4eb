/*
 * Makes the model's VerificationStatus Parcelable so that PassportData can nest it in a Parcel.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VerificationStatus extends nl.galtatia.mrtd.model.VerificationStatus implements Parcelable
{
    /**
     * Reads nothing from the Parcel, so the instance holds only what the superclass's no-argument
     * constructor sets.
     */
    protected VerificationStatus(Parcel in) { }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<VerificationStatus> CREATOR = new Creator<VerificationStatus>()
    {
        public VerificationStatus createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public VerificationStatus[] newArray(int size) {
            return newVerificationStatusArray(size);
        }

        public VerificationStatus readFromParcel(Parcel in) {
            return new VerificationStatus(in);
        }

        public VerificationStatus[] newVerificationStatusArray(int size) {
            return new VerificationStatus[size];
        }
    };
}
