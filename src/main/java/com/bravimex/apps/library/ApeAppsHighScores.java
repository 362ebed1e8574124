package com.bravimex.apps.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApeAppsHighScores implements GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener {
	
	private Activity activity;
	private String gameId = "0";
	private String currentPlatform;
	private String appVersion;
	private String gPlayGameId;
	private GoogleApiClient mGoogleApiClient;
	private SharedPreferences appPreferences;
	private boolean submitScoreAfterName = false;
	private String username;
	private String pendingMode = "0";
	private String pendingScore = "0";
	
	//Important Google Play Setup items!
	private boolean googlePlaySignedIn = false;
	/**
	 * The host activity must route onActivityResult for GOOGLE_PLAY_GAMES_RESPONSE to
	 * activityResult(); the two view codes need no handling here.
	 */
	public static final int GOOGLE_PLAY_GAMES_RESPONSE = 9001;
	public static final int GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES = 9002;
	public static final int GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS = 9003;
	
	public ApeAppsHighScores(Activity hostActivity, String platform, String version, String game, String playGame) {
		activity = hostActivity;
		gameId = game;
		currentPlatform = platform;
		appVersion = version;
		gPlayGameId = playGame;
    	appPreferences = activity.getSharedPreferences("aa_scores", Activity.MODE_PRIVATE);
    	username = appPreferences.getString("hs_username", "no name");
    	// ImageLoader is a process-wide singleton, and this guard keeps a second instance of this
    	// class from initialising it again.
    	if(!ImageLoader.getInstance().isInited()) {
    		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
    	}
    	
    	//Fetch Achievement and High Score Info if the version has been updated.
    	String lastUpdatedVersion = appPreferences.getString("hs_last_updated_version", "0");
    	// The reference data (Google Play ids, names, icons and counters for each mode and trophy)
    	// is refreshed only when the stored version differs from appVersion. The Google Play
    	// lookups and native counters depend on it being present.
    	if(!lastUpdatedVersion.contentEquals(appVersion)) {
    		new leaderboardReferenceUpdater().execute();
    	}
    	
    	// The client is built only under this condition. onStart repeats the same test, so
    	// connect() is never called on a null client there.
    	if(currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			// Create the Google API Client with access to Plus and Games
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();
		}
	}
	
	public GoogleApiClient getGoogleClient() {
		return mGoogleApiClient;
	}
	
	public String getUsername() {
		return username;
	}
	
	/* ********************************************
	 ********************************************
	 * 			 ACTIVITY LIFECYCLE EVENTS
	 * ********************************************
	 ******************************************** */
	
	public void onStart() {
		if(currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
		    mGoogleApiClient.connect();
		}
	}
	
	public void onStop() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
	        mGoogleApiClient.disconnect();
	    }
	}
	
	public void activityResult(int resultCode) {
		if(resultCode == Activity.RESULT_OK) {
		    // mGoogleApiClient exists only on platform "2" with a Google Play game id. Call this
		    // only for GOOGLE_PLAY_GAMES_RESPONSE results, which come from the sign-in resolution
		    // started in onConnectionFailed.
		    mGoogleApiClient.connect();
		}
		else {
		    BaseGameUtils.showActivityResultError(activity, GOOGLE_PLAY_GAMES_RESPONSE, resultCode, R.string.signin_failure, R.string.signin_other_error);
		}
	}
	
	/* ********************************************
	 ********************************************
	 * 		     GENERAL PUBLIC ACTIONS
	 * ********************************************
	 ******************************************** */
	
	public void changeUsername() {
		//Set up dialog to input username for server.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Set Username");
		builder.setMessage("Choose a username for the High Scores server.");

		// Set an EditText view to get user input 
		final EditText input = new EditText(activity);
		
		// "no name" is the sentinel for an unset username, so it is never prefilled as if the
		// player had chosen it.
		if(username.length() > 0 && !username.contentEquals("no name")) {
			input.setText(username);
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint("username");
		builder.setView(input);

		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		  String newUsername = input.getText().toString().trim();
		  // A blank name saves nothing, but the dialog still closes and submitScoreAfterName stays
		  // true. The pending score is therefore sent after a later successful save.
		  if(newUsername.length() != 0) {
			  //Save new username
			  username = newUsername;
			  SharedPreferences.Editor editor = appPreferences.edit();
			  editor.putString("hs_username", newUsername);
			  editor.commit();
			  dialog.dismiss();
			  
			  if(submitScoreAfterName) {
				  // The username is set by now, so submitScore goes straight to the server (or to
				  // Google Play if sign-in completed in the meantime) instead of reopening this
				  // dialog.
				  submitScore(pendingMode, pendingScore);
			  }
			  submitScoreAfterName = false;
		  }
		  }
		});

		// Cancelling also leaves submitScoreAfterName and the pending score in place.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  dialog.cancel();
		  }
		});

		builder.show();
	}
	
	public void viewHighScores(String mode) {
		//Determine which high score server to use based on the mode and platform.
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			//Google Play
			Log.d("ApeAppsHighScores", "Launching Google Play High Scores...");
			activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getLeaderboardReference(mode)), GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES);
		} else {
			//Web score server
			ListView readout = new ListView(activity);
			// The ListView is created on the UI thread, but the dialog that shows it is built only
			// after the fetch finishes. params are the list, the mode, and the value sent as "i".
			new scoresFetcher().execute(readout, mode, "0");
		}
	}
	
	public void viewAchievements() {
		//Determine which view to use based on the platform.
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			Log.d("ApeAppsHighScores", "Launching Google Play Achievements...");
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS);
		} else {
			new showNativeAchievements().execute();
		}
	}
	
	public void submitAchievement(String id, int increment) {
		//Determine which achievement method to use based on the platform.
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			//Google Play
			Log.d("ApeAppsHighScores", "Submitting achievement to Google Play...");
			// A positive increment adds steps to an incremental achievement. Zero or a negative
			// value unlocks it outright.
			if(increment > 0) {
				Games.Achievements.increment(mGoogleApiClient, getAchievementReference(id), increment);
			} else {
				Games.Achievements.unlock(mGoogleApiClient, getAchievementReference(id));
			}
		} else {
			//Web score server
			unlockNativeAchievement(id);
		}
	}
	
	/* mode is the gameMode to submit the score to
	 * score is the value to record for the score.
	 */
	public void submitScore(String mode, String score) {
		//Determine which score view to use based on the platform.
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			//Google Play
			Log.d("ApeAppsHighScores", "Submitting score to Google Play...");
			// Long.parseLong throws NumberFormatException if score is not a plain integer string.
			Games.Leaderboards.submitScore(this.mGoogleApiClient, getLeaderboardReference(mode), Long.parseLong(score));
		} else {
			//Web score server
			if(username.length() == 0 || username.contentEquals("no name")) {
				// Only one pending score is held, so a second unsaved submission replaces the
				// first.
				submitScoreAfterName = true;
				pendingMode = mode;
				pendingScore = score;
				changeUsername();
			} else {
	  	      	new scoreSubmitter().execute(mode, score);
			}
		}
	}
	
	//Internal method to return the appropriate leaderboard reference based on the current platform.
	private String getLeaderboardReference(String mode) {
		//Determine if we need to send codes back instead of real values.
		//This depends on if we are on Google Play versus the web score server.
		String returnMode = mode;
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// This returns "no name" when the reference sync has not stored an id for this mode
			// yet.
			returnMode = appPreferences.getString("hs_leaderboard_"+mode+"_gplay", "no name");
		}
		return returnMode;
	}
	//Internal method to return the appropriate achievement reference based on the current platform.
	private String getAchievementReference(String id) {
		//Determine if we need to send codes back instead of real values.
		//This depends on if we are on Google Play versus the web score server.
		String returnId = id;
		if(currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			// This returns "no name" when no Google Play id has been synced for this trophy.
			returnId = appPreferences.getString("hs_trophy_"+id+"_gplay", "no name");
		}
		return returnId;
	}
	
	public void dailyTopScoreDisplay(TextView readout, String mode) {
		new fetchDailyTopScore().execute(mode, readout);
	}
	
	public void gamesPlayedDisplay(TextView readout) {
		new fetchGamesPlayed().execute(readout);
	}
	
	public void fetchNewsFeed(TextView readout) {
		new newsFeedFetcher().execute(readout);
	}
	
	/* ********************************************
	 ********************************************
	 * 		     GOOGLE PLAY HELPERS
	 ********************************************
	********************************************** */
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Attempt to reconnect
		googlePlaySignedIn = false;
		Log.d("ApeAppsHighScores", "gPlay Connection Failed: "+result.toString());
		// If the failure has a resolution, this may start a sign-in activity with
		// GOOGLE_PLAY_GAMES_RESPONSE. Its result comes back through activityResult().
		BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient, result, GOOGLE_PLAY_GAMES_RESPONSE, "Error!");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// We are signed in!
		googlePlaySignedIn = true;
		Log.d("ApeAppsHighScores", "Signed in to Google Play.");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Attempt to reconnect
		Log.d("ApeAppsHighScores", "gPlay Connection Suspended: "+cause);
		googlePlaySignedIn = false;
		// While suspended, googlePlaySignedIn is false, so scores and achievements go to the web
		// server until onConnected runs again.
		mGoogleApiClient.connect();
	}
	
	/* ********************************************
	 ********************************************
	 * 		 NATIVE ACHIEVEMENTS
	 ********************************************
	********************************************** */
	/* Used for native achievements (web score server platform)
	 */
	@SuppressLint("SimpleDateFormat")
	private void unlockNativeAchievement(String id) {
		//Determine if the player has already unlocked this achievement.
		boolean unlocked = appPreferences.getBoolean("hs_achievement_"+id+"unlocked", false);
		//Only unlock if not already unlocked.
		if(!unlocked) {
			int progress = appPreferences.getInt("hs_trophy_"+id+"_progress", 0);
			// The counter is stored as a string by leaderboardReferenceUpdater, while progress is
			// stored as an int here. If no sync has run, the counter defaults to "0" and the
			// achievement unlocks on the first call.
			int counter = Integer.parseInt(appPreferences.getString("hs_trophy_"+id+"_counter", "0"));
			
			SharedPreferences.Editor editor = appPreferences.edit();
			
			//If this is a counter, need to still validate that we have reached the counter before unlocking.
			if(counter > 0 ) {
				progress++;
				editor.putInt("hs_trophy_"+id+"_progress", progress);
				// With a counter of 3, the first two calls save progress 1 and 2 and return. The
				// third reaches 3, falls through and unlocks.
				if(progress < counter) {
					//Not done yet so we won't unlock.
					editor.commit();
					// The progress increment must be committed before returning, or the count
					// would be lost.
					return;
				}
			}
			final String achievementName = appPreferences.getString("hs_trophy_"+id+"_name", "achievement");
			
			//Log the unlocked date in preferences.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	        Date dt = new Date();
	        String formattedDate = sdf.format(dt);
	        editor.putString("hs_achievement_"+id+"unlocked_date", formattedDate);
	        editor.putBoolean("hs_achievement_"+id+"unlocked", true);
			editor.commit();
			
			//Send Toast notifying user that they unlocked the achievement.
			activity.runOnUiThread(new Thread(new Runnable() {
	            public void run() {
	            	Looper.myLooper();
		       		Toast toast = Toast.makeText(activity, "Achievement Unlocked:\n"+achievementName, Toast.LENGTH_LONG);
		       		toast.show();
	            }
	          })
	        );
	        
		}
	}
	/* ********************************************
	 ********************************************
	 * 		 NATIVE ACHIEVEMENTS IMPLEMENTATION
	 ********************************************
	********************************************** */
	private class showNativeAchievements extends AsyncTask<Object, Void, ArrayList<NativeAchievement>> {
		
		/* Makes a server request to the web score server to fetch a list of achievements.
		 * Called by viewAchievements() method.  displays the achievements in a dialog based on
		 * the user's earned achievements.
		 * */
		@Override
		protected ArrayList<NativeAchievement> doInBackground(Object...params) {
			// Any network or JSON error makes this return null, and onPostExecute then shows no
			// dialog.
			try
			{				        				        						        
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://game-scores.example/highscores/app_resource.php?f=7&g="+gameId);
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);

				JSONArray ja = new JSONArray(response);
 
				ArrayList<NativeAchievement> list = new ArrayList<NativeAchievement>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					//Get Achievement values
					String trophyId = jo.getString("trophyid");
					String icon = jo.getString("trophyicon");
					String description = jo.getString("description");
					String name = jo.getString("trophyname");
					int counter = Integer.parseInt(jo.getString("counter"));
					
					//Get Achievement update values
					boolean unlocked = appPreferences.getBoolean("hs_achievement_"+trophyId+"unlocked", false);
					int progress = appPreferences.getInt("hs_trophy_"+trophyId+"_progress", 0);
					String unlockedDate = "";
					if(unlocked) {
						// "Unlocked" is shown in place of a date when the unlocked flag exists
						// without a stored date.
						unlockedDate = appPreferences.getString("hs_achievement_"+trophyId+"unlocked_date", "Unlocked");
					}
					
					NativeAchievement ach = new NativeAchievement();
					ach.achCounter = counter;
					ach.achDescription = description;
					ach.achIcon = icon;
					ach.achName = name;
					ach.achProgress = progress;
					ach.achUnlockDate = unlockedDate;
					ach.achUnlocked = unlocked;
					
					list.add(ach);
				}
				return list;
			}
			catch(Exception e) {
				if (e.getMessage() != null)
				{
					Log.e("ApeAppsHighScores", e.getMessage());  
				}
			}		        
			return null;
		}		        
		
		
		@Override
		protected void onPostExecute(ArrayList<NativeAchievement> result) {
			// A null result means the fetch failed, and no dialog is shown.
			if(result != null) {
				ListView lvAchievementsList = new ListView(activity);
				lvAchievementsList.setAdapter(new NativeAchievementAdapter(result, activity));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Achievements");
				builder.setView(lvAchievementsList);
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
				  }
				});

				builder.show();
			}
		}		        		        		        		        		        
	}
	
	//AsyncTask for syncing achievements and Leaderboard information from the web score server to the Shared Preferences file.
	//This is helpful so we don't have to call the server every time a trophy is received etc.
	private class leaderboardReferenceUpdater extends AsyncTask<Object, Void, String> {
		
		/* Makes server requests to fetch the leaderboard and achievement references
		 * and saves them in Shared Preferences.  Called by the constructor when the
		 * app version has changed since the last successful update.
		 * */
		@Override
		protected String doInBackground(Object...params) {
			try
			{
				// All writes go through this one editor and are committed only after both fetches
				// and parses succeed. Any exception skips the commit, so a partial sync never
				// reaches the preferences and the stored version stays unchanged.
				SharedPreferences.Editor editor = appPreferences.edit();
				
				//Fetch Leaderboard Info and Save in Shared Preferences
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://game-scores.example/highscores/app_resource.php?f=8&g="+gameId);
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);

				JSONArray ja = new JSONArray(response);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					//Get Leaderboard values
					String gameMode = jo.getString("gamemode");
					String gPlayMode = jo.getString("gplay_id");
					String amazonMode = jo.getString("amazon_id");
					String modeIcon = jo.getString("modeicon");
					String modeName = jo.getString("modename");
					
					editor.putString("hs_leaderboard_"+gameMode+"_gplay", gPlayMode);
					editor.putString("hs_leaderboard_"+gameMode+"_amazon", amazonMode);
					editor.putString("hs_leaderboard_"+gameMode+"_icon", modeIcon);
					editor.putString("hs_leaderboard_"+gameMode+"_name", modeName);
				}
				
				//Fetch Achievement Info and Save in Shared Preferences
				HttpClient httpclient1 = new DefaultHttpClient();
		        HttpPost httppost1 = new HttpPost("http://game-scores.example/highscores/app_resource.php?f=7&g="+gameId);
		        
		        ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
		        String response1 = httpclient1.execute(httppost1, responseHandler1);

				ja = new JSONArray(response1);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					//Get Achievement values
					String trophyId = jo.getString("trophyid");
					String gPlayId = jo.getString("gplay_id");
					String amazonId = jo.getString("amazon_id");
					String icon = jo.getString("trophyicon");
					String description = jo.getString("description");
					String name = jo.getString("trophyname");
					String counter = jo.getString("counter");
					
					editor.putString("hs_trophy_"+trophyId+"_gplay", gPlayId);
					editor.putString("hs_trophy_"+trophyId+"_amazon", amazonId);
					editor.putString("hs_trophy_"+trophyId+"_icon", icon);
					editor.putString("hs_trophy_"+trophyId+"_name", name);
					editor.putString("hs_trophy_"+trophyId+"_description", description);
					editor.putString("hs_trophy_"+trophyId+"_counter", counter);
				}
				
				editor.putString("hs_last_updated_version", appVersion);
				editor.commit();
				return "pass";
			}
			catch(Exception e) {
				if (e.getMessage() != null)
				{
					Log.e("ApeAppsHighScores", e.getMessage());  
				}
			}		        
			return "fail";
		}		        
		
		
		@Override
		protected void onPostExecute(String result) {
			if(result.contentEquals("pass")) {
				Log.d("ApeAppsHighScores", "Leaderboard and Achievement Reference Updated Successfully.");
			} else {
				//Set last updated date back to 0 so next time we'll update again and try to fix the error.
				SharedPreferences.Editor editor = appPreferences.edit();
				// Storing "0" makes the constructor's version comparison differ again on the next
				// launch, so the sync is retried. The exception is an appVersion of exactly "0".
				editor.putString("hs_last_updated_version", "0");
				editor.commit();
				Log.e("ApeAppsHighScores", "Leaderboard and Achievement Reference Update Failed!");
			}
		}		        		        		        		        		        
	}
	
	private class NativeAchievement {
		public String achName;
		public String achDescription;
		public String achIcon;
		public boolean achUnlocked;
		public String achUnlockDate;
		public int achProgress;
		public int achCounter;
	}
	
	public class NativeAchievementAdapter extends BaseAdapter {
		
		Context context;
		private ArrayList<NativeAchievement> data;
		
	    /**
	     * The adapter keeps the caller's list and does not copy it.
	     */
	    NativeAchievementAdapter(ArrayList<NativeAchievement> theData, Context c) {
	        this.data = theData;
	        this.context = c;
	    }

	    @Override
	    public int getCount() {            
	    		return data.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return data.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @SuppressLint("NewApi")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	  
	        View v = convertView;
	  
	        // Rows are recycled through convertView, so every view property set below is set in
	        // both branches to clear values left from a previous row.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.native_achievement, null);
	        }
	  
	        NativeAchievement ach = data.get(position);
	        TextView tvName = (TextView)v.findViewById(R.id.hs_achievement_name);
	        TextView tvDescription = (TextView)v.findViewById(R.id.hs_achievement_description);
	        ImageView ivIcon = (ImageView)v.findViewById(R.id.hs_achievement_icon);
	        ProgressBar pbProgress = (ProgressBar)v.findViewById(R.id.hs_achievement_progress);

	        //Set Progress bar data a visibility
	        if(ach.achCounter == 0) {
	        	//This must not be a progress based achievement.
	        	pbProgress.setVisibility(View.GONE);
	        } else {
	        	//There is a progress goal.  Set the progress up.
	        	pbProgress.setVisibility(View.VISIBLE);
	        	pbProgress.setMax(ach.achCounter);
	        	pbProgress.setProgress(ach.achProgress);
	        }
	        
			//Set the achievement icon.
			if(ach.achIcon.contains(".png")) {
				ImageLoader.getInstance().displayImage("http://www.game-scores.example/highscores/gameicons/"+ach.achIcon, ivIcon);
			}
			else {
				ivIcon.setImageResource(R.drawable.hs_achievement);
			}
			
			//Gray out the entry if the user has not unlocked the achievement.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if(ach.achUnlocked) {
					v.setAlpha(1f);
				} else {
					v.setAlpha(0.5f);
				}
			}
						
	        tvName.setText(ach.achName);
	        if(ach.achUnlocked) {
	        	tvDescription.setText(ach.achDescription+"\nUnlocked on "+ach.achUnlockDate);
	        } else {
	        	tvDescription.setText("LOCKED: "+ach.achDescription);
	        }
	        
	        return v;
	    }
	}
	
	/* ********************************************
	 ********************************************
	 * 		 NATIVE SCORES
	 ********************************************
	********************************************** */
	
	private class scoresFetcher extends AsyncTask<Object, Void, String> {
		private ListView lvScoresList;
		
		/* Makes a server request to the web score server to fetch a list of high scores.
		 * Called by viewHighScores() method.  displays the scores in a dialog based on
		 * the current game mode.
		 * */
		@Override
		protected String doInBackground(Object...params) {
			lvScoresList = (ListView)params[0];
			
			try
			{				        				        						        
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://www.game-scores.example/highscores/app_resource.php?f=5");
		        
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("g", gameId));
		        nameValuePairs.add(new BasicNameValuePair("m", (String)params[1]));
		        nameValuePairs.add(new BasicNameValuePair("i", (String)params[2]));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);
		        
		        return response;

			}
			catch(Exception e) {}		        
			return "fail";
		}		        
		
		
		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the host is gone, so nothing is shown without an activity
			// and a list.
			if (activity == null || lvScoresList == null) return;
			if (result.contentEquals("fail")) {
				Toast.makeText(activity, "Error fetching high scores :-(", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The body is expected as "name:score&name:score". For example, "Ann:120&Bob:95" gives
			// two rows. Pieces without a ':' are skipped, and only the first two colon-separated
			// parts are kept.
			String[] scoreslist = result.split("&");
			ArrayList<NativeScore> theListing = new ArrayList<NativeScore>();
			
			for(String s:scoreslist) {
				String[] scoreParts = s.split(":");
				if(scoreParts.length > 1) {
					NativeScore ns = new NativeScore();
					ns.nsName = scoreParts[0].trim();
					ns.nsScore = scoreParts[1].trim();
					theListing.add(ns);
				}
			}
			
			lvScoresList.setAdapter(new ScoresAdapter(theListing, activity));
				
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("High Scores");
			builder.setView(lvScoresList);
			builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  dialog.cancel();
			  }
			});

			builder.show();
		}		        		        		        		        		        
	}
	
	private class NativeScore {
		public String nsName;
		public String nsScore;
	}
	
	public class ScoresAdapter extends BaseAdapter {
		
		Context context;
		private ArrayList<NativeScore> data;
		
	    ScoresAdapter(ArrayList<NativeScore> theData, Context c) {
	        this.data = theData;
	        this.context = c;
	    }

	    @Override
	    public int getCount() {            
	    		return data.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return data.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	  
	        View v = convertView;
	  
	        // Recycled rows are reused as they are, and both text fields are overwritten below.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.native_score, null);
	        }
	  
	        NativeScore ns = data.get(position);
	        TextView tvName = (TextView)v.findViewById(R.id.hs_score_name);
	        TextView tvScore = (TextView)v.findViewById(R.id.hs_score_value);

	        tvName.setText(ns.nsName);
	        tvScore.setText(ns.nsScore);
	        
	        return v;
	    }
	}
	
	private class scoreSubmitter extends AsyncTask<String, Void, String> {
		
		/* Makes a server request to the web score server to submit a new score.
		 * Called by submitScore() method.
		 * */
		@Override
		protected String doInBackground(String... params) {
			Log.d("ApeAppsHighScores", "Submitting score to Example Studio...");
			// The score is kept in pendingScore so that onPostExecute can show it in the
			// confirmation message.
			pendingScore = params[1];
			
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://www.game-scores.example/highscores/app_resource.php?f=6");
		        
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		        nameValuePairs.add(new BasicNameValuePair("g", gameId));
		        nameValuePairs.add(new BasicNameValuePair("m", params[0]));
		        nameValuePairs.add(new BasicNameValuePair("s", params[1]));
		        nameValuePairs.add(new BasicNameValuePair("n", username));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);

		        return response;
			}
			catch(Exception e) {}		        
			return "fail";
		}		        
		      
		@Override
		protected void onPostExecute(final String result) {
			if (activity == null) return;
			if (result.contentEquals("fail")) {
				Toast.makeText(activity, "Error submitting high score :-(", Toast.LENGTH_LONG).show();
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("High Score");
			builder.setMessage("Your score of "+pendingScore+" has just been recorded for this level!  Do you want to share your score with your friends?");

			builder.setPositiveButton("Yep", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Share the results....
				Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("text/plain");
			    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    share.putExtra(Intent.EXTRA_SUBJECT,
			    activity.getString(R.string.app_name)+" High Score");
			    // The shared text is the server's response body, not a string built locally.
			    share.putExtra(Intent.EXTRA_TEXT, result);
			    activity.startActivity(Intent.createChooser(share, "Share Score"));
			  }
			});

			builder.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
			}
			});

			builder.show();
		}		        		        		        		        
	}
	
	
	/* ********************************************
	 ********************************************
	 * 		 NEWS FEED READOUT
	 ********************************************
	********************************************** */
	
	private class newsFeedFetcher extends AsyncTask<Object, Void, String> {
		private TextView readoutTextView;
		
		/* Fetches the news feed line from the web score server
		 * and displays it as a scrolling marquee in the field.
		 * */
		@Override
		protected String doInBackground(Object...params) {
			readoutTextView = (TextView)params[0];
			
			try
			{
				URL newsFeedUrl = new URL("http://www.game-scores.example/highscores/newsfeed.txt");
				final URLConnection conn = newsFeedUrl.openConnection(); //open a connection
				final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())); //using source, get inputstream
			
				final String newsItem = in.readLine();//first line from the website contains the requested source
				in.close();
				// A missing first line gives an empty readout instead of null, which onPostExecute
				// would fail on.
				return newsItem != null ? newsItem : ""; //returns first line, or nothing for an empty feed
			}
			catch(Exception e) {
				// Any read failure shows this fixed welcome line instead of an error.
				return "Welcome to "+activity.getString(R.string.app_name)+"!  Aim for the top and try to get a high score!";
			}
		}		        
		
		
		@Override
		protected void onPostExecute(final String result) {
			String readout = result;
			// The feed line has the form "text###target". Only the text part is shown, and the
			// part after "###" is opened when the readout is tapped.
			if(result.contains("###")) {
				String[] parts = result.split("###");
				readout = parts[0];
			}
			
			if(activity == null || readoutTextView == null) return;
			readoutTextView.setText(readout);
	        readoutTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        // A repeat limit of -1 scrolls forever. The marquee runs only while the view is
	        // selected, hence setSelected(true) below.
	        readoutTextView.setMarqueeRepeatLimit(-1);
	        readoutTextView.setMaxLines(1);
	        readoutTextView.setFocusableInTouchMode(true);
	        readoutTextView.setHorizontallyScrolling(true);
	        readoutTextView.setSingleLine(true);
	        readoutTextView.setSelected(true);
	        
	        if(result.contains("###")) {
	        	readoutTextView.setOnClickListener(new View.OnClickListener() {
	
		            @Override
		            public void onClick(View view) {
		            	String[] parts = result.split("###");
		    			String url = parts[1];
		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.setData(Uri.parse(url));
		    			activity.startActivity(intent);
		            } 
	        	});
	        	
	        }
		}		        		        		        		        		        
	}
	
	/* ********************************************
	 ********************************************
	 * 		 TODAY'S TOP SCORE READOUT
	 ********************************************
	********************************************** */
	
	private class fetchDailyTopScore extends AsyncTask<Object, Void, String> {
		private TextView readoutTextView;
		
		/* Makes a server request to the web score server to fetch the highest score of the current day
		 * and displays the score on the screen.
		 * */
		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView)params[1];
			
			try
			{				        				        						        
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://www.game-scores.example/highscores/app_resource.php?f=2");
		        
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("g", gameId));
		        nameValuePairs.add(new BasicNameValuePair("m", (String)params[0]));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);
		       
		        return response;
			}
			catch(Exception e) {}		        
			// This fallback text is shown with the same "Today's Top Score: " prefix as a real
			// result.
			return "You wish you had the top score...";
			
		}		        	     
		
		
		@Override
		protected void onPostExecute(String result) {
			if(activity == null || readoutTextView == null) return;
			// The server separates the parts of the result with "###". For example, "Ann###500" is
			// shown as "Ann - 500".
			readoutTextView.setText("Today's Top Score: "+result.replace("###", " - "));
		}		        		        		        		        		        
	}
	
	/* ********************************************
	 ********************************************
	 * 		 GAMES PLAYED READOUT
	 ********************************************
	********************************************** */
	
	private class fetchGamesPlayed extends AsyncTask<Object, Void, String> {
		private TextView readoutTextView;
		
		/* Makes a server request to the web score server to fetch the number of times played
		 * and displays the number on the screen.
		 * */

		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView)params[0];
			
			try
			{				        				        						        
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost("http://www.game-scores.example/highscores/app_resource.php?f=3");
		        
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("g", gameId));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        String response = httpclient.execute(httppost, responseHandler);
		        
		        return response;
			}
			catch(Exception e) {}		        
			// On failure, this text appears after the "Global Levels Played: " prefix.
			return "Find us on Twitter @examplestudio";
		}		        	     
		      
		@Override
		protected void onPostExecute(String result) {
			if(activity == null || readoutTextView == null) return;
			readoutTextView.setText("Global Levels Played: "+result);
		}		        		        		        		        		        
	}
	
}
