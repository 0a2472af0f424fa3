// Stand-in for Google Play services (see README): an open save, at the version it was opened at;
// its bytes are stored on commit.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String key;
	final int version;
	byte[] contents;

	Snapshot(String key, byte[] contents, int version) {
		this.key = key;
		this.contents = contents;
		this.version = version;
	}

	public byte[] readFully() {
		return contents.clone();
	}

	public boolean writeBytes(byte[] content) {
		contents = content.clone();
		return true;
	}
}
