// Stand-in for Google Play services (see README): the quests screen.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Quests {
	public static final int[] SELECT_ALL_QUESTS = {1, 2, 3, 4, 101, 5, 6};

	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("quest_selectors", questSelectors);
	}
}
