/*
 * Sends scan, liveness and journey data to a back-end server through a Retrofit API built over an
 * OkHttp client that applies certificate pinning, a shared timeout and an in-memory cookie jar.
 * The API object is built only by init(): from the constructor when a base URL is given, or later
 * by setBaseUrl or the deprecated submitDocument. Authenticated calls pass the stored token both
 * as a plain argument and as a "token=" cookie value. When the stored credentials have no token, a
 * login call runs first, saves the returned token into those credentials, then makes the real
 * request. Upload and get-journey listeners are held in fields and read when responses arrive, so
 * a second call of the same kind replaces the listener that pending responses report to.
 */
package com.renvovo.idscan.bento.enterprice

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log

import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.renvovo.idscan.bento.enterprice.data.SkipNfc
import com.renvovo.idscan.bento.enterprice.data.liveness.RequestPassiveLiveness
import com.renvovo.idscan.bento.enterprice.data.liveness.ResponsePassiveLiveness
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.listeners.OnServerVersionCallback
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.renvovo.idscan.bento.enterprice.utils.ActionDetailMapper
import com.renvovo.idscan.bento.enterprice.utils.CertificateChecker
import com.renvovo.idscan.bento.enterprice.utils.MetadataMapper
import com.renvovo.idscan.bento.enterprice.utils.encodeBitmapToBase64

import com.google.gson.GsonBuilder

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlin.DeprecationLevel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import okhttp3.CertificatePinner
import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Service which provides facility to communicate with the back-end server.
 * It allows the library to send the data extracted during the scanning to the server for data verification
 */
