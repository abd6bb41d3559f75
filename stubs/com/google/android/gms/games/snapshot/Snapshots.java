// Stand-in for Google Play games services: each player's saved games kept in memory, with conflicts between clients.
package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import static com.google.android.gms.common.api.GoogleApiClient.API_SNAPSHOTS;

/**
 * A commit of a snapshot that was changed after it was opened (by another client) is kept as a
 * conflict; the next open reports it until it is resolved.
 */
public final class Snapshots {

	public static final int DISPLAY_LIMIT_NONE = -1;
	/** the snapshot chosen in the select-snapshot screen */
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";

	public static final class CommitSnapshotResult extends Result {
		private final SnapshotMetadata mMetadata;

		CommitSnapshotResult(int statusCode, SnapshotMetadata metadata) {
			super(statusCode);
			mMetadata = metadata;
		}

		public SnapshotMetadata getSnapshotMetadata() {
			return mMetadata;
		}
	}

	public static final class DeleteSnapshotResult extends Result {
		DeleteSnapshotResult(int statusCode) {
			super(statusCode);
		}
	}

	public static final class LoadSnapshotsResult extends Result {
		private final SnapshotMetadataBuffer mSnapshots;

		LoadSnapshotsResult(SnapshotMetadataBuffer snapshots) {
			super(GamesStatusCodes.STATUS_OK);
			mSnapshots = snapshots;
		}

		public SnapshotMetadataBuffer getSnapshots() {
			return mSnapshots;
		}
	}

	/** The snapshot; in a conflict also the conflicting version and the contents to write the resolution to */
	public static final class OpenSnapshotResult extends Result {
		private final Snapshot mSnapshot;
		private final Conflict mConflict;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Conflict conflict) {
			super(statusCode);
			mSnapshot = snapshot;
			mConflict = conflict;
		}

		public Snapshot getSnapshot() {
			return mSnapshot;
		}

		public String getConflictId() {
			return mConflict == null ? null : mConflict.id;
		}

		public Snapshot getConflictingSnapshot() {
			return mConflict == null ? null : new Snapshot(mConflict.metadata, mConflict.data, -1);
		}

		public SnapshotContents getResolutionSnapshotContents() {
			return mConflict == null ? null : new SnapshotContents(mConflict.data);
		}
	}

	private static final class Conflict {
		final String id;
		final SnapshotMetadata metadata;
		final byte[] data;

		Conflict(String id, SnapshotMetadata metadata, byte[] data) {
			this.id = id;
			this.metadata = metadata;
			this.data = data;
		}
	}

	private static final class Saved {
		SnapshotMetadata metadata;
		byte[] data = new byte[0];
		int version;
		Conflict conflict;
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
		GamesService service = client.service(API_SNAPSHOTS);
		synchronized (service) {
			// Any file name is taken here, while the library accepts only names of up to 100
			// characters made of URL-safe characters.
			Saved saved = saves(client).get(fileName);
			if (saved == null && createIfNotFound) {
				saved = new Saved();
				saved.metadata = new SnapshotMetadata(service.newId("snapshot-"), fileName, "", 0, System.currentTimeMillis(), null);
				saves(client).put(fileName, saved);
			}
			return new PendingResult<>(opened(saved));
		}
	}

	/** Saves the data and metadata; if the snapshot was changed since it was opened, they become a conflict. */
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		GamesService service = client.service(API_SNAPSHOTS);
		synchronized (service) {
			Saved saved = find(client, snapshot.getMetadata().getSnapshotId());
			if (saved == null) {
				return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null));
			}
			SnapshotMetadata metadata = change(service, snapshot.getMetadata(), metadataChange);
			// The commit does not close the snapshot here, so the same snapshot can be committed
			// again, while the library closes its contents on commit.
			byte[] data = snapshot.getSnapshotContents().bytes();
			if (snapshot.version == saved.version && saved.conflict == null) {
				saved.metadata = metadata;
				saved.data = data;
				saved.version++;
			} else {
				saved.conflict = new Conflict(service.newId("conflict-"), metadata, data);
			}
			return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK, metadata));
		}
	}

	/** Replaces both versions of a conflict by the resolved contents and opens the result. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange,
			SnapshotContents snapshotContents) {
		GamesService service = client.service(API_SNAPSHOTS);
		synchronized (service) {
			Saved saved = find(client, snapshotId);
			if (saved != null && saved.conflict == null) {
				return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null));
			}
			if (saved != null && saved.conflict.id.equals(conflictId)) {
				saved.metadata = change(service, saved.metadata, metadataChange);
				saved.data = snapshotContents.bytes();
				saved.version++;
				saved.conflict = null;
			}
			return new PendingResult<>(opened(saved));
		}
	}

	public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
		GamesService service = client.service(API_SNAPSHOTS);
		synchronized (service) {
			boolean found = find(client, metadata.getSnapshotId()) != null;
			if (found) saves(client).remove(metadata.getUniqueName());
			return new PendingResult<>(new DeleteSnapshotResult(found ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
		}
	}

	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
		GamesService service = client.service(API_SNAPSHOTS);
		ArrayList<SnapshotMetadata> list = new ArrayList<>();
		synchronized (service) {
			for (Saved saved : saves(client).values()) list.add(saved.metadata);
		}
		return new PendingResult<>(new LoadSnapshotsResult(new SnapshotMetadataBuffer(list)));
	}

	/** @return the intent of the screen in which the player picks a snapshot; it returns it under {@link #EXTRA_SNAPSHOT_METADATA} */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		client.service(API_SNAPSHOTS);
		return new Intent("com.google.android.gms.games.SELECT_SNAPSHOT").putExtra("title", title).putExtra("allow_add", allowAddButton)
				.putExtra("allow_delete", allowDelete).putExtra("max_snapshots", maxSnapshots);
	}

	public SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
		return extras.getParcelable(EXTRA_SNAPSHOT_METADATA);
	}

	private static OpenSnapshotResult opened(Saved saved) {
		if (saved == null) {
			return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null);
		}
		Snapshot snapshot = new Snapshot(saved.metadata, saved.data, saved.version);
		return saved.conflict == null ? new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null)
				: new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, saved.conflict);
	}

	private static SnapshotMetadata change(GamesService service, SnapshotMetadata old, SnapshotMetadataChange change) {
		return new SnapshotMetadata(old.getSnapshotId(), old.getUniqueName(),
				change.description != null ? change.description : old.getDescription(),
				change.playedTime != null ? change.playedTime : old.getPlayedTime(), System.currentTimeMillis(),
				change.coverImage != null ? service.putImage("cover", change.coverImage) : old.getCoverImageUri());
	}

	private static Saved find(GoogleApiClient client, String snapshotId) {
		for (Saved saved : saves(client).values()) {
			if (saved.metadata.getSnapshotId().equals(snapshotId)) return saved;
		}
		return null;
	}

	/** the saved games of the signed-in player by name */
	private static LinkedHashMap<String, Saved> saves(GoogleApiClient client) {
		HashMap<String, LinkedHashMap<String, Saved>> all = client.getService().area(Snapshots.class, new HashMap<>());
		String me = client.getPlayer().getPlayerId();
		if (!all.containsKey(me)) all.put(me, new LinkedHashMap<>());
		return all.get(me);
	}
}
