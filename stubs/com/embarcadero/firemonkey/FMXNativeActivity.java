/*
 * Stand-in for the FireMonkey (Delphi) engine's activity, which draws the app's screen in native
 * code that is not part of this project. Here it is a plain Activity, so the Java side runs alone.
 */
package com.embarcadero.firemonkey;

import android.app.Activity;

public class FMXNativeActivity extends Activity {
}
