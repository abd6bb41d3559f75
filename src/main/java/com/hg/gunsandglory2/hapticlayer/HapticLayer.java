/*
 * Singleton front end to the native hapticlayer library that tracks at most one effect at a time.
 * Players call playEffect and stop, and a new effect replaces a still-playing one only if its
 * priority is strictly higher. The device handle opens lazily in openDevice; pause pauses the
 * current effect and closes the device, and resume reopens it and resumes that effect. playEffect,
 * stop, stopAll, pause and resume do nothing while CAN_ENABLE_VIBRA is false.
 */
package com.hg.gunsandglory2.hapticlayer;

import android.content.Context;

import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.config.GameConfig;

public class HapticLayer {

	private HapticLayerPlayer currentPlayer;
	private boolean hasDeviceHandle;
	private static HapticLayer sharedInstance;
	static { System.loadLibrary("hapticlayer"); }

	private HapticLayer() {
		openDevice();
	}

	/**
	 * Only clears the Java-side state; the native device is not closed here, so the next
	 * openDevice asks the library for a handle again.
	 */
	public void close() {
		this.hasDeviceHandle = false;
		this.currentPlayer = null;
	}

	public static HapticLayer sharedInstance() {
		if (null == sharedInstance) {
			sharedInstance = new HapticLayer();
		}
		return sharedInstance;
	}

	public void playEffect(HapticLayerPlayer player) {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			if (openDevice()) {

				int newEffectHandle;

				if (currentPlayer != null) {
					// Example: a current effect of priority 2 and a new one of priority 5 stops
					// the current effect and plays the new one; with equal priorities the current
					// one keeps playing and the new request is dropped.
					if (jniIsPlaying(currentPlayer.getEffectHandle())) {
						if (currentPlayer == player) {
							return;
						}
						// stop the current effect only if the new one has a
						// higher priority, otherwise ignore the new one
						if (currentPlayer.getPriority() < player.getPriority())
							jniStop(currentPlayer.getEffectHandle());
						else
							return;
					}

					// Reached only when the old effect had already ended or was just stopped.
					currentPlayer = null;
				}

				// The player's previous handle goes to the library, and the handle it returns
				// replaces it on the player.
				newEffectHandle = jniPlayEffect(player.getEffectHandle(),
						player.getPriority(), player.getEffectId());

				player.setEffectHandle(newEffectHandle);
				currentPlayer = player;
			}
		}

	}

	public void stop(HapticLayerPlayer player) {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			jniStop(player.getEffectHandle());
			if (player == currentPlayer) {
				currentPlayer = null;
			}
		}

	}

	public void stopAll() {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			if (currentPlayer != null) {
				jniStop(currentPlayer.getEffectHandle());
				currentPlayer.setEffectHandle(0);
				currentPlayer = null;
			}
		}

	}

	public void pause() {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			if (currentPlayer != null)
				jniPause(currentPlayer.getEffectHandle());
			closeDevice();
		}
	}

	public void resume() {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			if (openDevice()) {
				if (hasDeviceHandle && currentPlayer != null) {
					jniResume(currentPlayer.getEffectHandle());
				}
			}
		}
	}

	private native boolean jniOpenDevice(Context cppContext);

	private native void jniCloseDevice();

	private native int jniPlayEffect(int effectHandle, int priority,
			int effectId);

	private native void jniStop(int effectHandle);

	private native boolean jniIsPlaying(int effectHandle);

	private native boolean jniIsPaused(int effectHandle);

	private native void jniPause(int effectHandle);

	private native void jniResume(int effectHandle);

	private native void jniTerminate();

	private boolean openDevice() {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			if (!hasDeviceHandle)
				hasDeviceHandle = jniOpenDevice(Main.instance);
			return hasDeviceHandle;
		}
		return false;
		
	}

	private void closeDevice() {
		if (GameConfig.ControlsConfig.CAN_ENABLE_VIBRA) {
			jniCloseDevice();
			hasDeviceHandle = false;
		}
	}
}
