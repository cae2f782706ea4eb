/*
 * An immutable value passed to FacialCallback.onVerifyTokenResult, holding a session id, a verify
 * token, a risk profile and an attempt count. It is Parcelable: the private Parcel constructor
 * reads the four values in the same order writeToParcel writes them.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VerifyToken implements Parcelable
{
    private final String sessionId;
    private final String verifyToken;
    private final String riskProfile;
    private final int attemptsLeft;

    public VerifyToken(final String sessionId, final String verifyToken, final String riskProfile, final int attemptsLeft)
    {
        this.sessionId = sessionId;
        this.verifyToken = verifyToken;
        this.riskProfile = riskProfile;
        this.attemptsLeft = attemptsLeft;
    }

    /**
     * Private, so instances built from a Parcel come only through CREATOR. It reads sessionId,
     * verifyToken and riskProfile as strings and then attemptsLeft as an int, exactly the sequence
     * writeToParcel uses, because a Parcel keeps no field names.
     */
    private VerifyToken(Parcel in)
    {
        sessionId = in.readString();
        verifyToken = in.readString();
        riskProfile = in.readString();
        attemptsLeft = in.readInt();
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getVerifyToken()
    {
        return verifyToken;
    }

    public String getRiskProfile()
    {
        return riskProfile;
    }

    public int getAttemptsLeft()
    {
        return attemptsLeft;
    }

    @Override
    public String toString()
    {
        // Lists the token, risk profile and attempt count; sessionId is not part of the text.
        return "VerifyToken{" +
                "verifyToken='" + verifyToken + '\'' +
                ", riskProfile='" + riskProfile + '\'' +
                ", attemptsLeft=" + attemptsLeft +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(sessionId);
        dest.writeString(verifyToken);
        dest.writeString(riskProfile);
        dest.writeInt(attemptsLeft);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * createFromParcel hands off to the Parcel constructor, and newArray returns an array of nulls
     * of the requested size.
     */
    public static final Parcelable.Creator<VerifyToken> CREATOR = new Parcelable.Creator<VerifyToken>()
    {
        public VerifyToken createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        public VerifyToken[] newArray(int size)
        {
            return newVerifyTokenArray(size);
        }

        public VerifyToken readFromParcel(Parcel in)
        {
            return new VerifyToken(in);
        }

        public VerifyToken[] newVerifyTokenArray(int size)
        {
            return new VerifyToken[size];
        }
    };
}
