// Stand-in for Google Play games services: the in-memory games service of this machine, shared by all clients of the app.
package com.google.android.gms.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Each area of the service (achievements, snapshots, ...) keeps its data in an object of its own
 * here. What the Play console would define (achievements, quests) is read from the class path
 * resource console.properties next to this class, when there is one.
 */
public final class GamesService {

	public interface Call<L> {
		void on(L listener);
	}

	private static final String IMAGES = "content://com.google.android.gms.games/images/";

	private static GamesService sService;

	private final Context mApp;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Properties mConsole = new Properties();
	private final HashMap<String, Player> mPlayers = new HashMap<>();
	private final ArrayList<GoogleApiClient> mClients = new ArrayList<>();
	private final HashMap<Class<?>, Object> mAreas = new HashMap<Class<?>, Object>();
	private final HashMap<String, Bitmap> mImages = new HashMap<>();
	private int mLastId;

	/** Set when the player signed out, so that the next start of the game does not sign in. */
	public boolean signedOut;

	/** Set while this machine has no network: a load that needs the servers answers STATUS_NETWORK_ERROR_NO_DATA. */
	public boolean offline;

	/** @return the service of the running app; a new app (or test) starts with an empty one */
	public static synchronized GamesService of(Context context) {
		Context app = context.getApplicationContext();
		if (sService == null || sService.mApp != app) {
			sService = new GamesService(app);
		}
		return sService;
	}

	private GamesService(Context app) {
		mApp = app;
		InputStream in = GamesService.class.getResourceAsStream("console.properties");
		if (in != null) {
			try {
				mConsole.load(in);
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public String console(String key) {
		return mConsole.getProperty(key);
	}

	/** @return the ids of the console entries of a kind, from the keys kind.id.name */
	public TreeSet<String> consoleIds(String kind) {
		TreeSet<String> ids = new TreeSet<>();
		for (String key : mConsole.stringPropertyNames()) {
			if (key.startsWith(kind + ".") && key.endsWith(".name")) {
				ids.add(key.substring(kind.length() + 1, key.length() - 5));
			}
		}
		return ids;
	}

	/** A player known to the service, created the first time the id is used */
	public synchronized Player player(String playerId) {
		Player player = mPlayers.get(playerId);
		if (player == null) {
			int at = playerId.indexOf('@');
			player = new Player(playerId, at > 0 ? playerId.substring(0, at) : playerId, Uri.parse(IMAGES + "player/" + Uri.encode(playerId)));
			mPlayers.put(playerId, player);
		}
		return player;
	}

	public synchronized String newId(String prefix) {
		return prefix + (++mLastId);
	}

	/** @return the data object of an area, which is the given empty one on first use */
	@SuppressWarnings("unchecked")
	public synchronized <T> T area(Class<?> owner, T empty) {
		if (!mAreas.containsKey(owner)) mAreas.put(owner, empty);
		return (T) mAreas.get(owner);
	}

	public synchronized void addClient(GoogleApiClient client) {
		if (!mClients.contains(client)) mClients.add(client);
	}

	public synchronized void removeClient(GoogleApiClient client) {
		mClients.remove(client);
	}

	/**
	 * Hands an event to the listeners of type L that the connected clients of a player registered,
	 * on the main looper. The client that caused the event is left out.
	 */
	public synchronized <L> void tell(String playerId, GoogleApiClient except, Class<L> type, final Call<L> call) {
		for (GoogleApiClient client : mClients) {
			L listener = client.getListener(type);
			if (client != except && listener != null && playerId.equals(client.getPlayer().getPlayerId())) {
				mMainHandler.post(() -> call.on(listener));
			}
		}
	}

	/** Keeps an image and returns its address for the {@link com.google.android.gms.common.images.ImageManager} */
	public synchronized Uri putImage(String name, Bitmap bitmap) {
		Uri uri = Uri.parse(IMAGES + Uri.encode(name) + "/" + (++mLastId));
		mImages.put(uri.toString(), bitmap);
		return uri;
	}

	/** @return the image at that address: a player's avatar (a square in a colour of its own), a kept image, or null */
	public synchronized Bitmap getImage(Uri uri) {
		String address = uri.toString();
		if (address.startsWith(IMAGES + "player/") && !mImages.containsKey(address)) {
			Bitmap avatar = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			avatar.eraseColor(0xff000000 | address.hashCode());
			mImages.put(address, avatar);
		}
		return mImages.get(address);
	}
}
