/*
 * Installs a global TintManager configured with a bundled font path when the process starts,
 * before any activity runs.
 */
package com.evveto.smoothplayer;

import android.app.Application;

import com.evveto.smoothplayer.tint.TintManager;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		TintManager.setInstance(new TintManager.Builder()
				.setFontPath("fonts/Josefin_Sans/JosefinSans-Regular.ttf")
				.build());
	}
}
