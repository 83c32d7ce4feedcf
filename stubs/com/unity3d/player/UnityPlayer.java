// Stand-in for Unity's UnityPlayer: only the member that the plug-in reads. Not in the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
