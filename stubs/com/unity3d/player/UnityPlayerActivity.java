// Stand-in for Unity's UnityPlayerActivity (Unity is not rebuilt here): an Activity that,
// as Unity's own player does, makes itself UnityPlayer.currentActivity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Unity's activity, this one builds no UnityPlayer view.
		UnityPlayer.currentActivity = this;
	}
}
