// Stand-in for Google Play services (see README): the real status codes that the project meets.
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	public static final int STATUS_INVALID_REAL_TIME_ROOM_ID = 7002;
	public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
}