class EnterpriseService private constructor(
    val context: Context,
    val baseUrl: String? = null,
    var credentials: Credentials? = null,
    var timeout: Int = DEFAULT_TIMEOUT,
    var loggingEnabled: Boolean = false,
    val certificates: List<Certificate> = listOf()
) {

    /**
     * Runs only when a base URL was passed in, for example from Builder.build(). The context-only
     * constructor leaves the API unbuilt, and any request made before setBaseUrl then fails on the
     * unset lateinit property.
     */
    init {
        if (baseUrl != null) init(baseUrl, certificates)
    }

    companion object {
        /**
         * These codes go to onError in place of an HTTP status when a call fails without any
         * server response.
         */
        const val EXCEPTION_TIMEOUT: Int = 9998
        const val EXCEPTION_SERVER_UNREACHABLE: Int = 9997
        const val EXCEPTION_ERROR: Int = 9999
        const val DEFAULT_TIMEOUT: Int = 60
        /**
         * Prepended to the token for the session argument, so token "abc" is sent as "token=abc"
         * alongside the bare "abc".
         */
        private const val COOKIE_PREFIX = "token="
        private val TAG = EnterpriseService::class.java.simpleName

        /**
         * @param t is the throwable to be converted to Error code.
         * @return the error code [EXCEPTION_ERROR], [EXCEPTION_SERVER_UNREACHABLE] or [EXCEPTION_TIMEOUT]
         */
        fun getErrorNumber(t: Throwable): Int {
            // The timeout type is checked before the message, so a SocketTimeoutException always
            // maps to EXCEPTION_TIMEOUT. A message such as "Unable to resolve host x" maps to
            // EXCEPTION_SERVER_UNREACHABLE. A null message, or any other throwable, falls through
            // to EXCEPTION_ERROR.
            return when {
                t is SocketTimeoutException -> EXCEPTION_TIMEOUT
                t.message?.startsWith("Unable to resolve host") == true -> EXCEPTION_SERVER_UNREACHABLE
                else -> EXCEPTION_ERROR
            }
        }

        private fun normalisedBaseURL(baseUrl: String) =
            if (baseUrl.endsWith("/")) {
                baseUrl
            } else {
                "$baseUrl/"
            }

        @Deprecated(
            message = "Deprecated in favor of Builder pattern",
            level = DeprecationLevel.ERROR
        )
        /**
         * Marked deprecated at ERROR level, so Kotlin callers cannot compile against it. Nothing
         * in this class reads it.
         */
        var DEBUG: Boolean = false
    }

    /**
     * Assigned only inside init(). Every request method dereferences it directly, except the
     * deprecated submitDocument, which checks isInitialized first.
     */
    private lateinit var mEnterpriseAPI: EnterpriseAPI

    @Deprecated(message = "Replaced by constructor", level = DeprecationLevel.WARNING)
    fun setBaseUrl(baseUrl: String): EnterpriseService {
        // Rebuilds the whole client with the certificates given at construction and the current
        // timeout value, replacing any earlier API object and its cookies.
        init(baseUrl, certificates)
        return this
    }

    /**
     * The timeout is read here, so changing the public timeout property later has no effect until
     * init runs again.
     */
    private fun init(baseUrl: String, certificateList: List<Certificate>) {
        // A new CookieManager is created on every init and accepts cookies from any host. Cookies
        // therefore persist for one API instance only.
        var cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        // Pins come from CertificateChecker.certificateAppender applied to a new mutable copy of
        // the list, so the caller's list object is not handed over. The same timeout in seconds
        // bounds both connect and read, for example 60 by default.
        val okHttpClient = OkHttpClient.Builder()
            .certificatePinner(buildCertificatePinner(
                CertificateChecker.certificateAppender(certificateList.toMutableList())
            ))
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()

        // With excludeFieldsWithoutExposeAnnotation, only fields marked @Expose are written or
        // read. MetaDataAdapter handles every Metadata value, and lenient parsing tolerates
        // loosely formed JSON in responses.
        val gson =
            GsonBuilder().registerTypeAdapter(Metadata::class.java, MetaDataAdapter())
                .setLenient()
                .excludeFieldsWithoutExposeAnnotation()
                .create()

        // The base URL is normalised again here because setBaseUrl and the deprecated path pass
        // raw strings.
        mEnterpriseAPI = Retrofit.Builder()
            .baseUrl(normalisedBaseURL(baseUrl))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build()
            .create(EnterpriseAPI::class.java)
    }

    //ANCHOR: Public methods
    constructor(context: Context) : this(context, null)

    /**
     * Deprecated at ERROR level, so Kotlin code cannot call it. It wraps the newer submitDocument
     * overload.
     */
    @Deprecated(
        message = "Deprecated from 8.2.1 as not supporting Journeys",
        level = DeprecationLevel.ERROR
    )
    fun submitDocument(
        bitmap: Bitmap,
        userName: String,
        password: String,
        linkPrefix: String,
        source: Int,
        onResponseUploadListener: OnDocumentSubmittedListener
    ) {

        // linkPrefix serves as the base URL only when no API exists yet. Otherwise it is ignored.
        if (!::mEnterpriseAPI.isInitialized) {
            init(linkPrefix, certificates)
        }
        val requestDocumentSend = RequestDocumentSend(bitmap, userName, password)

        // Only an exact match on the A4 scanner value selects A4_SCANNER. Any other int, including
        // unknown ones, becomes ID_SCANNER.
        if (source == RequestDocumentSend.Source.A4_SCANNER.value) {
            requestDocumentSend.setSource(RequestDocumentSend.Source.A4_SCANNER)
        } else {
            requestDocumentSend.setSource(RequestDocumentSend.Source.ID_SCANNER)
        }

        submitDocument(requestDocumentSend, onResponseUploadListener)
    }

    /**
     * Method to submit the data extracted to the back-end
     * @param requestDocumentSend contains the data to be sent to the back-end
     * @param onResponseUploadListener is the listener which provides feed-back for the submission
     */
    fun submitDocument(
        requestDocumentSend: RequestDocumentSend?,
        onResponseUploadListener: OnDocumentSubmittedListener?
    ) {
        // All checks here throw synchronously before any network work, so the listener is not
        // called for invalid input.
        if (null == requestDocumentSend) {
            throw IllegalArgumentException("ERROR: RequestDocumentSend was not provided")
        }

        if (null == onResponseUploadListener) {
            throw IllegalArgumentException("ERROR: ResponseListener was not provided")
        }

        if (requestDocumentSend.getInputImages().isEmpty()) {
            throw IllegalArgumentException("Invalid argument: parameter bitmap is null")
        }

        // Credentials carried by the request permanently replace the service's stored credentials,
        // and later calls reuse them.
        requestDocumentSend.getCredentials()?.let { this.credentials = it }

        // Username and password are required only when there is no token. For example, token "t"
        // with an empty password passes. With null credentials, the username check throws.
        if (credentials?.token.isNullOrEmpty()) {
            if (TextUtils.isEmpty(credentials?.username)) {
                throw IllegalArgumentException("Invalid argument: parameter userName is empty or null")
            }
            if (TextUtils.isEmpty(credentials?.password)) {
                throw IllegalArgumentException("Invalid argument: parameter password is empty or null")
            }
        }

        // General metadata is attached once and then cleared, so the next submission does not
        // resend it.
        MetadataManager.generalMetadata?.let {
            it.getMetadata().let {
                requestDocumentSend.addMetaDataList(it)
                MetadataManager.generalMetadata = null
            }
        }

        // MJCS metadata is not cleared here, so it is attached to every later submission until
        // MetadataManager resets it.
        MetadataManager.mjcsMetadata?.let {
            it.getMetadata().let {
                // MJCS metadata recorded for the liveness step is not attached to document submissions.
                if (MetadataManager.mjcsMetadata?.step != Action.Liveness) {
                    requestDocumentSend.addMetaDataList(it)
                }
            }
        }

        // Must be set before upload starts, because the login and send callbacks read this field
        // when responses arrive.
        mOnResponseUploadListener = onResponseUploadListener

        // upload picks the direct send when a token exists, or login followed by send otherwise.
        credentials?.let {
            upload(it, requestDocumentSend.constructSendRequest())
        } ?: throw IllegalArgumentException("80003: Invalid argument: Credentials empty")

    }

    /**
     * Method to retrieve a journey from the back-end
     * @param journeyID is the identifier of the journey to retrieve the definition from.
     * @param credentials is the credential data used to call get journey.
     * @param onGetJourneyListener is the interface used to communicate the journey back with the class
     * who made the request.
     */
    fun getJourney(journeyID: String, credentials: Credentials? = null,
        onGetJourneyListener: OnGetJourneyListener
    ) {
        // Passed credentials replace the stored ones. If null is passed, the stored credentials
        // are used.
        credentials?.let { this.credentials = it }

        val cred = this.credentials ?: throw IllegalArgumentException("80002: Invalid argument: Credentials were not provided")

        // Throws only when the token is empty and either the username or password is also empty.
        // See isCredentialsEmpty.
        if (isCredentialsEmpty(cred)) {
            throw IllegalArgumentException("Invalid argument: Credentials provided empty")
        }

        if (TextUtils.isEmpty(journeyID)) {
            throw IllegalArgumentException("Invalid argument: parameter journeyID is empty or null")
        }

        // Stored before the request, because callGetJourney's callbacks read this field.
        mOnGetJourneyListener = onGetJourneyListener

        callGetJourney(journeyID, cred)

    }

    /**
     * The first let returns Unit, which is non-null, so the elvis branches run only when there is
     * no token. With no token, the login pipeline runs; with no credentials at all, it throws.
     */
    fun submitLiveness(
        results: RequestLiveness, isJsonRequest: Boolean = false, credentials: Credentials? = null,
        listener: OnDocumentSubmittedListener
    ) {
        log("submitLiveness -> Started")
        credentials?.let { this.credentials = it }
        this.credentials?.token?.let {
            serverCallLiveness(it, results, isJsonRequest, listener)
        } ?: this.credentials?.let { cred ->
            fullLivenessPipeline(results, isJsonRequest, cred, listener)
        } ?: throw IllegalArgumentException("80001: Invalid argument: Credentials were not provided")
    }

    /**
     * Sends the image Base64-encoded through encodeBitmapToBase64. If no token is stored, the
     * method returns without a request and the listener is not called.
     */
    fun submitPassiveLiveness(
        journeyId: String, image: Bitmap,
        listener: EnterpriseServiceListener<ResponseUpload>
    ) {
        log("submitPassiveLiveness -> Started")
        credentials?.token?.let { token ->
            mEnterpriseAPI.passiveLiveness(
                token,
                "$COOKIE_PREFIX$token", RequestPassiveLiveness(journeyId, encodeBitmapToBase64(image))
            )
                .enqueue(object : Callback<ResponsePassiveLiveness> {
                    override fun onResponse(
                        call: Call<ResponsePassiveLiveness>,
                        response: Response<ResponsePassiveLiveness>
                    ) {
                        if (response.isSuccessful) {
                            // The body is mapped to ResponseUpload, so onSuccess receives null
                            // when the server returns an empty body.
                            listener.onSuccess(response.body()?.toResponseUpload())
                        } else {
                            listener.onError(response.code(), response.message())
                            log("submitPassiveLiveness() -> onFailure() -> Message -> ${response.message()}")
                        }
                        log("submitPassiveLiveness() -> isSuccessful() -> true")
                    }

                    override fun onFailure(call: Call<ResponsePassiveLiveness>, t: Throwable) {
                        listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                        log("submitPassiveLiveness -> onFailure() -> Message -> ${t.localizedMessage}")
                    }
                })
        }
    }

    /**
     * Unlike submitPassiveLiveness, a missing token throws instead of silently doing nothing.
     */
    fun skipNfc(
        reason: String, journeyId: String,
        listener: EnterpriseServiceListener<Void>
    ) {
        log("skipNfc -> Started")
        credentials?.token?.let { token ->
            mEnterpriseAPI.skipNfc(
                token, "$COOKIE_PREFIX$token",
                SkipNfc(journeyId, reason)
            ).enqueue(object : Callback<Void?> {
                override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                    if (response.isSuccessful) {
                        // The response type is Void, so success carries no payload.
                        listener.onSuccess(null)
                    } else {
                        listener.onError(response.code(), response.message())
                        log("skipNfc -> onFailure() -> Message -> ${response.message()}")
                    }
                    log("skipNfc() -> isSuccessful() -> true")
                }

                override fun onFailure(call: Call<Void?>, t: Throwable) {
                    listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                    log("skipNfc -> onFailure() -> Message -> ${t.localizedMessage}")
                }
            })
        } ?: throw IllegalArgumentException("80001: Invalid argument: Credentials were not provided")
    }

    /**
     * Assigned at the start of getPossibleJourneyDefinitions, before any request, because both the
     * direct and login paths report through it.
     */
    private lateinit var onJourneyDefinitionCallback: OnJourneyDefinitionCallback

    /**
     * Method to retrieve the journeys definitions provided by the back-end
     * @param listener is the listener which provides feed-back for the submission
     */
    fun getPossibleJourneyDefinitions(listener: OnJourneyDefinitionCallback) {
        log("getPossibleJourneyDefinitions -> Started")
        onJourneyDefinitionCallback = listener
        log("getPossibleJourneyDefinitions -> onJourneyDefinitionCallback -> Assigned")
        // A token goes straight to the journeys call. Credentials without a token trigger login
        // first. With no credentials, nothing is sent and the callback is never invoked.
        credentials?.token?.let {
            log("getPossibleJourneyDefinitions -> Token -> Provided")
            serverCallJourneyDefinitions(it)
        } ?: credentials?.let { cred ->
            log("getPossibleJourneyDefinitions -> Credentials Provided")
            fullJourneysPipeline(cred)
        }
    }

    /**
     * Makes an unauthenticated call with no token or cookie argument. A successful status with a
     * null body is reported as onError with that success code and "Empty Response body".
     */
    fun serverVersion(callback: OnServerVersionCallback) {
        log("serverVersion -> Started")

        mEnterpriseAPI.version().enqueue(object : Callback<ResponseVersionInfo> {

            override fun onResponse(
                call: Call<ResponseVersionInfo>,
                response: Response<ResponseVersionInfo>
            ) {
                if (response.isSuccessful) {
                    log("serverVersion() -> isSuccessful() -> True")
                    response.body()?.let {
                        callback.onSuccess(it)
                    } ?: callback.onError(response.code(), "Empty Response body")
                } else {
                    log("serverVersion() -> isSuccessful() -> false -> Code -> ${response.code()}")

                    callback.onError(response.code(), response.errorBody()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<ResponseVersionInfo>, t: Throwable) {
                log("serverVersion -> onFailure() -> Message -> ${t.localizedMessage}")
                callback.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    private fun serverCallJourneyDefinitions(token: String) {
        log("getPossibleJourneyDefinitions -> serverCallJourneyDefinitions -> Token -> Provided")

        // Passes the literal "mobile" as the third argument, alongside the token and its cookie
        // form.
        mEnterpriseAPI.journeys(token, "$COOKIE_PREFIX$token", "mobile")
            .enqueue(object : Callback<List<JourneyDefinition>> {

                override fun onResponse(
                    call: Call<List<JourneyDefinition>>, response: Response<List<JourneyDefinition>>
                ) {
                    if (response.isSuccessful) {
                        log("journeys() -> isSuccessful() -> True")
                        // A null body on success is delivered as an empty list, not as an error.
                        onJourneyDefinitionCallback.onSuccess(response.body() ?: emptyList())
                    } else {
                        log("journeys() -> isSuccessful() -> false -> Code -> ${response.code()}")

                        onJourneyDefinitionCallback.onError(response.code(), response.errorBody()?.string() ?: "")
                    }
                }

                override fun onFailure(call: Call<List<JourneyDefinition>>, t: Throwable) {
                    log("journeys -> onFailure() -> Message -> ${t.localizedMessage}")
                    onJourneyDefinitionCallback.onError(getErrorNumber(t), t.localizedMessage ?: "")
                }
            })
    }

    /**
     * On success, the token is written into the service's stored credentials, so later calls take
     * the token path without logging in again. A successful login whose body has no token is
     * reported through forwardError with that success code.
     */
    private fun fullJourneysPipeline(credentials: Credentials) {
        val loginCall =
            mEnterpriseAPI.login(
                credentials.username, credentials.password, credentials.area,
                credentials.grantType
            )
        log("login -> link -> ${loginCall.request().url}")

        loginCall.enqueue(object : Callback<ResponseLogin> {

            override fun onResponse(
                call: Call<ResponseLogin>,
                response: Response<ResponseLogin>
            ) {
                if (response.isSuccessful) {
                    log("login -> isSuccessful() -> true")
                    response.body()?.token?.let {
                        this@EnterpriseService.credentials?.setToken(it)
                        serverCallJourneyDefinitions(it)
                    } ?: forwardError(onJourneyDefinitionCallback, response)
                } else {
                    forwardError(onJourneyDefinitionCallback, response)
                }

            }

            override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                onJourneyDefinitionCallback.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * Same login-then-call flow as fullJourneysPipeline, but errors go to the liveness listener
     * passed in, not to a field.
     */
    private fun fullLivenessPipeline(
        results: RequestLiveness, isJsonRequest: Boolean, credentials: Credentials,
        listener: OnDocumentSubmittedListener
    ) {
        val loginCall =
            mEnterpriseAPI.login(
                credentials.username, credentials.password, credentials.area,
                credentials.grantType
            )
        log("login -> link -> ${loginCall.request().url}")

        loginCall.enqueue(object : Callback<ResponseLogin> {

            override fun onResponse(
                call: Call<ResponseLogin>,
                response: Response<ResponseLogin>
            ) {
                if (response.isSuccessful) {
                    log("login -> isSuccessful() -> true")
                    response.body()?.token?.let {
                        this@EnterpriseService.credentials?.setToken(it)
                        serverCallLiveness(it, results, isJsonRequest, listener)
                    } ?: forwardError(listener, response)
                } else {
                    forwardError(listener, response)
                }

            }

            override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * Two overloads exist because the liveness and upload listeners and the journey-definition
     * callback are unrelated types with their own onError.
     */
    private fun forwardError(
        listener: OnDocumentSubmittedListener,
        response: Response<ResponseLogin>
    ) {
        log("login -> isSuccessful() -> false  Code -> ${response.code()}")
        listener.onError(
            response.code(),
            response.errorBody()?.string() ?: ""
        )
    }

    private fun forwardError(
        listener: OnJourneyDefinitionCallback,
        response: Response<ResponseLogin>
    ) {
        log("login -> isSuccessful() -> false  Code -> ${response.code()}")
        listener.onError(
            response.code(),
            response.errorBody()?.string() ?: ""
        )
    }

    /**
     * isJsonRequest chooses between sending the request object as one body and splitting it into
     * multipart form parts.
     */
    private fun serverCallLiveness(
        token: String, request: RequestLiveness, isJsonRequest: Boolean,
        listener: OnDocumentSubmittedListener
    ) {
        val uploadCall = if (isJsonRequest) {
            mEnterpriseAPI.liveness(token, "$COOKIE_PREFIX$token", request)
        } else {

            // In the multipart form, a null journeyId is sent as an empty "JourneyId" part. The
            // "checksum" part carries request.placeHolder. Metadata comes from
            // MetadataManager.livenessMetadata, or an empty list when absent, and is not cleared
            // afterwards.
            mEnterpriseAPI.liveness(
                token = token,
                jSessionId = "$COOKIE_PREFIX$token",
                journeyId = MultipartBody.Part.createFormData("JourneyId", request.journeyId ?: ""),
                finalResult = request.finalResult,
                livenessFailureReasonResult = request.livenessFailureReasonResult,
                actionDetailsResults = ActionDetailMapper.mapToParts(request.actionDetails
                    ?: emptyList()),
                checksum = MultipartBody.Part.createFormData("checksum", request.placeHolder),
                metaData = MetadataMapper.mapToParts(MetadataManager.livenessMetadata?.getMetadata()
                    ?: emptyList())
            )
        }
        log("login -> link -> ${uploadCall.request().url}")

        uploadCall.enqueue(object : Callback<ResponseUpload> {
            override fun onResponse(
                call: Call<ResponseUpload>,
                response: Response<ResponseUpload>
            ) {
                if (response.isSuccessful) {
                    log("send() -> isSuccessful() -> True")
                    listener.onDocumentUploadedResponse(response.body())

                } else {
                    log("send() -> isSuccessful() -> false -> Code -> ${response.code()}")
                    listener.onError(response.code(), response.errorBody()?.string() ?: "")

                }
            }

            override fun onFailure(call: Call<ResponseUpload>, t: Throwable) {
                log("send -> onFailure() -> Message -> ${t.localizedMessage}")
                listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })

    }

    /**
     * Returns true only when the token is empty and at least one of username or password is empty.
     * For example, ("a", "", null) gives true, and ("a", "", "t") gives false.
     */
    fun isCredentialsEmpty(credentials: Credentials): Boolean =
        (TextUtils.isEmpty(credentials.username) || TextUtils.isEmpty(
            credentials.password
        )) && TextUtils.isEmpty(
            credentials.token
        )

    /**
     * Debug output goes to Logcat under the class name, and only when loggingEnabled is set.
     */
    fun log(message: String) {
        if (loggingEnabled) {
            Log.d(TAG, message)
        }
    }

    //ANCHOR: Private methods
    private lateinit var mOnResponseUploadListener: OnDocumentSubmittedListener

    /**
     * Set by getJourney and read by fullPipelineJourneyGet and serverGetJourney when their
     * responses arrive.
     */
    private lateinit var mOnGetJourneyListener: OnGetJourneyListener

    /**
     * The credentials are passed in explicitly, but the token saved after login goes into the
     * stored credentials field.
     */
    private fun upload(it: Credentials, request: RequestSend) {
        log("upload -> Started")
        it.token?.let { token ->
            serverCallSend(token, request)
        } ?: fullPipelineUpload(it, request)
    }

    /**
     * On a successful login, the token is saved into the stored credentials before the send, so
     * the next submitDocument skips login.
     */
    private fun fullPipelineUpload(it: Credentials, request: RequestSend) {
        val loginCall =
            mEnterpriseAPI.login(it.username, it.password, it.area, it.grantType)
        log("login -> link -> ${loginCall.request().url}")

        loginCall.enqueue(object : Callback<ResponseLogin> {

            override fun onResponse(
                call: Call<ResponseLogin>,
                response: Response<ResponseLogin>
            ) {
                if (response.isSuccessful) {
                    log("Upload -> isSuccessful() -> true")
                    response.body()?.token?.let { token ->
                        this@EnterpriseService.credentials?.setToken(token)
                        log("Upload -> isSuccessful() -> true -> Token -> NotNull")
                        serverCallSend(token, request)
                    } ?: forwardError(mOnResponseUploadListener, response)
                } else {
                    forwardError(mOnResponseUploadListener, response)
                }
            }

            override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                mOnResponseUploadListener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * Results and errors go to mOnResponseUploadListener, so submitDocument must have set it
     * before this runs.
     */
    private fun serverCallSend(token: String, request: RequestSend) {
        val uploadCall = mEnterpriseAPI.send(token, "$COOKIE_PREFIX$token", request)
        log("Upload -> link -> ${uploadCall.request().url}")

        uploadCall.enqueue(object : Callback<ResponseUpload> {
            override fun onResponse(
                call: Call<ResponseUpload>,
                response: Response<ResponseUpload>
            ) {
                if (response.isSuccessful) {
                    log("send() -> isSuccessful() -> True")
                    mOnResponseUploadListener.onDocumentUploadedResponse(response.body())

                } else {
                    log("send() -> isSuccessful() -> false -> Code -> ${response.code()} -> Message -> ${response.message()}")
                    mOnResponseUploadListener.onError(response.code(), response.errorBody()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<ResponseUpload>, t: Throwable) {
                log("send -> onFailure() -> Message -> ${t.localizedMessage}")
                mOnResponseUploadListener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * A token skips login. Without one, login runs first and supplies the token.
     */
    private fun callGetJourney(journeyGUID: String, credentials: Credentials) {
        log("callGetJourney -> Started")
        credentials.token?.let { token ->
            serverGetJourney(token, journeyGUID)
        } ?: fullPipelineJourneyGet(journeyGUID, credentials)
    }

    /**
     * Errors here go straight to mOnGetJourneyListener, because forwardError has no overload for
     * OnGetJourneyListener.
     */
    private fun fullPipelineJourneyGet(journeyGUID: String, credentials: Credentials) {
        val loginCall =
            mEnterpriseAPI.login(
                credentials.username, credentials.password, credentials.area,
                credentials.grantType
            )

        loginCall.enqueue(object : Callback<ResponseLogin> {

            override fun onResponse(
                call: Call<ResponseLogin>,
                response: Response<ResponseLogin>
            ) {
                if (response.isSuccessful) {
                    log("login -> isSuccessful() -> true")
                    response.body()?.token?.let {
                        this@EnterpriseService.credentials?.setToken(it)
                        serverGetJourney(it, journeyGUID)
                    } ?: mOnGetJourneyListener.onError(response.code(), response.errorBody()?.string() ?: "")
                } else {
                    log("login -> isSuccessful() -> false  Code -> ${response.code()}")
                    mOnGetJourneyListener.onError(
                        response.code(),
                        response.errorBody()?.string() ?: ""
                    )
                }
            }

            override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                mOnGetJourneyListener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * On failure, this reports response.message(), the HTTP reason phrase, while most other calls
     * report the error body text.
     */
    private fun serverGetJourney(token: String, journeyGUID: String) {
        mEnterpriseAPI.retrieveJourney(token, "$COOKIE_PREFIX$token", journeyGUID)
            .enqueue(object : Callback<ResponseJourney> {
                override fun onResponse(
                    call: Call<ResponseJourney>,
                    response: Response<ResponseJourney>
                ) {
                    if (response.isSuccessful) {
                        log("retrieve() -> isSuccessful() -> True")
                        mOnGetJourneyListener.onGetJourney(response.body())

                    } else {
                        log("retrieve() -> isSuccessful() -> false -> Code -> ${response.code()}")
                        mOnGetJourneyListener.onError(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<ResponseJourney>, t: Throwable) {
                    log("retrieve -> onFailure() -> Message -> ${t.localizedMessage}")
                    mOnGetJourneyListener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                }
            })
    }

    /**
     * Each certificate adds its hostname with its sha pin string. OkHttp requires that string to
     * start with "sha1/" or "sha256/" or add throws. An empty list builds a pinner with no pins.
     */
    private fun buildCertificatePinner(list: List<Certificate>): CertificatePinner {
        val newCertificatePinnerBuilder = CertificatePinner.Builder()
        list.forEach { certificate ->
            newCertificatePinnerBuilder.add(certificate.hostname, certificate.sha)
        }
        return newCertificatePinnerBuilder.build()
    }

    /**
     * Wraps the callback-based login in a CompletableDeferred for coroutine callers. Missing
     * credentials throw a RuntimeException immediately. A non-2xx response completes exceptionally
     * with a message that includes the status code, and a network failure completes with that
     * throwable.
     */
    internal suspend fun login():
        Deferred<ResponseLogin> {
        val deferred = CompletableDeferred<ResponseLogin>()
        credentials?.let {
            mEnterpriseAPI.login(it.username, it.password, it.area, it.grantType)
                .enqueue(object : Callback<ResponseLogin> {
                    override fun onResponse(
                        call: Call<ResponseLogin>,
                        response: Response<ResponseLogin>
                    ) {
                        if (response.isSuccessful) {
                            deferred.complete(response.body()!!)
                        } else {
                            deferred.completeExceptionally(
                                Exception("Error with response Code:${response.code()} ErrorBody:${response.errorBody()}")
                            )
                        }
                    }

                    override fun onFailure(call: Call<ResponseLogin>, t: Throwable) {
                        deferred.completeExceptionally(t)
                    }
                })
        }?: throw RuntimeException("Credentials cannot be null")

        return deferred
    }

    //ANCHOR: Builder
    /**
     * Builder for [EnterpriseService].
     */
    data class Builder(
        private var context: Context,
        private var baseUrl: String? = null,
        private var credentials: Credentials? = null,
        private var certificates: List<Certificate> = listOf(),
        private var timeout: Int = DEFAULT_TIMEOUT,
        private var loggingEnabled: Boolean = false
    ) {
        fun context(context: Context) = apply { this.context = context }
        /**
         * Normalises here as well, so the stored value already ends in "/".
         */
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = normalisedBaseURL(baseUrl) }
        fun credentials(credentials: Credentials) = apply { this.credentials = credentials }

        /**
         * Replaces any earlier credentials with a new Credentials holding only the token, so a
         * later credentials() call overrides it.
         */
        fun token(token: String) = apply {
            this.credentials = Credentials().setToken(token)
        }

        /**
         * The value is in seconds and applies to both connect and read timeouts.
         */
        fun timeout(timeout: Int) = apply { this.timeout = timeout }
        fun loggingEnabled(loggingEnabled: Boolean) = apply { this.loggingEnabled = loggingEnabled }
        fun certificates(certificates: List<Certificate>) = apply { this.certificates = certificates }
        /**
         * The constructor's init block builds the API only if baseUrl was set. Otherwise
         * setBaseUrl must be called before any request.
         */
        fun build() = EnterpriseService(
            context,
            baseUrl,
            credentials,
            timeout,
            loggingEnabled,
            certificates
        )
    }
}
