package com.dralarix.gbg.example

import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * What cordova.js does in the host's web view, through Cordova's prompt bridge: it opens the bridge
 * ("gap_init:"), calls a plugin ("gap:", which Cordova hands to its PluginManager's exec) and polls
 * ("gap_poll:") the messages that plugins send back to JavaScript.
 */
class CordovaJavaScript(activity: MainActivity) {

    /**
     * CordovaActivity puts its web view first in the content view; the cast fails if anything else
     * sits there.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * Declared after webView because prompt reads it during construction. Opening the bridge
     * returns the secret that each later gap: and gap_poll: call sends back.
     */
    private val secret = prompt("", "gap_init:0")
    private var callbackId = 0

    /**
     * cordova.exec(success, error, service, action, args) with the callback id service + count;
     * returns the messages that the call sends back at once.
     */
    fun exec(service: String, action: String, vararg args: String): String =
        prompt(JSONArray(args.toList()).toString(), "gap:" + JSONArray(listOf(secret.toInt(), service, action, service + ++callbackId)))

    /** The messages waiting for JavaScript, in Cordova's encoding (status, keep-callback, callback id, payload). */
    fun poll(): String = prompt("", "gap_poll:$secret")

    private fun prompt(message: String, defaultValue: String): String {
        val result = JsPromptResult { }
        // The page that asks is the one the host loaded
        shadowOf(webView).webChromeClient.onJsPrompt(webView, webView.url, message, defaultValue, result)
        // A prompt the client leaves unanswered has no string result, so callers get an empty
        // string.
        return result.stringResult ?: ""
    }
}
