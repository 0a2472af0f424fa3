/*
 * Connects the game to Google Play Games: a GameHelper handles sign-in, and its listener tells
 * native code about the result, then loads the cloud save and sets up the +1 button on success.
 * Each achievement, leaderboard, quest and snapshot call first passes checkConnect, which needs
 * both a connected API client and the _isConnect flag that the sign-in callbacks and setDisconnect
 * keep. The saved-games picker's result, routed through onActivityResult, sets currentSaveName,
 * which every later save and load opens. Snapshot I/O runs in AsyncTasks because the open and
 * conflict calls block on await.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils_mine.GameHelper;
import com.evvolia.blockpuzzle.BlockPuzzle;

import java.math.BigInteger;
import java.util.Random;

public class GooglePlayService {
	private final String		TAG = "GooglePlayService";
	/**
	 * Created in the constructor, so the null checks in onStart, onStop and onActivityResult only
	 * fail if a caller clears this public field.
	 */
	public GameHelper			_gameHelper = null;
	Activity					_activity = null;
	/**
	 * Cleared on sign-in failure and by setDisconnect, so checkConnect fails even while the API
	 * client still reports a connection.
	 */
	private boolean				_isConnect = false;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the saved-games
	 * picker and the reconnect-capable screens apart by them.
	 */
	private final int			RC_ACHIEVEMENT = 1;
	private final int			RC_LEADERBOARD = 2;
	private final int			RC_LEADERBOARDS = 3;
	private final int			RC_SAVEDGAMES = 4;
	private final int			RC_QUESTS = 8;
	/**
	 * Snapshot name used by saveSnapshot and loadFromSnapsot until the saved-games picker replaces
	 * it.
	 */
	private String 				currentSaveName = "snapshotTemp";
	
	public GooglePlayService(Activity act) {
		_activity = act;
		_gameHelper = new GameHelper(_activity, 15);
		_gameHelper.setShowErrorDialogs(true);
		_gameHelper.enableDebugLog(true);
		GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
			@Override
			public void onSignInSucceeded() {
				Log.i(TAG, "Google Sign in success");
				_isConnect = true;
				// Native code gets TOUCH_RESTORE before GPLUS_SIGNIN, here and on failure before
				// GPLUS_SIGNOUT.
				JNIManager.receiveData(BlockPuzzle.MESSAGE.TOUCH_RESTORE.ordinal());
				JNIManager.receiveData(BlockPuzzle.MESSAGE.GPLUS_SIGNIN.ordinal());
				BlockPuzzle.Instance._gpgsMulti.onSigninSuccess();
				// Runs after _isConnect is set, because loadFromSnapsot returns at once when
				// checkConnect fails.
				loadFromSnapsot();
				JNIManager.init_plusBtn();
			}

			@Override
			public void onSignInFailed() {
				Log.i(TAG, "Sign in failed");
				_isConnect = false;
				JNIManager.receiveData(BlockPuzzle.MESSAGE.TOUCH_RESTORE.ordinal());
				JNIManager.receiveData(BlockPuzzle.MESSAGE.GPLUS_SIGNOUT.ordinal());
			}
		};
		_gameHelper.setup(listener);
	}
	
	public void onStop() {
		if (_gameHelper != null) {
			_gameHelper.onStop();
		}
	}

	public void onStart(Activity activity) {
		if (_gameHelper != null
				&& activity != null) {
			_gameHelper.onStart(activity);
		}
	}
	
	public void onActivityResult(int request, int response, android.content.Intent data) {
		if (_gameHelper != null) {
			// The helper gets every result first, so its own sign-in resolution codes are handled
			// before the checks below.
			_gameHelper.onActivityResult(request, response, data);
		}

        if (request == RC_SAVEDGAMES) {
			if (data != null) {
				if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {
					// Load a snapshot.
					SnapshotMetadata snapshotMetadata =
							data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
					// Picking an existing save makes it the target of later loads and saves.
					currentSaveName = snapshotMetadata.getUniqueName();
				}
				else if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {
					// A new save gets a random name suffix, so it does not reuse an existing
					// snapshot name.
					BigInteger br = new BigInteger(281, new Random());
					String rand = br.toString(13);
					currentSaveName = "snapshotTemp-" + rand;
				}
			}
        }
        else if (((request == RC_LEADERBOARD) || (request == RC_ACHIEVEMENT) || (request == RC_LEADERBOARDS))
        		&& response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// A screen that returns RESULT_RECONNECT_REQUIRED marks the session as signed out, and
			// native code is told through GPLUS_SIGNOUT.
			setDisconnect();
		}
	}
	

	public void signIn() {
		// beginUserInitiatedSignIn runs on the UI thread because the sign-in flow can show dialogs
		// or resolution screens.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_gameHelper.beginUserInitiatedSignIn();
			}
		});
	}
	
	public void signOut() {
		_gameHelper.signOut();
		JNIManager.receiveData(BlockPuzzle.MESSAGE.GPLUS_SIGNOUT.ordinal());
	}
	
	public void setDisconnect() {
		// Clearing the flag first makes checkConnect fail even if the client reconnects, until
		// sign-in succeeds again.
		_isConnect = false;
		_gameHelper.getApiClient().disconnect();
		JNIManager.receiveData(BlockPuzzle.MESSAGE.GPLUS_SIGNOUT.ordinal());
	}
	
	private boolean checkConnect() {
		return _gameHelper.getApiClient().isConnected() && _isConnect;
	}
	
	public void showAchievement() {
		if(!checkConnect()) {
			return;
		}
		else {
			_activity.startActivityForResult(Games.Achievements.getAchievementsIntent(_gameHelper.getApiClient()), RC_ACHIEVEMENT);
		}
	}

	public void sendAchievement(final int type, String achiID) {
		if(!checkConnect()) {
			return;
		}
		else {
			// The callback fires for both STATUS_ACHIEVEMENT_UNLOCKED and STATUS_OK, so native
			// code hears of any accepted unlock.
			Games.Achievements.unlockImmediate(_gameHelper.getApiClient(), achiID).setResultCallback(
				new ResultCallback<Achievements.UpdateAchievementResult>() {
					@Override
					public void onResult(Achievements.UpdateAchievementResult result) {
						if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED) {
							JNIManager.callbackAchievement(type);
						}
						if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							JNIManager.callbackAchievement(type);
						}
					}
				});
		}
	}
	
	public void sendAchievementStep(final int type, String achiID, int step) {
		if(!checkConnect()) {
			return;
		}
		
		// A step count of zero or less is dropped before any request is sent.
		if(step <= 0) {
			return;
		}
		
		// setStepsImmediate sets an absolute count, and native code is called back only when that
		// count unlocks the achievement.
		Games.Achievements.setStepsImmediate(_gameHelper.getApiClient(), achiID, step).setResultCallback(
			new ResultCallback<Achievements.UpdateAchievementResult>() {
				@Override
				public void onResult(Achievements.UpdateAchievementResult result) {
					if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED) {
						JNIManager.callbackAchievement(type);
					}
				}
			});
	}
	
	public void showLeaderboard(String leaderBoardID) {
		if(!checkConnect()) {
			return;			
		}
		else {
			_activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(_gameHelper.getApiClient(), leaderBoardID), RC_LEADERBOARD);		
		}
	}
	
	public void showLeaderboards() {
		if(!checkConnect()) {
			return;			
		}
		else {
			_activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(_gameHelper.getApiClient()), RC_LEADERBOARDS);		
		}
	}

	public void sendLeaderboard(String leaderID, int score) {
		if(!checkConnect()) {
			return;
		}
		else {
			// Fire-and-forget: the returned result is not observed, so native code hears nothing
			// about the outcome.
			Games.Leaderboards.submitScore(_gameHelper.getApiClient(), leaderID, score);
		}
	}
	
	public void showQuest() {
		if(!checkConnect()) {
			return;
		}
		else {
			_activity.startActivityForResult(Games.Quests.getQuestsIntent(_gameHelper.getApiClient(), Quests.SELECT_ALL_QUESTS), RC_QUESTS);
		}
	}
	
	/**
	 * Opens the saved-games screen; onActivityResult takes the save that the player picks or adds.
	 */
	public void showSavedGames() {
		if(!checkConnect()) {
			return;
		}
		else {
			_activity.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(_gameHelper.getApiClient(), "Saved games", true, true, 5), RC_SAVEDGAMES);
		}
	}
	
	public void submitEvent(String eventID, int increment) {
		Games.Events.increment(_gameHelper.getApiClient(), eventID, increment);
	}

	private String writeSnapshot(Snapshot snapshot, String data) {
		if (snapshot != null) {
			// The default-charset bytes here match the new String(bytes) decoding in
			// loadFromSnapsot.
			byte[] bytes = data.getBytes();
			String logText = "";
			// Builds a log line of the signed byte values, for example " [65]  [66] " for "AB".
			for( int i = 0 ; i < bytes.length ; ++i ) {
				logText += " [";
				logText += bytes[i];
				logText += "] ";
			}
			Log.d(TAG, "saved data : " + logText);						
			snapshot.writeBytes(bytes);
			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
					.build();
			// An empty metadata change commits only the new bytes; the snapshot must not be used
			// after this call.
			Games.Snapshots.commitAndClose(_gameHelper.getApiClient(), snapshot, metadataChange);
			
			return snapshot.toString();
		}
		else {
			return "";
		}
	}

	public void saveSnapshot(final String data) {		
		// A null payload or an inactive session drops the save silently.
		if ( data == null || !checkConnect() )
			return;
        
		AsyncTask<Void, Void, Snapshot> task = new AsyncTask<Void, Void, Snapshot>() {
            @Override
            protected Snapshot doInBackground(Void... params) {		
    			// await blocks, so the open and a conflict's resolution run off the UI thread. Passing
    			// true creates the snapshot if it does not exist. The write happens later in onPostExecute.
    			return processSnapshotOpenResult(RC_SAVEDGAMES, Games.Snapshots.open(_gameHelper.getApiClient(), currentSaveName, true).await(), 0);
            }

            @Override
            protected void onPostExecute(Snapshot toWrite) {
				// Runs on the UI thread with the snapshot from doInBackground; writeSnapshot skips
				// a null one.
				writeSnapshot(toWrite, data);
            }
        };

        task.execute();		
	}
	
	/**
	 * Returns the snapshot to write for OK, conflict and contents-unavailable statuses, and null
	 * for any other status. A conflict is resolved with the result's own snapshot, and the result of
	 * that resolution is processed in turn.
	 */
	Snapshot processSnapshotOpenResult(int requestCode, Snapshots.OpenSnapshotResult result, int retryCount) {
		// Counts this call, so each conflict resolution raises the count passed to the next one.
		++retryCount;
		
		Snapshot resolvedSnapshot = null;
		
		int status = result.getStatus().getStatusCode();
		
		Log.i(TAG, "Save Result status: " + status);
		
		if (status == GamesStatusCodes.STATUS_OK) {
			resolvedSnapshot = result.getSnapshot();
		} else if(status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			Log.i(TAG, "status snapshot conflict");
			Snapshot snapshot = result.getSnapshot();
			// Resolving can report another conflict, in which case this method recurses until a
			// non-conflict status comes back.
			return processSnapshotOpenResult(requestCode, Games.Snapshots.resolveConflict(_gameHelper.getApiClient(), result.getConflictId(), snapshot).await(), retryCount);
	    } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			// The snapshot is still returned here, so saveSnapshot overwrites the save even when
			// its old contents cannot be read.
			resolvedSnapshot = result.getSnapshot();
		}

		return resolvedSnapshot;
	}

	public void loadFromSnapsot() {
		if (!checkConnect())
			return;
        
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {          	
            	int status;
            	// Checked again because the session can end between scheduling the task and
            	// running it; 0 then stands as the status.
            	if (!checkConnect()) {
            		status = 0;
            	}
            	else {
	            	// Passing true creates the snapshot when none exists, so a first load on a new
	            	// name reads an empty save.
	            	Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_gameHelper.getApiClient(), currentSaveName, true).await();
	            	
					status = result.getStatus().getStatusCode();
					if (status == GamesStatusCodes.STATUS_OK) {
	
						Snapshot snapshot = result.getSnapshot();
						
						byte[] bytes = snapshot.readFully();
						// The snapshot is only read, so it is closed without committing changes.
						Games.Snapshots.discardAndClose(_gameHelper.getApiClient(), snapshot);
						String logText = "";
						for( int i = 0 ; i < bytes.length ; ++i ) {
							logText += " [";
							logText += bytes[i];
							logText += "] ";
						}
						Log.d(TAG, "load data : " + logText);
						String loadedData = new String(bytes);		
						// Runs on the background thread, so native code gets the loaded string off
						// the UI thread.
						JNIManager.receiveDataString(BlockPuzzle.MESSAGE.LOAD_SAVEDGAME.ordinal(), loadedData);
					} else {
						Log.e(TAG, "Error while loading : " + status);
					}
            	}
				
				return status;
            }

            @Override
            protected void onPostExecute(Integer status) { 
            	
            }
        };

        task.execute();
	}

	private void toast(String msg) {
		Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
	}
	private void debugToast(String msg) {
		Log.i(TAG, msg);
	}
}
