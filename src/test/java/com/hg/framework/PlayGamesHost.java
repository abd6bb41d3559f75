package com.hg.framework;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.games.GameHelper;
import com.hg.framework.manager.ModuleBackend;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The host's part for the Google Play backends, shared by the library example and the tests: the
 * Google account of the machine, backends built the way the managers build them, the Play Games
 * screens answered as a player would, a second device, and the events of the managers' listeners.
 */
class PlayGamesHost {

	/** One line per event, e.g. "onLogin(sg, ann@example.com)" */
	final List<String> events = new ArrayList<String>();
	/** The arguments of each event, in the same order */
	final List<Object[]> values = new ArrayList<Object[]>();
	final Activity activity;
	private final boolean mPrint;

	PlayGamesHost(Activity activity, boolean print) {
		this.activity = activity;
		mPrint = print;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Makes the given account the only Google account of the machine (none for null). */
	void account(String name) {
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		if (name != null) shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
	}

	/** Builds a backend through its (String, HashMap) constructor, as the managers' registry does, and initialises it. */
	@SuppressWarnings("unchecked")
	static <B extends ModuleBackend> B create(String className, String moduleIdentifier, String... keysAndValues) throws Exception {
		final HashMap<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
		final B backend = (B) Class.forName(className).getConstructor(String.class, HashMap.class).newInstance(moduleIdentifier, data);
		backend.init();
		return backend;
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** @return a match to which the player of another device invites ann, passing her the turn after his first */
	static String invite(GameHelper from, String turn) {
		final String match = Games.TurnBasedMultiplayer.createMatch(from.getApiClient(), TurnBasedMatchConfig.builder()
				.addInvitedPlayers(new ArrayList<String>(Arrays.asList("ann@example.com"))).build()).await().getMatch().getMatchId();
		Games.TurnBasedMultiplayer.takeTurn(from.getApiClient(), match, bytes(turn), "p_2");
		return match;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** @return a listener of the given types that records (and prints) each call */
	@SuppressWarnings("unchecked")
	<L> L listener(Class<L> type) {
		return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
			final StringBuilder line = new StringBuilder(method.getName()).append('(');
			for (int i = 0; args != null && i < args.length; i++) line.append(i > 0 ? ", " : "").append(format(args[i]));
			events.add(line.append(')').toString());
			values.add(args);
			if (mPrint) System.out.println("    " + line);
			return null;
		});
	}

	/** Lets the main looper run; @return the events until now, which are then forgotten */
	List<String> take() {
		idle();
		final List<String> taken = new ArrayList<String>(events);
		events.clear();
		values.clear();
		return taken;
	}

	/** @return the arguments of the last event with that name */
	Object[] last(String eventName) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).startsWith(eventName + "(")) return values.get(i);
		}
		throw new AssertionError("no event " + eventName + " in " + events);
	}

	/** @return the Play Games screen that the backend started for a result */
	ShadowActivity.IntentForResult screen() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Closes a screen with a result, which reaches the backend through the PluginRegistry. */
	void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
		idle();
	}

	/** Signs in another device of the given account (games and snapshots); the machine's account stays as it was. */
	GameHelper device(String accountName) {
		idle();
		final Account[] before = AccountManager.get(activity).getAccountsByType("com.google");
		account(accountName);
		final GameHelper device = new GameHelper(activity, 1 | 4, 0, 0);
		device.setup((GameHelper.GameHelperListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GameHelper.GameHelperListener.class}, (proxy, method, args) -> null));
		device.onStart(activity);
		idle();
		account(null);
		for (Account account : before) shadowOf(AccountManager.get(activity)).addAccount(account);
		return device;
	}

	/** Values as text: byte arrays as text or their size, lists and arrays by element, the framework's objects by their public fields */
	static String format(Object value) {
		if (value instanceof byte[]) {
			final byte[] bytes = (byte[]) value;
			final String text = new String(bytes, StandardCharsets.UTF_8);
			final boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
			return text.matches("[ -~]*") ? "\"" + text + "\"" : "<" + bytes.length + " bytes" + (png ? " of PNG>" : ">");
		}
		if (value != null && value.getClass().isArray()) {
			final ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
			value = list;
		}
		if (value instanceof Collection) {
			final StringBuilder text = new StringBuilder("[");
			for (Object element : (Collection<?>) value) text.append(text.length() > 1 ? ", " : "").append(format(element));
			return text.append(']').toString();
		}
		if (value != null && value.getClass().getName().startsWith("com.hg.framework.manager.") && !value.getClass().isEnum()) {
			final StringBuilder text = new StringBuilder("{");
			try {
				for (Field field : value.getClass().getFields()) {
					if (Modifier.isStatic(field.getModifiers())) continue;
					text.append(text.length() > 1 ? " " : "").append(field.getName()).append('=').append(format(field.get(value)));
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return text.append('}').toString();
		}
		return String.valueOf(value);
	}
}
