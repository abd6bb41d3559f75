/*
 * Shows a plain dialog whose single TextView lists the sound and vibration settings, the current
 * profile's coins and air drops, and the app's UUID. The text is built only when prepareValues
 * runs, so it reflects the settings at that moment and not later changes.
 */
package com.hg.gunsandglory2.debug;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.Sound;

/**
 * Debug dialog that shows the current settings.
 */
public class DebugMenu extends Dialog {

	private final TextView mValues;

	public DebugMenu(Context context) {
		super(context);
		setTitle("Debug");
		mValues = new TextView(context);
		setContentView(mValues);
	}

	/** Fills the dialog from the current settings */
	public void prepareValues() {
		// Each line ends with a newline except the last UUID line.
		final StringBuilder values = new StringBuilder();
		values.append("Music: ").append(Sound.musicEnabled).append(" ").append(Sound.volumeMusic).append("\n");
		values.append("Sfx: ").append(Sound.sfxEnabled).append(" ").append(Sound.volumeSfx).append("\n");
		values.append("Vibration: ").append(GameConfig.ControlsConfig.VIBRA).append("\n");
		final UserProfile profile = UserProfile.currentProfile();
		// Without a loaded profile, the profile line is left out and the rest is still shown.
		if (profile != null) {
			values.append("Profile: ").append(profile.profileName()).append(", ").append(profile.gloryCoins())
					.append(" coins, ").append(profile.airDrops()).append(" air drops\n");
		}
		values.append("UUID: ").append(Main.getInstance().getUuid());
		mValues.setText(values.toString());
	}
}
