/*
 * Launches an identity-document customer journey screen from a Cordova JavaScript call and reports
 * its outcome back to that call. execute copies the callback and five positional arguments into
 * shared fields, then either starts the journey through initGbg or first asks for camera
 * permission and resumes in onRequestPermissionResult. Separately, initialize registers the event
 * service on a background thread and installs the listeners. Those listeners tag outgoing requests
 * with the custom reference and send completion, failure or cancellation to the stored callback.
 * Each execute call overwrites the shared callback and arguments, so events go to the most recent
 * call.
 */
package com.dralarix.gbg

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.wellenix.mjcs.CustomerJourneyEventListener
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.MultiJourneyDefinitionListener
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.CustomerJourneyConfig
import com.wellenix.mjcs.customerJourney.CustomerJourneyError
import com.wellenix.mjcs.customerJourney.EnterpriseRequestModifier

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Gbg : CordovaPlugin() {

    /**
     * Lazy because cordova is only assigned once the plugin is initialized; only
     * setJourneyDefinition reads these preferences.
     */
    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(cordova.activity.applicationContext)
    }
    /**
     * Assigned only inside the registration callback started in initialize, which runs on a
     * background thread.
     */
    private lateinit var service: MjcsEventService
    private lateinit var customerJourneyEventListener : CustomerJourneyEventListener
    /**
     * Replaced on every execute call; listener callbacks read it when an event arrives, not when
     * the journey started.
     */
    private lateinit var publicCallbackContext : CallbackContext
    /**
     * Also replaced per call and read later by the enterprise-request and multi-definition
     * listeners.
     */
    private lateinit var arguments : JSONObject

    @Throws(JSONException::class)
    override fun execute(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean {
        publicCallbackContext = callbackContext
        arguments = JSONObject()
        arguments.put("journeyDefinitionId",args?.getString(0))
        arguments.put("profile", args?.getString(1))
        arguments.put("sessionToken", args?.getString(2))
        arguments.put("customReference", args?.getString(3))
        arguments.put("baseUrl", args?.getString(4))

        if (action == "gbgInit") {
            // Without camera permission the journey is not launched here; only the permission
            // request is made, and the launch resumes from the permission result.
            if (ActivityCompat.checkSelfPermission(cordova.activity.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cordova.requestPermission(this, CAMERA_REQUEST_CODE, Manifest.permission.CAMERA)
                return true
            } else {
                initGbg(callbackContext, arguments)
            }
            return true
        }
        return true
    }

    @Throws(JSONException::class)
    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for request code 121 are handled; other permission results are ignored.
        if (requestCode != CAMERA_REQUEST_CODE) return
        // An empty grantResults array, as after an interrupted request, is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initGbg(publicCallbackContext, arguments)
        } else {
            publicCallbackContext.error("Camera permission denied")
        }
    }

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        super.initialize(cordova, webView)
        // Registration runs off the calling thread; the listener and journey definition are
        // installed only once the service instance is delivered.
        cordova.threadPool.execute(object: Runnable {
            override fun run() {
                MjcsEventService.registerService(cordova.activity) { mjcsEventService ->
                    service = mjcsEventService
                    setCustomerJourneyEventListener()
                    setJourneyDefinition()
                }
            }
        })
    }

    /**
     * Cordova calls this during plugin setup; the SDK is initialised with the application context.
     */
    override fun pluginInitialize() {
        MJCS.init(cordova.activity.applicationContext)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause(multitasking: Boolean) {
        super.onPause(multitasking)
    }

    override fun onReset() {
        super.onReset()
    }

    override fun onDestroy() {
        // Detaches the listener before unregistering so no journey events are routed to this
        // plugin after teardown.
        service.customerJourneyEventListener = null
        service.unregisterService(cordova.activity.applicationContext)
        super.onDestroy()
    }

    private fun setCustomerJourneyEventListener() {
        customerJourneyEventListener = object: CustomerJourneyEventListener {
            override fun onEnterpriseRequest(requestModifier: EnterpriseRequestModifier, requiredAction: Action): EnterpriseRequestModifier {
                // Every enterprise request gets a customReference entry from the latest arguments;
                // getString throws JSONException if that key was never set.
                requestModifier.additionalData.add(AdditionalDataEntry("customReference", arguments.getString("customReference")))
                return requestModifier
            }
            override fun onJourneyCompleted(responseJourney: ResponseJourney) {
                // The success payload is {"journeyId": ..., "response": highLevelResult}.
                val result = PluginResult(PluginResult.Status.OK, parseCustomerJourneySuccess(responseJourney))
                publicCallbackContext.sendPluginResult(result)
            }
            override fun onJourneyFailed(customerJourneyError: CustomerJourneyError) {
                val result = PluginResult(PluginResult.Status.ERROR)
                publicCallbackContext.error(parseCustomerJourneyError(customerJourneyError))
                publicCallbackContext.sendPluginResult(result)
            }
            override fun onJourneyCanceled(customerJourneyError: CustomerJourneyError) {
                val result = PluginResult(PluginResult.Status.ERROR)
                publicCallbackContext.error(parseCustomerJourneyError(customerJourneyError))
                publicCallbackContext.sendPluginResult(result)
            }
            override fun onServerInfo(info: ResponseVersionInfo) {
                // not implemented
            }
        }

        service.customerJourneyEventListener = customerJourneyEventListener
    }

    private fun setJourneyDefinition() {
        service.multiJourneyDefinitionListener =
            if (prefs.getBoolean("customer_journey_definition", false)) {
                multipleJourneyDefinitionListener
            } else {
                null
            }
    }

    private val multipleJourneyDefinitionListener = object : MultiJourneyDefinitionListener {
        // Ignores the offered definition list and always answers with the id passed to the most
        // recent execute call.
        override fun onList(list: List<JourneyDefinition>): String =
            arguments.getString("journeyDefinitionId")
    }

    private fun parseCustomerJourneySuccess(response: ResponseJourney): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("journeyId", response.journeyId)
        jsonObject.put("response", response.highLevelResult)
        return jsonObject
    }

    /**
     * Error payload carries journeyId, the code converted to a string, and the message.
     */
    private fun parseCustomerJourneyError (error: CustomerJourneyError): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("journeyId", error.journeyId)
        jsonObject.put("errorCode", error.code.toString())
        jsonObject.put("error", error.message)
        return jsonObject
    }

    private fun initGbg(callbackContext: CallbackContext, arguments : JSONObject) {
        // The journey activity is started from the UI thread. Nothing is sent to the callback on
        // success here, because the outcome arrives later through the event listener.
        cordova.activity.runOnUiThread {
            try {

                val credentials = Credentials()
                // A missing sessionToken, baseUrl or journeyDefinitionId key, e.g. when execute
                // received null args, throws JSONException and reaches the first catch.
                credentials.token = arguments.getString("sessionToken")
                val builder = CustomerJourneyConfig
                    .Builder(baseUrl = arguments.getString("baseUrl"), credentials = credentials)
                    .setCertificates(emptyList())
                    .setJourneyDefinitionId(arguments.getString("journeyDefinitionId"))

                val config = builder.build()

                val intent = Intent(cordova.activity.applicationContext, CustomerJourneyActivity::class.java)
                // The built config travels to the journey activity as an intent extra under the
                // activity's own key.
                intent.putExtra(CustomerJourneyActivity.EXTRA_CONFIG, config)
                cordova.activity.startActivity(intent)
            } catch (e: JSONException) {
                val result = PluginResult(PluginResult.Status.ERROR)
                e.printStackTrace()
                callbackContext.error("Error encountered: $Unit")
                callbackContext.sendPluginResult(result)
            } catch (e: ClassNotFoundException) {
                val result = PluginResult(PluginResult.Status.ERROR)
                e.printStackTrace()
                callbackContext.error("Error encountered: $Unit")
                callbackContext.sendPluginResult(result)
            }
        }
    }

    companion object {
        /**
         * Must match the check in onRequestPermissionResult for the camera request to resume the
         * launch.
         */
        private const val CAMERA_REQUEST_CODE = 121
        private const val MAP_KEY = "key"
        private const val MAP_VALUE = "value"
    }
}
