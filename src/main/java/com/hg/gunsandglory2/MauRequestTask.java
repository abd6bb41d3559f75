/*
 * Sends a single HTTP request to a statistics endpoint when a timer runs it; the URL is built from
 * the activity's package name and its mUuid value as a query parameter. Opening the input stream
 * sends the request, and the response is not read. Failures are logged only when the debug menu is
 * enabled and are otherwise ignored, and the connection is disconnected in every case.
 */
package com.hg.gunsandglory2;

import android.util.Log;

import com.hg.gunsandglory2.config.GameConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;

/**
 * Timer task that sends the MAU request
 */
class MauRequestTask extends TimerTask {
	/**
	 * activity to send from
	 */
	final MainActivity activity;
	
	/**
	 * @param activity
	 * 	the activity to send from
	 */
	MauRequestTask(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	/** @see java.lang.Runnable#run() */
	@Override
	public void run() {
		final StringBuffer  uri = new StringBuffer();

		// The URL has the form endpoint + package name + "?guid=" + id.
		uri.append("http://stats.example/");
		uri.append(activity.getPackageName());
		uri.append("?guid=");
		uri.append(activity.mUuid.toString());

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(uri.toString());
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

			new BufferedInputStream(urlConnection.getInputStream());
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.d(MainActivity.TAG, "MAU request: " + url.toString());
			}

		} catch (MalformedURLException e) {
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.e(MainActivity.TAG, "MAU failure - bad url!", e);
			}
		} catch (IOException e) {
			if(GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) {
				Log.e(MainActivity.TAG, "MAU failure - connection", e);
			}
		} finally {
			// The null check covers a URL that fails to parse before any connection exists.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
