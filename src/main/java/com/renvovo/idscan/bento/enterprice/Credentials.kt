/*
 * Holds the login fields for the enterprise token endpoint and carries them between Android
 * components as a Parcelable. Callers build it with a constructor or with the chained setters,
 * which change this instance in place. writeToParcel and CREATOR must keep the same five-field
 * order.
 */
package com.renvovo.idscan.bento.enterprice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class Credentials(
    var username: String = "",
    var password: String = "",
    var area: String = AREA_UPLOAD,
    var grantType: String = PASSWORD,
    var token: String? = null
) : Parcelable {

    /**
     * Sets only username and password and reapplies AREA_UPLOAD. grantType keeps its PASSWORD
     * default and token stays null.
     */
    constructor(username: String, password: String) : this() {
        this.username = username
        this.password = password
        area = AREA_UPLOAD
    }

    @Deprecated("We only supporting [AREA_UPLOAD] deprecated since 8.2.0")
    constructor(username: String, password: String, area: String) : this() {
        this.username = username
        this.password = password
        this.area = area
    }

    /**
     * Each setter changes this instance and returns it, so calls can be chained, for example
     * Credentials().setUserName(u).setPassword(p).
     */
    fun setUserName(username: String): Credentials {
        this.username = username
        return this
    }

    fun setPassword(password: String): Credentials {
        this.password = password
        return this
    }

    fun setToken(token: String): Credentials {
        this.token = token
        return this
    }

    fun setArea(area: String): Credentials {
        this.area = area
        return this
    }

    fun setGrantType(grantType: String): Credentials {
        this.grantType = grantType
        return this
    }

    /**
     * Masks the password and leaves out the token.
     */
    override fun toString(): String {
        return "username: $username\n" +
               "password: ***\n" +
               "area: $area\n" +
               "grant_type: $grantType\n"
    }

    /**
     * Gson reflects over the Kotlin properties, so the keys are username, password, area,
     * grantType and token. A null token is left out under Gson's default settings.
     */
    fun generateCredentialsJson(): String {
        return Gson().toJson(this)
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel: username, password, area,
     * grantType, token.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(area)
        dest.writeString(grantType)
        dest.writeString(token)
    }

    companion object {
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val AREA = "area"
        const val GRAND_TYPE = "grant_type"
        const val AREA_UPLOAD = "scanning"

        @JvmField
        val CREATOR: Parcelable.Creator<Credentials> = object : Parcelable.Creator<Credentials> {
            // The first four reads are asserted non-null because writeToParcel writes them from
            // non-null properties. Only token can come back null.
            override fun createFromParcel(parcel: Parcel): Credentials = Credentials(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )

            override fun newArray(size: Int): Array<Credentials?> = arrayOfNulls(size)
        }
    }
}
