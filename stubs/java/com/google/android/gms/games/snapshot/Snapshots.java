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

		String getConflictId();
	}

	/** The server copy, its version, and whether a commit from an older version left it in conflict. */
	private static class Save {
		byte[] contents = new byte[0];
		int version = 0;
		boolean inConflict = false;
	}

	/** Keyed "playerId/uniqueName", which is also the id of the save's conflict. */
	private final Map<String, Save> mSaves = new ConcurrentHashMap<>();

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

	/** While the save is in conflict, the result has that status and the server copy. */
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		String key = client.playerId + "/" + name;
		Save save = createIfNotFound ? mSaves.computeIfAbsent(key, k -> new Save()) : mSaves.get(key);
		if (save == null) {
			return result(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, key);
		}
		// A conflict offers only the server copy; Play services also returns the other version
		// through getConflictingSnapshot.
		int status = save.inConflict ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK;
		return result(status, new Snapshot(key, save.contents, save.version), key);
	}

	/** The server copy becomes the snapshot's; the result holds it opened anew. */
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		Save save = mSaves.get(conflictId);
		save.contents = snapshot.contents;
		save.version++;
		save.inConflict = false;
		return result(GamesStatusCodes.STATUS_OK, new Snapshot(conflictId, save.contents, save.version), conflictId);
	}

	private static PendingResult<OpenSnapshotResult> result(int statusCode, final Snapshot snapshot, final String conflictId) {
		final Status status = new Status(statusCode);
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public Snapshot getSnapshot() {
				return snapshot;
			}

			@Override
			public String getConflictId() {
				return conflictId;
			}
		});
	}

	/** Stored only when opened from the server copy with no conflict pending; otherwise it conflicts with that copy. */
	public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		// Returns nothing, whereas Play services' commitAndClose returns a
		// PendingResult<CommitSnapshotResult>.
		Save save = mSaves.get(snapshot.key);
		if (!save.inConflict && snapshot.version == save.version) {
			save.contents = snapshot.contents;
			save.version++;
		} else {
			save.inConflict = true;
		}
	}

	/** Nothing is kept until a commit, so closing without one drops the snapshot's changes. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}
}
