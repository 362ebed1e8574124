/*
 * Exercises ApeAppsHighScores from a bare Activity against an in-process ScoreServer on port 80.
 * Results are read back through the aa_scores preferences, shadowed dialogs and toasts, started
 * intents and the "Games" log tag. AsyncTask work runs inline on the test thread, but its
 * main-thread results wait for idle(), so most steps idle before asserting. Platform "1" drives
 * the web dialogs and platform "2" the Google Play sign-in path. Tests stop the server mid-test to
 * check fallbacks, and stopServer after each test frees the port for the next one.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ApeAppsHighScoresTest {
	private Activity activity;
	private ShadowActivity shadowActivity;
	/**
	 * The preferences the class under test writes; tests read keys such as hs_trophy_2_progress
	 * from it directly, and write hs_username into it before create to skip the name prompt.
	 */
	private SharedPreferences prefs;
	private HttpServer server;

	@Before
	public void setUp() {
		// The class's AsyncTasks run at once on the calling thread; their results wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() takes the Activity through create, start and resume, so it can show dialogs and
		// start activities.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowActivity = shadowOf(activity);
		prefs = activity.getSharedPreferences("aa_scores", Activity.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void startServer() throws Exception {
		server = ScoreServer.start(80, "stubs/server");
	}

	/**
	 * Runs everything queued on the paused main looper: AsyncTask results, dialogs being shown,
	 * and the onConnected that GoogleApiClient.connect posts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A game of the sample data, as a game's Activity creates it; version "0" skips the reference sync. */
	private ApeAppsHighScores create(String platform, String version) {
		ApeAppsHighScores hs = new ApeAppsHighScores(activity, platform, version, "1", "77");
		// Idling here lets a started reference sync finish, so its preferences are already written
		// when create returns.
		idle();
		return hs;
	}

	/**
	 * Idles first so a pending result can show its dialog, then fails unless the newest dialog has
	 * this title.
	 */
	private static AlertDialog dialog(String title) {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	/**
	 * Idles after the click so work it starts, such as a submit or a share, has delivered before
	 * the next assertion.
	 */
	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/**
	 * Assumes the dialog's whole view is the EditText; it confirms with the positive button.
	 */
	private static void saveUsername(String name) {
		AlertDialog d = dialog("Set Username");
		((EditText) shadowOf(d).getView()).setText(name);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The MM/dd/yyyy form expected in the stored unlock dates and in the "Unlocked on" text, in
	 * the default time zone.
	 */
	private static String today() {
		return new SimpleDateFormat("MM/dd/yyyy").format(new Date());
	}

	private static View row(ListAdapter adapter, int i) {
		// Passing no convertView makes each call inflate and bind a new row.
		return adapter.getView(i, null, null);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void changeUsernameSavesTrimmedNameAndIgnoresEmptyOne() {
		ApeAppsHighScores hs = create("1", "0");
		hs.changeUsername();
		// A name of only spaces counts as empty: the default "no name" stays and nothing is
		// stored.
		saveUsername("   ");
		assertEquals("no name", hs.getUsername());
		assertFalse(prefs.contains("hs_username"));

		hs.changeUsername();
		saveUsername("  Ape  ");
		assertEquals("Ape", hs.getUsername());
		assertEquals("Ape", prefs.getString("hs_username", null));
		// A new instance reads the name back, so it persists through the preferences and not only
		// in the object.
		assertEquals("Ape", create("1", "0").getUsername());
	}

	@Test
	public void referenceSyncStoresReferencesAndIsRetriedWhenServerIsDown() throws Exception {
		startServer();
		// Version 1.1 matches nothing stored, so create syncs the references and records the
		// version once the sync succeeds.
		create("1", "1.1");
		assertEquals("1.1", prefs.getString("hs_last_updated_version", null));
		assertEquals("CgkIhard", prefs.getString("hs_leaderboard_2_gplay", null));
		assertEquals("Hard", prefs.getString("hs_leaderboard_2_name", null));
		assertEquals("First Win", prefs.getString("hs_trophy_1_name", null));
		assertEquals("3", prefs.getString("hs_trophy_2_counter", null));

		stopServer();
		// With the server gone, the 1.2 sync fails and the stored version becomes "0" rather than
		// staying "1.1", so it no longer matches and a later start syncs again.
		create("1", "1.2");
		assertEquals("0", prefs.getString("hs_last_updated_version", null));
	}

	@Test
	public void submitScoreRecordsItAndSharesTheServersAnswer() throws Exception {
		startServer();
		prefs.edit().putString("hs_username", "Ape").commit();
		ApeAppsHighScores hs = create("1", "0");
		hs.submitScore("1", "120");
		// dialog() is called twice on the same High Score dialog, which is still open; its
		// positive button shares the server's reply.
		assertTrue(shadowOf(dialog("High Score")).getMessage().toString().contains("Your score of 120 "));
		click(dialog("High Score"), DialogInterface.BUTTON_POSITIVE);

		Intent chooser = shadowActivity.getNextStartedActivity();
		// The share is wrapped in a chooser, and its text is exactly ScoreServer's f=6 reply for
		// name Ape, score 120, game 1, mode 1.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Ape just scored 120 in game 1, mode 1! Can you beat it?", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("High Scores High Score", share.getStringExtra(Intent.EXTRA_SUBJECT));

		stopServer();
		// A failed submit shows a toast and opens no new dialog; the dialog checked is the earlier
		// one, which its button has already dismissed.
		hs.submitScore("1", "130");
		idle();
		assertEquals("Error submitting high score :-(", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void submitScoreWithoutUsernameAsksForOneThenSubmitsThePendingScore() throws Exception {
		startServer();
		ApeAppsHighScores hs = create("1", "0");
		// With no stored name, the score is held while Set Username shows and is sent once the
		// name is saved.
		hs.submitScore("2", "55");
		saveUsername("Newbie");
		assertTrue(shadowOf(dialog("High Score")).getMessage().toString().contains("Your score of 55 "));

		hs.viewHighScores("2");
		ListAdapter scores = ((ListView) shadowOf(dialog("High Scores")).getView()).getAdapter();
		// The new name heads mode 2's list, which shows the held score went in under it.
		assertEquals("Newbie", text(row(scores, 0), R.id.hs_score_name));
	}

	@Test
	public void viewHighScoresListsTheModesScoresHighestFirst() throws Exception {
		startServer();
		prefs.edit().putString("hs_username", "Ape").commit();
		ApeAppsHighScores hs = create("1", "0");
		hs.submitScore("1", "10");
		hs.submitScore("1", "30");
		// The mode 2 score must not show up in mode 1's list.
		hs.submitScore("2", "99");
		idle();

		hs.viewHighScores("1");
		ListAdapter scores = ((ListView) shadowOf(dialog("High Scores")).getView()).getAdapter();
		// The f=5 reply lists name:score pairs by falling score, so mode 1 has two rows, 30 before
		// 10.
		assertEquals(2, scores.getCount());
		assertEquals("Ape", text(row(scores, 0), R.id.hs_score_name));
		assertEquals("30", text(row(scores, 0), R.id.hs_score_value));
		assertEquals("10", text(row(scores, 1), R.id.hs_score_value));
	}

	@Test
	public void submitAchievementUnlocksOnceAndCountersOnlyAtTheirCount() throws Exception {
		startServer();
		// Version "1" syncs the trophies: trophy 1 unlocks outright, and trophy 2 is a counter
		// with a count of 3.
		ApeAppsHighScores hs = create("1", "1");

		hs.submitAchievement("1", 0);
		assertTrue(prefs.getBoolean("hs_achievement_1unlocked", false));
		assertEquals(today(), prefs.getString("hs_achievement_1unlocked_date", null));
		assertEquals("Achievement Unlocked:\nFirst Win", ShadowToast.getTextOfLatestToast());
		// A second unlock after the date is overwritten keeps the old date and shows no second
		// toast.
		prefs.edit().putString("hs_achievement_1unlocked_date", "01/01/2020").commit();
		hs.submitAchievement("1", 0);
		assertEquals("01/01/2020", prefs.getString("hs_achievement_1unlocked_date", null));
		assertEquals(1, ShadowToast.shownToastCount());

		// Each call with 0 adds one step: two calls store progress 2 and leave the trophy locked,
		// and the third reaches 3 and unlocks it.
		hs.submitAchievement("2", 0);
		hs.submitAchievement("2", 0);
		assertEquals(2, prefs.getInt("hs_trophy_2_progress", 0));
		assertFalse(prefs.getBoolean("hs_achievement_2unlocked", false));
		hs.submitAchievement("2", 0);
		assertTrue(prefs.getBoolean("hs_achievement_2unlocked", false));
		assertEquals("Achievement Unlocked:\nRegular", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewAchievementsShowsLockedUnlockedProgressAndIcons() throws Exception {
		startServer();
		ApeAppsHighScores hs = create("1", "1");
		hs.submitAchievement("1", 0);
		hs.submitAchievement("2", 0);

		hs.viewAchievements();
		ListAdapter trophies = ((ListView) shadowOf(dialog("Achievements")).getView()).getAdapter();
		assertEquals(3, trophies.getCount());
		View unlocked = row(trophies, 0), counter = row(trophies, 1);
		assertEquals("First Win", text(unlocked, R.id.hs_achievement_name));
		assertEquals("Win your first game\nUnlocked on " + today(), text(unlocked, R.id.hs_achievement_description));
		// Unlocked rows are opaque with no bar; locked rows are half transparent and prefixed with
		// "LOCKED:".
		assertEquals(1f, unlocked.getAlpha(), 0f);
		assertEquals(View.GONE, unlocked.findViewById(R.id.hs_achievement_progress).getVisibility());
		assertEquals("LOCKED: Play three games", text(counter, R.id.hs_achievement_description));
		assertEquals(0.5f, counter.getAlpha(), 0f);
		ProgressBar progress = counter.findViewById(R.id.hs_achievement_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The bar's max is the counter of 3, and its progress is the one submit so far.
		assertEquals(3, progress.getMax());
		assertEquals(1, progress.getProgress());
		ImageView fallback = counter.findViewById(R.id.hs_achievement_icon);
		// Trophy 2's row shows the bundled hs_achievement drawable.
		assertEquals(R.drawable.hs_achievement, shadowOf(fallback.getDrawable()).getCreatedFromResId());

		// The .png icon comes from the server's gameicons/ through the ImageLoader, off the main thread.
		ImageView icon = unlocked.findViewById(R.id.hs_achievement_icon);
		// Polls for up to 100 × 50 ms = 5 s, idling each time, until the loaded image replaces the
		// placeholder on the main thread.
		for (int i = 0; i < 100 && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.hs_achievement; i++) {
			Thread.sleep(50);
			idle();
		}
		assertNotEquals(R.drawable.hs_achievement, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Starts all three readouts, then one idle delivers all their results.
	 */
	private static void fillReadouts(ApeAppsHighScores hs, TextView top, TextView played, TextView news) {
		hs.dailyTopScoreDisplay(top, "1");
		hs.gamesPlayedDisplay(played);
		hs.fetchNewsFeed(news);
		idle();
	}

	@Test
	public void readoutsShowServerValuesOrTheirFallbacks() throws Exception {
		startServer();
		prefs.edit().putString("hs_username", "Ape").commit();
		ApeAppsHighScores hs = create("1", "0");
		hs.submitScore("1", "42");
		TextView top = new TextView(activity), played = new TextView(activity), news = new TextView(activity);
		fillReadouts(hs, top, played, news);
		// The f=2 reply "Ape###42" is shown as "Ape - 42", and f=3 counts every score of the game,
		// here 1.
		assertEquals("Today's Top Score: Ape - 42", top.getText().toString());
		assertEquals("Global Levels Played: 1", played.getText().toString());
		assertEquals("New levels are out now! Tap to read more.", news.getText().toString());
		news.performClick();
		Intent open = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.game-scores.example/news.html", open.getDataString());

		stopServer();
		fillReadouts(hs, top, played, news);
		// With the server stopped, each readout falls back to fixed text rather than keeping its
		// last value.
		assertEquals("Today's Top Score: You wish you had the top score...", top.getText().toString());
		assertEquals("Global Levels Played: Find us on Twitter @examplestudio", played.getText().toString());
		assertEquals("Welcome to High Scores!  Aim for the top and try to get a high score!", news.getText().toString());

		Path empty = Files.createTempDirectory("feed");
		Files.createFile(empty.resolve("newsfeed.txt"));
		// An empty newsfeed.txt is served as an empty body, and the news line then shows empty
		// text, not the welcome fallback.
		server = ScoreServer.start(80, empty.toString());
		hs.fetchNewsFeed(news);
		idle();
		assertEquals("", news.getText().toString());
	}

	@Test
	public void googlePlaySignInFollowsTheActivityAndConnectionEvents() {
		// No server is started; only the sign-in path is exercised.
		ApeAppsHighScores hs = create("2", "0");
		hs.onStart();
		hs.viewAchievements();
		// onStart asks to connect, but onConnected is only posted to the main looper, so before
		// idle() nothing is started.
		assertNull("not signed in before onConnected", shadowActivity.getNextStartedActivityForResult());
		idle();
		hs.viewAchievements();
		assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS, shadowActivity.getNextStartedActivityForResult().requestCode);
		hs.onStop();
		assertFalse(hs.getGoogleClient().isConnected());

		// After a suspension nothing starts until the reconnect is idled in, which turns
		// isConnected back to true.
		hs.onConnectionSuspended(1);
		hs.viewAchievements();
		assertNull(shadowActivity.getNextStartedActivityForResult());
		idle();
		assertTrue(hs.getGoogleClient().isConnected());

		Intent resolution = new Intent("resolve");
		// A failure with a resolution starts that intent under GOOGLE_PLAY_GAMES_RESPONSE, and
		// requests made meanwhile start nothing.
		hs.onConnectionFailed(new ConnectionResult(4, resolution));
		ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
		assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE, started.requestCode);
		assertEquals("resolve", started.intent.getAction());
		hs.viewAchievements();
		assertNull(shadowActivity.getNextStartedActivityForResult());

		// RESULT_OK from the resolution reconnects, and viewing works again after idle.
		hs.activityResult(Activity.RESULT_OK);
		idle();
		hs.viewAchievements();
		assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS, shadowActivity.getNextStartedActivityForResult().requestCode);

		// RESULT_SIGN_IN_FAILED shows the signin_failure text; any other code, such as
		// RESULT_CANCELED, shows signin_other_error.
		hs.activityResult(BaseGameUtils.RESULT_SIGN_IN_FAILED);
		assertEquals(activity.getString(R.string.signin_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		hs.activityResult(Activity.RESULT_CANCELED);
		assertEquals(activity.getString(R.string.signin_other_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signedInJobsGoToGooglePlayWithTheSyncedIds() throws Exception {
		startServer();
		ApeAppsHighScores hs = create("2", "1");
		hs.onStart();
		idle();

		hs.viewHighScores("1");
		ShadowActivity.IntentForResult board = shadowActivity.getNextStartedActivityForResult();
		assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES, board.requestCode);
		// Mode 1 maps to CgkIeasy and mode 2 to CgkIhard, both from the synced references.
		assertEquals("CgkIeasy", board.intent.getStringExtra("leaderboard_id"));

		hs.submitScore("2", "120");
		hs.submitAchievement("2", 2);
		hs.submitAchievement("1", 0);
		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) {
			logged.append(item.msg).append('\n');
		}
		// Calls are logged in order. The step argument 2 becomes the increment count, and trophy 1
		// unlocks rather than increments.
		assertEquals("submitScore CgkIhard 120\nincrement CgkIregular 2\nunlock CgkIfirst\n", logged.toString());
		assertNull("no web dialog", ShadowAlertDialog.getLatestAlertDialog());
	}
}
