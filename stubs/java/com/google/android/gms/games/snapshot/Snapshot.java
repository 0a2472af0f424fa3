// Stand-in for Google Play services (see README): an open save; its bytes are stored on commit.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String key;
	byte[] contents;

	Snapshot(String key, byte[] contents) {
		this.key = key;
		this.contents = contents;
	}

	public byte[] readFully() {
		return contents.clone();
	}

	public boolean writeBytes(byte[] content) {
		contents = content.clone();
		return true;
	}
}
