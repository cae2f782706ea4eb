package com.dralarix.gbg.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The example's host app: Cordova's own activity, as a Cordova app's MainActivity is. Its
 * res/xml/config.xml names the Gbg feature; the web page's part is played by CordovaJavaScript.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme must be set before super.onCreate, which builds the views with it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
