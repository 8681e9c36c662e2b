/*
 * Stand-in for the Unity engine's player activity. The engine can't be had here; this plain
 * Activity only lets the game's activity start, so the plug-in's calls can be made on it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
