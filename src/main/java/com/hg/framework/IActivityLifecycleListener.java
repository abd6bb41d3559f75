package com.hg.framework;

/** Receives the lifecycle calls of the game activity, see {@link PluginRegistry}. */
public interface IActivityLifecycleListener {

	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();
}
