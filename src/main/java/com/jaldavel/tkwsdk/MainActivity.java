/*
 * Hosts the Unity player and relays each overridden Android lifecycle and system callback to the
 * matching static method on SDK. The superclass handler always runs first, so Unity's own handling
 * comes before SDK's. Only onActivityResult also passes the activity itself; the other callbacks
 * forward their arguments unchanged.
 */
package com.jaldavel.tkwsdk;

import android.content.Intent;
import android.os.Bundle;

import com.jaldavel.sdk.SDK;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDK.onCreate();
    }

    @Override
    public void onStart() {
        super.onStart();
        SDK.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SDK.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        SDK.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SDK.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        SDK.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SDK.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is passed to SDK as received; this method does not call setIntent, so
        // getIntent() still returns the launching intent.
        super.onNewIntent(intent);
        SDK.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDK.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SDK.onRequestPermissionsResult can throw the checked JSONException, which this framework
        // override cannot declare. A failure is therefore only printed as a stack trace, and the
        // activity keeps running.
        try {
            SDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
