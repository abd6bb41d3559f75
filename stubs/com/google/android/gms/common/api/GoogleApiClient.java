// Stand-in for Google Play games services: an app's connection to the games service of this machine, for the signed-in player.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.Player;

import java.util.HashMap;

public class GoogleApiClient {

	/** The API flags that a client is built with */
	public static final int API_GAMES = 1;
	public static final int API_SNAPSHOTS = 4;

	private final GamesService mService;
	private final int mApis;
	private final HashMap<Class<?>, Object> mListeners = new HashMap<Class<?>, Object>();
	private Player mPlayer;

	public GoogleApiClient(Context context, int apis) {
		mService = GamesService.of(context);
		mApis = apis;
	}

	public boolean isConnected() {
		return mPlayer != null;
	}

	/** The service, without checking the connection */
	public GamesService getService() {
		return mService;
	}

	/** The service for a call that needs the connection and the given API */
	public GamesService service(int api) {
		if (mPlayer == null) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		if ((mApis & api) == 0) throw new IllegalStateException("The API " + api + " was not requested for this client.");
		return mService;
	}

	/** @return the signed-in player, or null */
	public Player getPlayer() {
		return mPlayer;
	}

	public void connect(Player player) {
		mPlayer = player;
		mService.addClient(this);
	}

	public void disconnect() {
		mPlayer = null;
		mService.removeClient(this);
	}

	public synchronized <L> void setListener(Class<L> type, L listener) {
		if (listener == null) mListeners.remove(type);
		else mListeners.put(type, listener);
	}

	public synchronized <L> L getListener(Class<L> type) {
		return type.cast(mListeners.get(type));
	}
}
