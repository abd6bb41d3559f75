/*
 * Checks framework parts shared by all modules: the start-up check of the host's package name,
 * modules built by class name through DialogManager with their configuration, listener
 * registration, the routing of activity results by request code, and the mapping of native log
 * levels. The managers and PluginRegistry keep their state statically, so tests that register
 * something unregister or dispose it afterwards.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.listener.IDialogBackendListener;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkCoreTest {

	/**
	 * Reports a different package name, so the start-up check of the content provider authority
	 * must reject this host.
	 */
	public static class WrongPackageHost extends Application {
		@Override
		public String getPackageName() {
			return "com.example.other";
		}
	}

	/**
	 * requestDialog takes the request type as its ordinal.
	 */
	private static final int FORCED = DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal();

	@Test
	public void startupChecksTheContentProviderAuthority() {
		LibraryExample.Host host = Robolectric.buildActivity(LibraryExample.Host.class).setup().get();
		assertSame(host, FrameworkWrapper.getActivity());

		try {
			// create() alone is enough, because the check already fails during it.
			Robolectric.buildActivity(WrongPackageHost.class).create();
			fail("a wrong authority must fail the start-up");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("content provider authority"));
		}
	}

	@Test
	public void modulesAreBuiltFromTheirClassNamesWithTheirData() {
		Robolectric.buildActivity(LibraryExample.Host.class).setup();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("purchase.store.item", "coins_01");

		// Without "purchase.store.module" the module is not created, so a request for its
		// identifier returns false.
		DialogManager.create("NoModule", "com.hg.framework.dialog.DialogBackendPurchaseItem", data);
		assertFalse("creation refused without the store module", DialogManager.requestDialog("NoModule", FORCED));
		// An unknown class name fails the same way, without throwing.
		DialogManager.create("Missing", "com.hg.framework.dialog.NoSuchBackend", data);
		assertFalse(DialogManager.requestDialog("Missing", FORCED));

		data.put("purchase.store.module", "MyBilling");
		DialogManager.create("Purchase", "com.hg.framework.dialog.DialogBackendPurchaseItem", data);
		// With the store module named, create and init make the dialog requestable; after dispose
		// the identifier is unknown again.
		DialogManager.init("Purchase");
		assertTrue(DialogManager.requestDialog("Purchase", FORCED));
		DialogManager.dispose("Purchase");
		assertFalse(DialogManager.requestDialog("Purchase", FORCED));
	}

	@Test
	public void eventsReachEachRegisteredListenerOnce() {
		final List<String> events = new ArrayList<String>();
		IDialogBackendListener listener = new IDialogBackendListener() {
			@Override
			public void onDialogButtonPressed(String moduleIdentifier, int buttonNumber) {
				events.add(moduleIdentifier + ":" + buttonNumber);
			}
		};
		DialogManager.registerBackendListener(listener);
		// Registering the same listener twice still delivers each event once.
		DialogManager.registerBackendListener(listener);
		DialogManager.fireOnDialogButtonPressed("MyRateMe", 1);
		DialogManager.unregisterBackendListener(listener);
		// After unregistering, the listener gets nothing, so exactly one event is expected.
		DialogManager.fireOnDialogButtonPressed("MyRateMe", 0);

		assertEquals(List.of("MyRateMe:1"), events);
	}

	@Test
	public void activityResultsReachTheListenerOfTheirRequestCode() {
		LibraryExample.Host host = Robolectric.buildActivity(LibraryExample.Host.class).setup().get();
		final List<String> results = new ArrayList<String>();
		IActivityResultListener first = (requestCode, resultCode, data) -> results.add("first " + resultCode);
		IActivityResultListener second = (requestCode, resultCode, data) -> results.add("second " + resultCode);
		int firstCode = PluginRegistry.registerActivityResultListener(first);
		int secondCode = PluginRegistry.registerActivityResultListener(second);
		// Each listener gets its own request code, so the two must differ.
		assertNotEquals(firstCode, secondCode);

		host.onActivityResult(secondCode, 7, new Intent());
		PluginRegistry.unregisterActivityResultListener(firstCode);
		// This code has no listener any more, so the result is dropped.
		host.onActivityResult(firstCode, 8, null);
		assertEquals(List.of("second 7"), results);

		// The code freed above is handed out again, not a new one.
		assertEquals("a freed code is handed out again", firstCode, PluginRegistry.registerActivityResultListener(first));
		PluginRegistry.unregisterActivityResultListener(firstCode);
		PluginRegistry.unregisterActivityResultListener(secondCode);
	}

	@Test
	public void nativeLogMapsItsFiveLevels() {
		ShadowLog.clear();
		// Six levels, 0 to 5, are logged, but only five entries are expected under the tag.
		for (int level = 0; level <= 5; level++) {
			FrameworkWrapperPlatform.nativeLog(level, "level " + level);
		}
		List<Integer> types = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HG-Framework")) {
			types.add(item.type);
		}
		// The five entries are in logging order, rising from verbose to error.
		assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), types);
	}
}
