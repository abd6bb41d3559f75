/*
 * Tests the cloud-storage backend's snapshot rules by driving its operations and comparing the
 * listener events it records, in order, as strings such as "onOpenSnapshotSuccess(cs, slot1,
 * true)". setUp registers a recording listener with CloudStorageManager, adds an account, creates
 * the backend and drains the start-up events, so each test begins with an empty event list.
 * Results arrive only when PlayGamesHost.idle() runs, so a step that depends on an earlier one
 * idles first. The conflict tests open a second device on the same account and write the snapshot
 * there, so the backend's copy goes stale.
 */
package com.hg.framework;

import static com.hg.framework.PlayGamesHost.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;
import com.hg.framework.listener.ICloudStorageBackendListener;
import com.hg.framework.manager.CloudStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's runner provides the activity, looper and shadows that the host and the backend run
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudStorageBackendGooglePlayTest {

	/**
	 * Records every listener call and hands out devices, screens and recorded events.
	 */
	private PlayGamesHost host;
	private ICloudStorageBackendListener listener;
	/**
	 * Built afresh in setUp for each test, so no opened or loaded snapshot carries over between
	 * tests.
	 */
	private CloudStorageBackendGooglePlay backend;

	@Before
	public void setUp() throws Exception {
		host = new PlayGamesHost(Robolectric.buildActivity(LibraryExample.Host.class).setup().get(), false);
		// The proxy turns each call on the listener into an event string that take() and last()
		// read back.
		listener = host.listener(ICloudStorageBackendListener.class);
		// Registered before the backend exists, so events raised while it is created are caught as
		// well.
		CloudStorageManager.registerBackendListener(listener);
		// The account is added before create, so the backend finds it when it starts.
		host.account("ann@example.com");
		// "cs" is the module identifier, which is why every expected event starts with "cs"; the
		// remaining arguments are configuration key/value pairs.
		backend = PlayGamesHost.create("com.hg.framework.CloudStorageBackendGooglePlay", "cs", "googleplay.request.cloud.api", "true");
		// Drops the start-up events so that assertions see only the test's own calls.
		host.take();
	}

	@After
	public void tearDown() {
		// Dispose comes before unregistering; the listener lives in the manager's static list and
		// would otherwise reach later tests.
		backend.dispose();
		CloudStorageManager.unregisterBackendListener(listener);
	}

	/** @return the events with the time stamps left out */
	private List<String> events() {
		// take() also drains the host's list, so a second events() call returns only what happened
		// since.
		final List<String> events = host.take();
		// Removes each ", " followed by ten or more digits, so "onX(cs, slot1, 1234567890123)"
		// becomes "onX(cs, slot1)"; small values such as the 125 seconds played have fewer digits
		// and stay.
		for (int i = 0; i < events.size(); i++) events.set(i, events.get(i).replaceAll(", \\d{10,}", ""));
		return events;
	}

	/**
	 * Opens with create set to true before saving, because the backend only saves a snapshot it
	 * has open.
	 */
	private void save(String name, String description, long seconds, String data) {
		backend.openSnapshot(name, true);
		// The save must wait for the open to finish, or it would find no open snapshot.
		PlayGamesHost.idle();
		backend.saveSnapshot(name, description, seconds, bytes(data));
		PlayGamesHost.idle();
	}

	@Test
	public void aSavedSnapshotOpensWithItsDataAndMetadata() {
		// The first open creates an empty snapshot, reported with an empty description, 0 seconds
		// and data ""; the reopen reports what was saved.
		save("slot1", "Level 3", 125, "level=3");
		backend.openSnapshot("slot1", false);
		assertEquals(Arrays.asList("onCreateNativeSnapshot(cs, slot1, , 0, \"\")", "onOpenSnapshotSuccess(cs, slot1, true)", "onSaveSnapshotSuccess(cs, slot1)",
				"onCreateNativeSnapshot(cs, slot1, Level 3, 125, \"level=3\")", "onOpenSnapshotSuccess(cs, slot1, false)"), events());
	}

	@Test
	public void snapshotsThatWereNotOpenedOrLoadedOrInConflictFail() {
		// Nothing is open yet, so the save fails at once and needs no idle.
		backend.saveSnapshot("slot1", "Level 1", 1, bytes("x"));
		// With no conflict pending, a resolve is reported as an open failure.
		backend.resolveSnapshotConflict("slot1", "conflict-1", "Level 1", 1, bytes("x"));
		// create is false and slot1 does not exist, so this open fails too.
		backend.openSnapshot("slot1", false);
		PlayGamesHost.idle();
		save("slot2", "Level 2", 2, "y");
		// slot2 was saved but never loaded, so this delete fails; the expected list puts the
		// cover-image event before this failure even though delete is called first.
		backend.deleteSnapshot("slot2");
		// Without a cover file, the cover image is reported as null.
		backend.requestCoverImage("slot2");
		assertEquals(Arrays.asList("onSaveSnapshotFailure(cs, slot1)", "onOpenSnapshotFailure(cs, slot1)", "onOpenSnapshotFailure(cs, slot1)",
				"onCreateNativeSnapshot(cs, slot2, , 0, \"\")", "onOpenSnapshotSuccess(cs, slot2, true)", "onSaveSnapshotSuccess(cs, slot2)",
				"onCreateNativeCoverImage(cs, slot2, null)", "onDeleteSnapshotFailure(cs, slot2)"), events());
	}

	@Test
	public void loadListsTheSnapshotsAndDeleteRemovesOne() {
		save("slot1", "Level 3", 125, "a");
		save("slot2", "Level 7", 610, "b");
		// Drops the save events so that the assertion starts with the load.
		host.take();
		// Loaded snapshots are reported with null data; only an open reads the contents.
		backend.loadSnapshots(true);
		PlayGamesHost.idle();
		backend.deleteSnapshot("slot2");
		PlayGamesHost.idle();
		// Not idled: the expected list shows this reload already reporting only slot1.
		backend.loadSnapshots(false);
		assertEquals(Arrays.asList("onCreateNativeSnapshot(cs, slot1, Level 3, 125, null)", "onCreateNativeSnapshot(cs, slot2, Level 7, 610, null)",
				"onLoadSnapshotsSuccess(cs, [slot1, slot2])", "onDeleteSnapshotSuccess(cs, slot2)",
				"onCreateNativeSnapshot(cs, slot1, Level 3, 125, null)", "onLoadSnapshotsSuccess(cs, [slot1])"), events());
	}

	@Test
	public void aSnapshotSavedElsewhereAfterItWasOpenedHereConflictsUntilResolved() {
		save("slot1", "Level 3", 125, "level=3");
		backend.openSnapshot("slot1", false);
		PlayGamesHost.idle();
		// A second device on the same account, which writes slot1 behind this backend's back.
		final GameHelper tablet = host.device("ann@example.com");
		final Snapshot onTablet = Games.Snapshots.open(tablet.getApiClient(), "slot1", false).await().getSnapshot();
		onTablet.getSnapshotContents().writeBytes(bytes("level=4"));
		// Only the description is changed, so the tablet's side keeps 125 seconds played, as the
		// remote conflict data below shows.
		Games.Snapshots.commitAndClose(tablet.getApiClient(), onTablet, new SnapshotMetadataChange.Builder().setDescription("Level 4").build());
		// This save is based on the copy opened before the tablet's write, so the next open meets
		// a conflict.
		backend.saveSnapshot("slot1", "Level 3b", 130, bytes("level=3b"));
		PlayGamesHost.idle();
		// Drops the events up to here, so the conflict events below start at index 0.
		host.take();

		backend.openSnapshot("slot1", false);
		final List<String> conflict = events();
		// Cuts the conflict id out of the third event: for "onOpenSnapshotConflict(cs, slot1, X)"
		// it takes what lies between the prefix and the closing parenthesis, X.
		final String conflictId = conflict.get(2).substring("onOpenSnapshotConflict(cs, slot1, ".length(), conflict.get(2).length() - 1);
		assertEquals(Arrays.asList("onCreateNativeConflictDataLocal(cs, " + conflictId + ", slot1, Level 3b, 130, \"level=3b\")",
				"onCreateNativeConflictDataRemote(cs, " + conflictId + ", slot1, Level 4, 125, \"level=4\")"), conflict.subList(0, 2));

		// Saving while the conflict is unresolved fails; the resolve that follows writes the
		// merged data and leaves slot1 open.
		backend.saveSnapshot("slot1", "Level 5", 140, bytes("level=5"));
		backend.resolveSnapshotConflict("slot1", conflictId, "Level 4b", 150, bytes("level=4b"));
		PlayGamesHost.idle();
		backend.openSnapshot("slot1", false);
		assertEquals(Arrays.asList("onSaveSnapshotFailure(cs, slot1)", "onOpenSnapshotSuccess(cs, slot1, false)",
				"onCreateNativeSnapshot(cs, slot1, Level 4b, 150, \"level=4b\")", "onOpenSnapshotSuccess(cs, slot1, false)"), events());
	}

	/** ann's tablet saves over slot1 from what it opened */
	private void saveOnTablet(GameHelper tablet, String data) {
		// Opens with create set to false, since slot1 must already exist.
		final Snapshot onTablet = Games.Snapshots.open(tablet.getApiClient(), "slot1", false).await().getSnapshot();
		onTablet.getSnapshotContents().writeBytes(bytes(data));
		// The metadata change is empty, so the description and time played stay as they were.
		Games.Snapshots.commitAndClose(tablet.getApiClient(), onTablet, new SnapshotMetadataChange.Builder().build());
	}

	@Test
	public void aNewerConflictWhileResolvingIsReportedAndResolvedNext() {
		save("slot1", "Level 3", 125, "level=3");
		backend.openSnapshot("slot1", false);
		PlayGamesHost.idle();
		final GameHelper tablet = host.device("ann@example.com");
		saveOnTablet(tablet, "level=4");
		backend.saveSnapshot("slot1", "Level 3b", 130, bytes("level=3b"));
		PlayGamesHost.idle();
		backend.openSnapshot("slot1", false);
		PlayGamesHost.idle();
		// Index 2 is the third argument of the last conflict event, its conflict id.
		final String first = (String) host.last("onOpenSnapshotConflict")[2];
		// A second write from the tablet after the first conflict was reported makes the first
		// resolve meet a newer conflict.
		saveOnTablet(tablet, "level=5");
		host.take();

		backend.resolveSnapshotConflict("slot1", first, "Level 6", 150, bytes("level=6"));
		PlayGamesHost.idle();
		// The newer conflict comes with its own id, and that id is the one resolved next.
		final String second = (String) host.last("onOpenSnapshotConflict")[2];
		backend.resolveSnapshotConflict("slot1", second, "Level 6", 150, bytes("level=6"));
		PlayGamesHost.idle();
		backend.openSnapshot("slot1", false);
		final List<String> events = events();
		// subList(2, 6) skips the two conflict data events of the newer conflict, which open the
		// list.
		assertEquals(Arrays.asList("onOpenSnapshotConflict(cs, slot1, " + second + ")", "onOpenSnapshotSuccess(cs, slot1, false)",
				"onCreateNativeSnapshot(cs, slot1, Level 6, 150, \"level=6\")", "onOpenSnapshotSuccess(cs, slot1, false)"), events.subList(2, 6));
		// The local side of the newer conflict is expected with Level 3, 125 and the tablet's
		// latest data "level=5".
		assertEquals("onCreateNativeConflictDataLocal(cs, " + second + ", slot1, Level 3, 125, \"level=5\")", events.get(0));
	}

	@Test
	public void theSnapshotChosenInThePickerIsSelected() {
		save("slot1", "Level 3", 125, "a");
		backend.showSnapshots("Saved games", true, true);
		// Cancelling the picker closes it without selecting anything.
		host.answer(host.screen(), Activity.RESULT_CANCELED, null);
		host.take();
		backend.showSnapshots("Saved games", true, true);
		// The picker's result carries the snapshot-new flag and the metadata of the first snapshot
		// loaded on another device of the account, which the backend reports as selected.
		host.answer(host.screen(), Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true)
				.putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, Games.Snapshots.load(host.device("ann@example.com").getApiClient(), false).await().getSnapshots().get(0)));
		// Selection makes slot1 known, so this request reports a cover image (null here) instead
		// of failing.
		backend.requestCoverImage("slot1");
		assertEquals(Arrays.asList("onSnapshotUIClosed(cs)", "onCreateNativeSnapshot(cs, slot1, Level 3, 125, null)", "onSnapshotSelected(cs, slot1, true)",
				"onCreateNativeCoverImage(cs, slot1, null)"), events());
	}

	@Test
	public void loggingOutForgetsTheOpenedSnapshotsAndStopsTheCalls() {
		// slot1 is opened and then logged out of and back in, to show that the open does not
		// survive the logout.
		backend.openSnapshot("slot1", true);
		PlayGamesHost.idle();
		backend.logout();
		backend.login();
		PlayGamesHost.idle();
		host.take();
		// Logged in again, but the save still fails because the logout forgot the open snapshot.
		backend.saveSnapshot("slot1", "Level 1", 1, bytes("x"));
		backend.logout();
		backend.openSnapshot("slot1", true);
		backend.showSnapshots("Saved games", true, true);
		backend.loadSnapshots(true);
		assertEquals(Arrays.asList("onSnapshotUIClosed(cs)", "onSaveSnapshotFailure(cs, slot1)", "onOpenSnapshotFailure(cs, slot1)", "onLoadSnapshotsFailure(cs)"), events());
		// While logged out, showSnapshots starts no screen.
		assertNull(host.screen());
	}
}
