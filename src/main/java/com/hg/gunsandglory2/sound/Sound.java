package com.hg.gunsandglory2.sound;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;

import java.util.ArrayList;

/**
 * Music and sound effects. Music loops while it is switched on with a volume above zero and the
 * system has not paused the game; effects play while they are switched on.
 */
public class Sound {

	public static boolean musicEnabled = true;
	public static boolean sfxEnabled = true;
	public static float volumeMusic = 0.5f;
	public static float volumeSfx = 0.75f;

	public static final int explosionSound = R.raw.explosion;
	private static final int music = R.raw.music;

	private static SoundPool sPool;
	/** pool sound ids by resource id */
	private static final android.util.SparseIntArray sSoundIds = new android.util.SparseIntArray();
	private static final ArrayList<Integer> sSfxStreams = new ArrayList<Integer>();
	private static int sMusicStream = 0;
	private static boolean sSystemPaused = false;

	private static SoundPool pool() {
		if (sPool == null) {
			sPool = new SoundPool.Builder()
					.setMaxStreams(8)
					.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
					.build();
			// music that was asked for before its sound was loaded starts once it is
			sPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0 && sampleId == sSoundIds.get(music)) {
						updateSettings();
					}
				}
			});
			sSoundIds.put(explosionSound, sPool.load(Main.getInstance(), explosionSound, 1));
			sSoundIds.put(music, sPool.load(Main.getInstance(), music, 1));
		}
		return sPool;
	}

	/** Plays an effect, given by its resource id, at the effects volume. */
	public static void startSound(int sound) {
		if (sfxEnabled && volumeSfx > 0) {
			final int stream = pool().play(sSoundIds.get(sound), volumeSfx, volumeSfx, 1, 0, 1f);
			if (stream != 0) {
				sSfxStreams.add(stream);
			}
		}
	}

	public static void stopAllSfx() {
		if (sPool != null) {
			for (int stream : sSfxStreams) {
				sPool.stop(stream);
			}
		}
		sSfxStreams.clear();
	}

	public static void updateVolumes() {
		if (sMusicStream != 0) {
			sPool.setVolume(sMusicStream, volumeMusic, volumeMusic);
		}
	}

	/** Starts or stops the music to follow its switch, its volume and the system pause. */
	public static void updateSettings() {
		final boolean play = musicEnabled && volumeMusic > 0 && !sSystemPaused;
		if (play && sMusicStream == 0) {
			sMusicStream = pool().play(sSoundIds.get(music), volumeMusic, volumeMusic, 0, -1, 1f);
		} else if (!play && sMusicStream != 0) {
			sPool.stop(sMusicStream);
			sMusicStream = 0;
		}
	}

	public static void onSystemPause() {
		sSystemPaused = true;
		stopAllSfx();
		updateSettings();
	}

	public static void onSystemResume() {
		sSystemPaused = false;
		updateSettings();
	}

	public static void dispose() {
		if (sPool != null) {
			sPool.release();
			sPool = null;
		}
		sSoundIds.clear();
		sSfxStreams.clear();
		sMusicStream = 0;
	}
}
