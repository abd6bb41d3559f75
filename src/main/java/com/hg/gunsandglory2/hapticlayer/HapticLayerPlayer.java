/*
 * Holds one haptic effect's id, priority and fallback vibration time, plus the native handle that
 * HapticLayer assigns each time the effect plays. play and stop hand the player to the shared
 * HapticLayer.
 */
package com.hg.gunsandglory2.hapticlayer;

public class HapticLayerPlayer {

	private int priority_;
	private int effectId_;
	/**
	 * Zero until the first play, and set back to zero by HapticLayer.stopAll.
	 */
	private int effectHandle_;
	private float vibraFallbackTime_;

	private HapticLayerPlayer() {

	}

	public static HapticLayerPlayer createWithEffectId(int effectId,
			int priority, float vibraFallbackTime) {
		HapticLayerPlayer ret = new HapticLayerPlayer();

		// initWithEffectId always returns true, so this never yields null.
		if (!ret.initWithEffectId(effectId, priority, vibraFallbackTime)) {
			ret = null;
		}

		return ret;
	}

	public boolean initWithEffectId(int effectId, int priority,
			float vibraFallbackTime) {
		priority_ = priority;
		effectId_ = effectId;
		vibraFallbackTime_ = vibraFallbackTime;

		return true;
	}

	public void play() {
		HapticLayer.sharedInstance().playEffect(this);
	}

	public void stop() {
		HapticLayer.sharedInstance().stop(this);
	}

	public int getPriority() {
		return priority_;
	}

	public int getEffectHandle() {
		return effectHandle_;
	}

	public void setEffectHandle(int effectHandle) {
		this.effectHandle_ = effectHandle;
	}

	public int getEffectId() {
		return effectId_;
	}

	public float getVibraFallbackTime() {
		return vibraFallbackTime_;
	}
}
