// Stand-in for Google Play games services: signs the player of this machine's Google account in to the in-memory games service.
package com.google.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;

/**
 * The player is the first Google account of the machine (AccountManager); without one, sign-in
 * fails. Sign-in happens on the main looper after onStart or beginUserInitiatedSignIn. After the
 * player signs out, onStart no longer signs in until the player signs in again.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInSucceeded(GameHelper helper);

		void onSignInFailed();

		void onSignOut();

		/** a screen started with the unused result code was closed */
		void onClosedUI();

		void onPlayServicesWillStop();
	}

	private final Context mContext;
	private final GoogleApiClient mClient;
	private final int mUnusedResultCode;
	private GameHelperListener mListener;
	private boolean mConnecting;

	/** @param clients the APIs to use: 1 games, 4 snapshots */
	public GameHelper(Activity activity, int clients, int handleErrorResultCode, int unusedResultCode) {
		mContext = activity.getApplicationContext();
		mClient = new GoogleApiClient(activity, clients);
		mUnusedResultCode = unusedResultCode;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	public void onStart(Activity activity) {
		if (!mClient.getService().signedOut) connect();
	}

	/** Disconnects without signing out. */
	public void onStop() {
		mConnecting = false;
		mClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		mClient.getService().signedOut = false;
		if (isSignedIn()) {
			mListener.onSignInSucceeded(this);
		} else {
			connect();
		}
	}

	public void signOut() {
		if (isSignedIn()) {
			mClient.disconnect();
			mClient.getService().signedOut = true;
			mListener.onSignOut();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mUnusedResultCode) mListener.onClosedUI();
		checkForSignOut(resultCode);
	}

	/** The player signed out in a Play Games screen. */
	public void checkForSignOut(int resultCode) {
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) signOut();
	}

	// What a Play Games notification hands to the game it starts; the stand-in sends no notifications.

	public ArrayList<GameRequest> getRequests() {
		return null;
	}

	public Quest getQuest() {
		return null;
	}

	public void clearQuest() {
	}

	public boolean hasSnapshot() {
		return false;
	}

	public SnapshotMetadata getSnapshot() {
		return null;
	}

	public boolean isNewSnapshot() {
		return false;
	}

	public TurnBasedMatch getTurnBasedMatch() {
		return null;
	}

	private void connect() {
		if (mConnecting || isSignedIn()) return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) return;
				mConnecting = false;
				Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
				if (accounts.length == 0) {
					mListener.onSignInFailed();
				} else {
					mClient.connect(mClient.getService().player(accounts[0].name));
					mListener.onSignInSucceeded(GameHelper.this);
				}
			}
		});
	}
}
