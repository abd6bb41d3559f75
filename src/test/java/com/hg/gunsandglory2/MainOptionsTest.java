/*
 * Exercises the game activity's options menu, its sound, info and debug dialogs, its key handling,
 * and the options and profile it stores, all under Robolectric. Each test gets a newly started
 * Main from GameRunner.start in startGame. GameRunner.finish in endGame ends it and also clears
 * the static flags the tests turn on. Tests that restart the game store the new controller, so the
 * After step finishes the instance that is running. Many checks read static fields of Sound and
 * GameConfig or the "options" shared preferences, so some tests set those values back before they
 * end.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.debug.DebugMenu;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainOptionsTest {

	/**
	 * Reassigned by the tests that restart the game, so endGame always finishes the latest
	 * instance.
	 */
	private ActivityController<Main> controller;
	/**
	 * The activity from the first start only; after a restart the tests go through
	 * controller.get() instead.
	 */
	private Main main;

	@Before
	public void startGame() {
		controller = GameRunner.start();
		main = controller.get();
	}

	@After
	public void endGame() {
		GameRunner.finish(controller);
	}

	/**
	 * Builds a new menu and runs both callbacks in the framework's order, so each look shows the
	 * items as built from the current settings; clickMenuItem goes through the shadow and does not
	 * use this menu.
	 */
	private Menu preparedMenu() {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void vibrationCanBeTurnedOffAndOnAgain() {
		MenuItem vibra = preparedMenu().findItem(R.id.settings_vibra);
		assertTrue(vibra.isVisible());
		assertEquals("Vibration on", vibra.getTitle().toString());

		// A false result here would mean the click never reached the activity's item handler.
		assertTrue(shadowOf(main).clickMenuItem(R.id.settings_vibra));
		vibra = preparedMenu().findItem(R.id.settings_vibra);
		assertFalse(GameConfig.ControlsConfig.VIBRA);
		assertEquals("Vibration off", vibra.getTitle().toString());
		// The icon is compared by the resource it was created from, since two drawables cannot be
		// compared directly.
		assertEquals(R.drawable.settings_vibra_off, shadowOf(vibra.getIcon()).getCreatedFromResId());
		assertTrue("an off toggle stays reachable", vibra.isVisible());
		// The default true makes this fail if the toggle was not written to the preferences at
		// once.
		assertFalse(main.getSharedPreferences("options", Context.MODE_PRIVATE).getBoolean("vibraEnabled", true));

		shadowOf(main).clickMenuItem(R.id.settings_vibra);
		assertTrue(GameConfig.ControlsConfig.VIBRA);
		assertEquals("Vibration on", preparedMenu().findItem(R.id.settings_vibra).getTitle().toString());
	}

	@Test
	public void soundDialogShowsTheSettingsAndOkSavesTheChanges() throws Exception {
		shadowOf(main).clickMenuItem(R.id.settings_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		CheckBox sfx = dialog.findViewById(R.id.sfx_checkbox);
		SeekBar sfxVolume = dialog.findViewById(R.id.sfx_volume);
		SeekBar musicVolume = dialog.findViewById(R.id.music_volume);
		assertTrue(sfx.isChecked());
		// The bars show the volumes as percentages: the checks below set progress 20 and expect
		// Sound.volumeMusic to be 0.2.
		assertEquals(75, sfxVolume.getProgress());
		assertEquals(50, musicVolume.getProgress());

		// The checkbox changes Sound.sfxEnabled at once; the second click turns it back on, so
		// only the music change is left to be saved.
		sfx.performClick();
		assertFalse(Sound.sfxEnabled);
		sfx.performClick();
		((CheckBox) dialog.findViewById(R.id.music_checkbox)).performClick();
		assertFalse(Sound.musicEnabled);
		musicVolume.setProgress(20);
		// The listener is called by hand with fromUser true, the way a drag reports progress; 20
		// becomes a volume of 0.2.
		shadowOf(musicVolume).getOnSeekBarChangeListener().onProgressChanged(musicVolume, 20, true);
		assertEquals(0.2f, Sound.volumeMusic, 0.001f);
		sfxVolume.setProgress(40);
		// The effects volume is taken when tracking stops, and that is also when the explosion
		// preview checked below plays.
		shadowOf(sfxVolume).getOnSeekBarChangeListener().onStopTrackingTouch(sfxVolume);
		assertEquals(0.4f, Sound.volumeSfx, 0.001f);
		assertTrue("the effect preview plays", shadowOf(soundPool()).wasResourcePlayed(Sound.explosionSound));

		dialog.findViewById(R.id.sound_settings_ok).performClick();
		// Runs the posted work, so the dismissal and the save have finished before the checks.
		GameRunner.idle(0);
		assertFalse(dialog.isShowing());
		assertNull(main.currentDialog);
		android.content.SharedPreferences options = main.getSharedPreferences("options", Context.MODE_PRIVATE);
		assertFalse(options.getBoolean("musicEnabled", true));
		assertEquals(0.2f, options.getFloat("volumeMusic", 0), 0.001f);
		assertEquals(0.4f, options.getFloat("volumeSfx", 0), 0.001f);
	}

	@Test
	public void soundDialogClosedByBackSavesToo() {
		shadowOf(main).clickMenuItem(R.id.settings_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.sfx_checkbox)).setChecked(false);

		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameRunner.idle(0);
		assertFalse(dialog.isShowing());
		assertFalse(main.getSharedPreferences("options", Context.MODE_PRIVATE).getBoolean("sfxEnabled", true));
	}

	@Test
	public void optionsSurviveARestart() {
		Sound.musicEnabled = false;
		Sound.volumeSfx = 0.3f;
		GameConfig.ControlsConfig.VIBRA = false;
		// Stores the values, then changes them in memory, so the values seen after the restart can
		// only come from the stored options.
		main.writeOptions();
		Sound.musicEnabled = true;
		Sound.volumeSfx = 1f;
		GameConfig.ControlsConfig.VIBRA = true;

		GameRunner.finish(controller);
		controller = GameRunner.start();
		assertFalse(Sound.musicEnabled);
		assertEquals(0.3f, Sound.volumeSfx, 0.001f);
		assertFalse(GameConfig.ControlsConfig.VIBRA);
		// Vibration is turned back on and written again, so the stored options hold the default
		// once more.
		GameConfig.ControlsConfig.VIBRA = true;
		controller.get().writeOptions();
	}

	@Test
	public void infoDialogShowsTheGameAndOpensThePrivacyPolicy() {
		shadowOf(main).clickMenuItem(R.id.settings_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(info).getMessage().toString();
		// The message is checked piece by piece; on a failure the assertion message shows the
		// whole text.
		assertTrue(text, text.contains("Copyright") && text.contains("vendor") && text.contains("\nGame\n")
				&& text.contains("Support") && text.endsWith("v1.4.11"));
		assertEquals("Privacy Policy", info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The negative button closes the dialog and starts a view intent for the privacy page.
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameRunner.idle(0);
		assertFalse(info.isShowing());
		assertNull(main.currentDialog);
		Intent privacy = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://play.example/privacy", privacy.getDataString());
	}

	@Test
	public void infoDialogClosesWithOkAndWithBack() {
		shadowOf(main).clickMenuItem(R.id.settings_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is closed once with OK and, after it is opened again, once with back; both
		// paths must clear currentDialog.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameRunner.idle(0);
		assertFalse(info.isShowing());

		shadowOf(main).clickMenuItem(R.id.settings_info);
		info = ShadowAlertDialog.getLatestAlertDialog();
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameRunner.idle(0);
		assertFalse(info.isShowing());
		assertNull(main.currentDialog);
	}

	@Test
	public void debugMenuOnlyWithTheDebugFlag() {
		// Hidden by default; GameRunner.finish resets the flag, so the true set below does not
		// leak into later tests.
		assertFalse(preparedMenu().findItem(R.id.settings_debug).isVisible());

		GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU = true;
		assertTrue(preparedMenu().findItem(R.id.settings_debug).isVisible());
		shadowOf(main).clickMenuItem(R.id.settings_debug);
		Dialog debug = ShadowDialog.getLatestDialog();
		assertTrue(debug instanceof DebugMenu);
		assertTrue(debug.isShowing());
		// The dialog's text view is taken as the first child of its content view.
		TextView values = (TextView) ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(values.getText().toString(), values.getText().toString().contains("Vibration: true"));
	}

	@Test
	public void keysFollowTheGameStart() {
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(main.gameStarted);
		assertFalse("menu goes to the framework", main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertTrue("back is swallowed", main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse("volume stays with the system", main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
		// Any other key is taken by the game.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		main.gameStarted = false;
		assertTrue("menu is swallowed before the start", main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		main.gameStarted = true;

		// With zoom mode on, the volume keys are taken by the game and scale the map just made: up
		// goes from 1 to 1.05, and down returns to 1.
		BackgroundMap.MAP_ENABLE_ZOOM_MODE = true;
		try {
			BackgroundMap map = new BackgroundMap();
			map.setScale(1f);
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
			assertEquals(1.05f, map.scale(), 0.0001f);
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
			assertEquals(1f, map.scale(), 0.0001f);
		} finally {
			// Reset in finally so a failed check does not leave zoom mode on for other tests.
			BackgroundMap.MAP_ENABLE_ZOOM_MODE = false;
		}
	}

	@Test
	public void configurationChangesReachTheGameOnTheNextFrame() {
		final List<Object> messages = new ArrayList<Object>();
		// Records each message as "id data", so message 3 carrying this configuration can be
		// looked up as a string.
		GameEventDispatcher.MessageReceiver receiver = (messageId, data) -> messages.add(messageId + " " + data);
		GameEventDispatcher.sharedDispatcher().addReceiver(receiver);
		android.content.res.Configuration config = new android.content.res.Configuration(main.getResources().getConfiguration());
		main.onConfigurationChanged(config);
		// The change is delivered on a later frame, not during the call; the 50 ms idle below lets
		// that frame run.
		assertFalse("not before the engine's frame", messages.contains("3 " + config));
		GameRunner.idle(50);
		// Removed before the assertion, so a failure does not leave the receiver registered.
		GameEventDispatcher.sharedDispatcher().removeReceiver(receiver);
		assertTrue(messages.contains("3 " + config));
	}

	@Test
	public void aFailedExtraValuesDownloadKeepsTheStoredWeights() {
		// The weights are stored while no game is running; the next start runs the download at
		// once, and it is expected to fail and leave 4 and 9 in place.
		GameRunner.finish(controller);
		RuntimeEnvironment.getApplication().getSharedPreferences("EXTRA_VALUES", Context.MODE_PRIVATE).edit()
				.putInt("InterstitialWAM", 4).putInt("InterstitialWCB", 9).commit();
		controller = GameRunner.start();
		assertEquals(4, UserProfile.weightInterstitialAdmob);
		assertEquals(9, UserProfile.weightInterstitialChartboost);
	}

	@Test
	public void deviceUuidIsMadeOnceAndRestored() {
		// The first start creates the id and stores it under UniqueIdent; a restart must read it
		// back rather than make a new one.
		String uuid = main.getUuid().toString();
		assertEquals(uuid, main.getSharedPreferences("options", Context.MODE_PRIVATE).getString("UniqueIdent", null));
		GameRunner.finish(controller);
		controller = GameRunner.start();
		assertEquals(uuid, controller.get().getUuid().toString());
	}

	@Test
	public void pausingSavesTheProfile() {
		UserProfile profile = UserProfile.currentProfile();
		assertNotNull(profile);
		int coins = profile.gloryCoins();
		profile.addGloryCoins(7);
		// Pausing writes the profile; loadCurrentProfile reads it back from storage, so a profile
		// change only in memory would not pass.
		controller.pause();
		assertEquals(coins + 7, UserProfile.loadCurrentProfile(UserProfile.DEFAULT_PROFILE_NAME).gloryCoins());
		// Resumed again so that endGame can pause it from the normal state.
		controller.resume();
	}

	/**
	 * Reads the private static sPool by reflection, so the test can ask its shadow which sounds
	 * were played.
	 */
	private static SoundPool soundPool() throws Exception {
		Field pool = Sound.class.getDeclaredField("sPool");
		pool.setAccessible(true);
		return (SoundPool) pool.get(null);
	}
}
