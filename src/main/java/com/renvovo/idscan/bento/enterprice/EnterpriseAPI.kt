/*
 * Declares the Retrofit endpoints of the enterprise service, and each path resolves against the
 * base URL of the Retrofit instance that creates this interface. Only login and version send no
 * headers. Every other call passes a token in the Authorization header and a cookie string in the
 * Cookie header, both sent exactly as given. Each method returns an unexecuted Call that the
 * caller must execute or enqueue.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.data.SkipNfc
import com.renvovo.idscan.bento.enterprice.data.liveness.RequestPassiveLiveness
import com.renvovo.idscan.bento.enterprice.data.liveness.ResponsePassiveLiveness
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface EnterpriseAPI {

    /**
     * Sends the four credential fields form-encoded under the same keys as the Credentials
     * constants USERNAME, PASSWORD, AREA and GRAND_TYPE.
     */
    @FormUrlEncoded
    @POST("idscanenterprisesvc/token")
    fun login(@Field("username") username: String,
              @Field("password") password: String,
              @Field("area") area: String,
              @Field("grant_type") grant_type: String)
        : Call<ResponseLogin>

    @POST("idscanenterprisesvc/journey/upload")
    fun send(@Header(AUTHORIZATION) token: String,
             @Header(COOKIE) cookie: String,
             @Body requestSend: RequestSend)
        : Call<ResponseUpload>

    /**
     * The scanReference argument goes out as the journeyid query parameter.
     */
    @GET("idscanenterprisesvc/journey/get/")
    fun retrieveJourney(@Header(AUTHORIZATION) token: String,
                        @Header(COOKIE) cookie: String,
                        @Query("journeyid") scanReference: String)
        : Call<ResponseJourney>

    @GET("idscanenterprisesvc/versioninfo/get")
    fun version()
        : Call<ResponseVersionInfo>

    /**
     * The area argument goes out as the channelType query parameter, and the response body is
     * converted into a list of JourneyDefinition.
     */
    @GET("idscanenterprisesvc/journeydefinition/getall")
    fun journeys(@Header(AUTHORIZATION) token: String,
                 @Header(COOKIE) cookie: String,
                 @Query("channelType") area: String,
                 )
        : Call<List<JourneyDefinition>>

    /**
     * This is the JSON-body form of the liveness upload. It shares its path and its ResponseUpload
     * result with the multipart overload below.
     */
    @POST("idscanenterprisesvc/journey/liveness/")
    fun liveness(@Header(AUTHORIZATION) token: String,
                 @Header(COOKIE) cookie: String,
                 @Body requestSend: RequestLiveness)
        : Call<ResponseUpload>

    /**
     * Overload of the JSON liveness call on the same path, sent as multipart. A null checksum part
     * is omitted, as are null entries in metaData.
     */
    @Multipart
    @POST("idscanenterprisesvc/journey/liveness/")
    fun liveness(@Header(AUTHORIZATION) token: String,
                 @Header(COOKIE) jSessionId: String,
                 @Part journeyId: MultipartBody.Part,
                 @Part("FinalResult") finalResult: Int,
                 @Part("FailureReasonResult") livenessFailureReasonResult: Int,
                 @Part actionDetailsResults: List<MultipartBody.Part>,
                 @Part checksum: MultipartBody.Part?,
                 @Part metaData: Set<MultipartBody.Part?>)
        : Call<ResponseUpload>

    /**
     * Takes a RequestPassiveLiveness body rather than RequestLiveness and posts it to the separate
     * performLiveness path.
     */
    @POST("idscanenterprisesvc/liveness/performLiveness/")
    fun passiveLiveness(@Header(AUTHORIZATION) token: String,
                        @Header(COOKIE) cookie: String,
                        @Body requestSend: RequestPassiveLiveness)
        : Call<ResponsePassiveLiveness>

    /**
     * Typed as Void?, so no response body is converted, and the outcome comes from the HTTP status
     * of the response.
     */
    @POST("idscanenterprisesvc/nfc/skip")
    fun skipNfc(@Header(AUTHORIZATION) token: String,
                @Header(COOKIE) cookie: String,
                @Body skipNfc: SkipNfc)
        : Call<Void?>

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val COOKIE = "Cookie"
    }
}
