// Stand-in for Google Play services (see README): each player's saved games, in memory.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Snapshots {
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	public interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();
	}

	/** Keyed "playerId/uniqueName". */
	private final Map<String, byte[]> mSaves = new ConcurrentHashMap<>();

	/** The saved-games screen; it offers the player's saves (extra "snapshots"). */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		String prefix = client.playerId + "/";
		ArrayList<SnapshotMetadata> saves = new ArrayList<>();
		for (String key : mSaves.keySet()) {
			if (key.startsWith(prefix) && saves.size() != maxSnapshots) {
				saves.add(new SnapshotMetadata(key.substring(prefix.length())));
			}
		}
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
				.putExtra("allow_add", allowAddButton).putExtra("allow_delete", allowDelete)
				.putParcelableArrayListExtra("snapshots", saves);
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		String key = client.playerId + "/" + name;
		byte[] saved = createIfNotFound ? mSaves.computeIfAbsent(key, k -> new byte[0]) : mSaves.get(key);
		final Snapshot snapshot = saved == null ? null : new Snapshot(key, saved);
		final Status status = new Status(saved == null ? GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND : GamesStatusCodes.STATUS_OK);
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public Snapshot getSnapshot() {
				return snapshot;
			}
		});
	}

	public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		mSaves.put(snapshot.key, snapshot.contents);
	}
}
