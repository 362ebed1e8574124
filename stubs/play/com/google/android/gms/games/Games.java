// Stand-in for Google Play games services' Games (sign-in service, not served here):
// the intents carry the id asked for; submitted scores and achievements are logged.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final class Leaderboards {
		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard_id", leaderboardId);
		}

		/**
		 * This stub only logs the score, while Play games services sends it.
		 */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}
	}

	public static final class Achievements {
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			Log.i("Games", "increment " + id + " " + numSteps);
		}

		public static void unlock(GoogleApiClient client, String id) {
			Log.i("Games", "unlock " + id);
		}
	}
}
