package com.hg.framework;

import android.content.Intent;

/** Receives the activity results for the request codes it registered at the {@link PluginRegistry}. */
public interface IActivityResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
