/*
 * Keeps the saved-game modules by identifier and passes their events on to every registered
 * listener. Apart from create, init and dispose, which reach the backend through the registry,
 * each method only fires an event: it loops over a snapshot of the listener list and calls one
 * listener method with the same arguments, in registration order. None of the fire methods looks
 * up the module, so an event for an unknown or disposed identifier still reaches the listeners. A
 * listener that throws ends the loop, and the listeners after it miss that event.
 */
package com.hg.framework.manager;

import com.hg.framework.listener.ICloudStorageBackendListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Cloud storage modules: saved games (snapshots) of the player */
public class CloudStorageManager {

	private static final ModuleRegistry<CloudStorageBackend> sModules = new ModuleRegistry<CloudStorageBackend>("CloudStorageManager", CloudStorageBackend.class);
	/**
	 * Because the list is copy-on-write, each fire iterates a fixed snapshot. A listener added
	 * while an event is being delivered first hears the next event.
	 */
	private static final CopyOnWriteArrayList<ICloudStorageBackendListener> sListeners = new CopyOnWriteArrayList<ICloudStorageBackendListener>();

	public static void configure(int callbackIndex) {
		sModules.configure(callbackIndex);
	}

	public static void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		sModules.create(moduleIdentifier, backendClassName, backendData);
	}

	public static void init(String moduleIdentifier) {
		sModules.init(moduleIdentifier);
	}

	public static void dispose(String moduleIdentifier) {
		sModules.dispose(moduleIdentifier);
	}

	public static void registerBackendListener(ICloudStorageBackendListener listener) {
		// addIfAbsent compares by equals, so a listener registered twice is still called once per
		// event.
		sListeners.addIfAbsent(listener);
	}

	public static void unregisterBackendListener(ICloudStorageBackendListener listener) {
		sListeners.remove(listener);
	}

	public static void fireOnLoginSuccess(String moduleIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onLoginSuccess(moduleIdentifier);
	}

	public static void fireOnLoginFailure(String moduleIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onLoginFailure(moduleIdentifier);
	}

	public static void fireOnPendingSnapshotReceived(String moduleIdentifier, String snapshotIdentifier, boolean isNew) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onPendingSnapshotReceived(moduleIdentifier, snapshotIdentifier, isNew);
	}

	public static void fireOnSnapshotUIClosed(String moduleIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onSnapshotUIClosed(moduleIdentifier);
	}

	public static void fireOnSnapshotSelected(String moduleIdentifier, String snapshotIdentifier, boolean isNew) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onSnapshotSelected(moduleIdentifier, snapshotIdentifier, isNew);
	}

	/**
	 * playedSeconds and lastModified pass through as given. The byte array is handed over as the
	 * same reference, so listeners share it with the caller and with each other.
	 */
	public static void fireCreateNativeSnapshot(String moduleIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onCreateNativeSnapshot(moduleIdentifier, snapshotIdentifier, description, playedSeconds, lastModified, data);
	}

	/**
	 * The identifier array goes to each listener as one shared reference. An empty array still
	 * arrives as a success, separate from fireOnLoadSnapshotsFailure.
	 */
	public static void fireOnLoadSnapshotsSuccess(String moduleIdentifier, String[] snapshotIdentifiers) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onLoadSnapshotsSuccess(moduleIdentifier, snapshotIdentifiers);
	}

	public static void fireOnLoadSnapshotsFailure(String moduleIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onLoadSnapshotsFailure(moduleIdentifier);
	}

	public static void fireOnOpenSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier, boolean isNew) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onOpenSnapshotSuccess(moduleIdentifier, snapshotIdentifier, isNew);
	}

	public static void fireOnOpenSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onOpenSnapshotFailure(moduleIdentifier, snapshotIdentifier);
	}

	/**
	 * Only the two identifiers travel here. The contents of each side go out separately through
	 * fireCreateNativeConflictDataLocal and fireCreateNativeConflictDataRemote, which take the
	 * conflict identifier first.
	 */
	public static void fireOnOpenSnapshotConflict(String moduleIdentifier, String snapshotIdentifier, String conflictIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onOpenSnapshotConflict(moduleIdentifier, snapshotIdentifier, conflictIdentifier);
	}

	/**
	 * The argument order differs from fireCreateNativeSnapshot: conflictIdentifier comes before
	 * snapshotIdentifier, so callers must not swap them.
	 */
	public static void fireCreateNativeConflictDataLocal(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onCreateNativeConflictDataLocal(moduleIdentifier, conflictIdentifier, snapshotIdentifier, description, playedSeconds, lastModified, data);
	}

	/**
	 * Same shape as the local variant; only the listener method differs, so listeners can keep
	 * both sides apart under one conflict identifier.
	 */
	public static void fireCreateNativeConflictDataRemote(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedSeconds, long lastModified, byte[] data) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onCreateNativeConflictDataRemote(moduleIdentifier, conflictIdentifier, snapshotIdentifier, description, playedSeconds, lastModified, data);
	}

	public static void fireOnSaveSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onSaveSnapshotSuccess(moduleIdentifier, snapshotIdentifier);
	}

	public static void fireOnSaveSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onSaveSnapshotFailure(moduleIdentifier, snapshotIdentifier);
	}

	public static void fireOnDeleteSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onDeleteSnapshotSuccess(moduleIdentifier, snapshotIdentifier);
	}

	public static void fireOnDeleteSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onDeleteSnapshotFailure(moduleIdentifier, snapshotIdentifier);
	}

	/**
	 * pngData is passed to the listeners as given, without checks.
	 */
	public static void fireCreateNativeCoverImage(String moduleIdentifier, String snapshotIdentifier, byte[] pngData) {
		for (ICloudStorageBackendListener listener : sListeners) listener.onCreateNativeCoverImage(moduleIdentifier, snapshotIdentifier, pngData);
	}
}
