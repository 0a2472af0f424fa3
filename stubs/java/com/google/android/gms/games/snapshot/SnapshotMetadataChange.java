// Stand-in for Google Play services (see README): the project changes no metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	public static class Builder {
		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}
}
