// Stand-in for Unity's UnityPlayerActivity, the game's activity. Not in the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
