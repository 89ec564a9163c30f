/*
 * Cordova start activity: after the base setup, it loads the configured launch URL.
 */
package com.obrelor.artofdriving;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);

    }
}
