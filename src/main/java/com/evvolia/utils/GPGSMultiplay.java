/*
 * Runs a two-player real-time match over Google Play Games Services for the block puzzle game and
 * passes every event to native code through JNIManager. A room is created by quick match or the
 * opponent picker, or joined from an invitation, and every path uses the listeners from
 * makeBasicRoomConfigBuilder. roomUpdateListener starts a workThread and opens the waiting room,
 * and a filled waiting room sends our SYNCHRO packet. realtimeMessageReceivedListener decodes
 * incoming packets into volatile flags, and the worker polls these every 100 ms to start the game
 * or a rematch. Every packet is a byte array whose first byte is a MESSAGE ordinal, sent reliably
 * to each participant except ourselves.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils_mine.GameHelper;
import com.evvolia.blockpuzzle.BlockPuzzle;
import com.evvolia.blockpuzzle.BlockPuzzle.MESSAGE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GPGSMultiplay
{
	private final String TAG = "GPGSMultiplay";
	
	/**
	 * Supplies the API client for every Games call and for the connection check in checkConnect.
	 */
	GameHelper _gameHelper = null;
	
	Activity _activity = null;
	/**
	 * A non-null value means a dialog was requested; DismissWaitDialog clears it on the UI thread.
	 */
	ProgressDialog _waitDialog = null;
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell the waiting
	 * room, the opponent picker and the invitation inbox apart.
	 */
	private final int RC_WAITROOM = 5;
	private final int RC_INVITE = 6;
	private final int RC_INVITE_INBOX = 7;
	
	private String _roomID = null;
	/**
	 * Set in onConnectedToRoom; every send loop walks _participantIDs and skips _myParticipantId.
	 */
	private List<String> _participantIDs = null;
	private String _myParticipantId = null;
	/**
	 * Id of the most recent invitation from onInvitationReceivedListener, which acceptInvite uses.
	 */
	private String _inviteID = null;
	
	// nVer, level, mode, mapLevel
	private byte [] _myUserLevel = new byte [4];
	/**
	 * Four random tie-break bytes sent in SYNCHRO bytes 2 to 5; checkUserLevel compares our copy
	 * with the peer's byte by byte.
	 */
	private byte [] _enemyUserLevel = new byte [4];
	/**
	 * Sent in SYNCHRO bytes 1, 6 and 7 with the peer's copies filled from the same offsets;
	 * checkGameStart refuses a match when version or mode differ.
	 */
	private byte _myNetVersion = 0;
	private byte _enemyNetVersion = 0;
	private byte _myMode = 0;
	private byte _enemyMode = 0;
	private byte _myMapLevel = 0;
	private byte _enemyMapLevel = 0;
	
	/**
	 * Shared between the Games callbacks and the worker thread, hence volatile; the worker polls
	 * these flags on each tick.
	 */
	volatile boolean _playing = false;
	volatile boolean _isSendInfo = false;
	volatile boolean _isReceivedInfo = false;
	volatile boolean _isSendRematch = false;
	volatile boolean _isReceivedRematch = false;
	
	/**
	 * Worker states: map select waits for both SYNCHRO packets, rematch waits for both REMATCH
	 * messages, and in-game only counts ticks; any other value ends the loop.
	 */
	final int THREAD_NONE = 0;
	final int THREAD_MAPSELECT = 1;
	final int THREAD_REMATCH = 2;
	final int THREAD_INGAME = 3;
	
	/**
	 * Setting this stops the running workThread at its next tick; the room callbacks clear it
	 * before starting a new worker.
	 */
	volatile boolean _threadEnd = false;
	public volatile int _threadType = THREAD_NONE;
	
	public GPGSMultiplay(Activity activity, GameHelper gameHelper)
	{
        _activity = activity;
        _gameHelper = gameHelper;
	}
	
	/**
	 * Handles the results of the three activities this class starts. An OK result from the waiting
	 * room means the room is full, so a fresh tie-break value is rolled and our SYNCHRO sent.
	 * Cancelling or leaving stops the worker, leaves the room and sends TOUCH_RESTORE to native
	 * code. For the picker and the inbox, a non-OK result only sends TOUCH_RESTORE; otherwise a
	 * room is created or joined and the wait dialog stays up until roomUpdateListener reports
	 * back.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{		
		if (requestCode == RC_WAITROOM)
		{
            if (responseCode == Activity.RESULT_OK)
            {
            	if ( checkConnect() ) {
					debugToast("start game onActivityResult");
		            createUserLevel();
		            sendMyInfo();
                }
            }
            else if (responseCode == Activity.RESULT_CANCELED)
            {
                // Set before the connection check so the worker stops even when the client is no
                // longer connected.
                _threadEnd = true;
                
            	if ( checkConnect() ) {
	            	leftGame();
	            	toast(JNIManager.getStr("USER_CANCEL"));
	            	debugToast("leave room with back button");
	            	DismissWaitDialog();
	            	
	            	JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
            	}
            }
            // the player left the waiting room
            else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM)
            {
                _threadEnd = true;
                
            	if ( checkConnect() ) {
	            	leftGame();
	            	toast(JNIManager.getStr("EXIT_WAITING_ROOM"));
	            	JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
	            	DismissWaitDialog();
            	}
            }
        }
		else if (requestCode == RC_INVITE_INBOX) // accept invite to other
        {
            // reconnect required
            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                BlockPuzzle.Instance._googlePlay.setDisconnect();
            
            // A reconnect-required result first marks the play client disconnected and then also
            // takes this non-OK path.
            if (responseCode != Activity.RESULT_OK)
            {
                JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
                return;
            }
            
            // The inbox returns the chosen Invitation under the "invitation" extra; its id is
            // joined through the same listeners as every other room.
            Invitation invitation = intent.getExtras().getParcelable("invitation");
            
            RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(invitation.getInvitationId()).build();
            Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomConfig);

            showWaitDialog();
        }
		else if ( requestCode == RC_INVITE )
		{
            // reconnect required
            if ( responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED )
            	BlockPuzzle.Instance._googlePlay.setDisconnect();
            
            if ( responseCode != Activity.RESULT_OK )
            {
                JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
                return;
            }

            //get the data
            final ArrayList<String> players = intent.getStringArrayListExtra("players");
            // A minimum of 0, which is also the default when the extra is absent, means no
            // auto-match slots, so only the named players are invited; for example min 1 and max 1
            // adds one random opponent.
            final int autoMatchMin = intent.getIntExtra("min_automatch_players", 0);
            final int autoMatchMax = intent.getIntExtra("max_automatch_players", 0);
            
            Bundle autoMatchCriteria = null;
            if (autoMatchMin > 0)
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(autoMatchMin, autoMatchMax, 0);
            else
                autoMatchCriteria = null;

            // create the room
            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.addPlayersToInvite(players);
            if (autoMatchCriteria != null)
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            RoomConfig roomConfig = roomConfigBuilder.build();
            // Creation is asynchronous; onRoomCreated later replaces this dialog with the
            // cancelable one.
            Games.RealTimeMultiplayer.create(_gameHelper.getApiClient(), roomConfig);

            showWaitDialog();
		}
	}
	
	/**
	 * Runs on the worker thread once our SYNCHRO has been sent and the peer's received. A version
	 * or mode mismatch leaves the room, and onLeftRoom then stops the worker. Otherwise
	 * checkUserLevel settles the shared settings, all handshake state is reset, play is marked
	 * started, the worker switches to in-game and native code starts the game.
	 */
	private void checkGameStart()
	{
		Log.i(TAG, _playing + ", " + checkUserLevel());
		Log.i(TAG, _myNetVersion + ", " + _myMode + ", " + _myMapLevel);
		Log.i(TAG, _enemyNetVersion + ", " + _enemyMode + ", " + _enemyMapLevel);
		//1. ver check
		//2. mode check
		
		if ( _myNetVersion != _enemyNetVersion )
		{
			toast(JNIManager.getStr("INCORRECT_VERSION"));
        	debugToast("error diff version");
			Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );
		}
		else if ( _myMode != _enemyMode )
		{
			toast(JNIManager.getStr("INCORRECT_VERSION"));
        	debugToast("error diff version");
			Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );
		}
		else
		{
			// Mode is already equal here, so in effect only the map level changes. For example,
			// ours {50,...} against theirs {30,...} gives -1 and we adopt their map level, while
			// the peer gets 1 and keeps its own, so both sides play the same map.
			int result = checkUserLevel();
			
			if( result <= 0 )
			{
				if ( result < 0 )
				{
					_myMode = _enemyMode;
					_myMapLevel = _enemyMapLevel;
				}
				else
				{
					// On an exact tie the four bytes are rolled again and sent before the game
					// starts.
					_isReceivedInfo = false;
					_isSendInfo = false;
					createUserLevel();
					sendMyInfo();
				}
			}
			
			// resetData also clears _playing, so _playing can only be set to true after it.
			resetData();
			_playing = true;
            _threadType = THREAD_INGAME;
            _isReceivedInfo = false;
			_isSendInfo = false;
			_isReceivedRematch = false;
			_isSendRematch = false;
			JNIManager.gameStart();
			DismissWaitDialog();
		}
	}
	
	/**
	 * Clears the handshake flags and the peer's values; our own version, mode and map level are
	 * left for the room callbacks to set.
	 */
	private void resetData()
	{
		_isSendInfo = false;
		_isSendRematch = false;
		_isReceivedInfo = false;
		_isReceivedRematch = false;
		
		_playing = false;
		_enemyNetVersion = 0;
		_enemyMapLevel = 0;
		_enemyMode = 0;
		
		for ( int i=0; i<4; i++ )
		{
			_enemyUserLevel[i] = 0;
		}
	}
	
	/**
	 * nextInt(127) gives 0 to 126, so each byte stays non-negative as a signed byte; an exact tie
	 * of all four needs 1 chance in 127^4.
	 */
	private void createUserLevel()
	{
		Random rnd = new Random();
		_myUserLevel[0] = (byte) rnd.nextInt(127);
		_myUserLevel[1] = (byte) rnd.nextInt(127);
		_myUserLevel[2] = (byte) rnd.nextInt(127);
		_myUserLevel[3] = (byte) rnd.nextInt(127);
	}
	
	// -1 : my level is higher, 1 : enemy level is higher, 0 : equal
	private int checkUserLevel()
	{
		// Works like comparing two four-digit big-endian numbers and stops at the first byte that
		// differs; for example ours {10,90,..} against theirs {10,40,..} returns -1 at the second
		// byte. The while(true) only gives break a target and never repeats.
		int result = -1;
		
		while(true)
		{
			if(_myUserLevel[0] > _enemyUserLevel[0])
			{
				result = -1;
				break;
			}
			else if(_myUserLevel[0] < _enemyUserLevel[0])
			{
				result = 1;
				break;
			}
			else if ( _myUserLevel[1] > _enemyUserLevel[1] )
			{
				result = -1;
				break;
			}
			else if ( _myUserLevel[1] < _enemyUserLevel[1] )
			{
				result = 1;
				break;
			}
			else if ( _myUserLevel[2] > _enemyUserLevel[2] )
			{
				result = -1;
				break;
			}
			else if ( _myUserLevel[2] < _enemyUserLevel[2] )
			{
				result = 1;
				break;
			}
			else if ( _myUserLevel[3] > _enemyUserLevel[3] )
			{
				result = -1;
				break;
			}
			else if ( _myUserLevel[3] < _enemyUserLevel[3] )
			{
				result = 1;
				break;
			}
			result = 0;
			break;
		}
		
		return result;
	}
	
	private void sendMyInfo()
	{
		// SYNCHRO layout, 18 bytes: 0 type, 1 version, 2 to 5 tie-break bytes, 6 mode, 7 map
		// level, 8 and 9 national code, 10 to 13 win count, 14 to 17 lose count.
		byte [] data = new byte[18];
		byte [] myNationalCode = BlockPuzzle.getNationalCode().getBytes();
		byte [] wincount = int2byteArray(JNIManager.getWinCount());
		byte [] losecount = int2byteArray(JNIManager.getLoseCount());
		
		data[0] = (byte) MESSAGE.SYNCHRO.ordinal();
		data[1] = _myNetVersion; // version
		data[2] = _myUserLevel[0]; // userlevel
		data[3] = _myUserLevel[1];
		data[4] = _myUserLevel[2];
		data[5] = _myUserLevel[3];
		data[6] = _myMode;
		data[7] = _myMapLevel;
		
		// Only the first two bytes of the code are sent; a shorter string sends zeros, which the
		// receiver treats as no code.
		if ( myNationalCode.length >= 2 )
		{
			data[8] = myNationalCode[0];
			data[9] = myNationalCode[1];
		}
		else
		{
			data[8] = 0;
			data[9] = 0;
		}
		
		// Counts are written big-endian by int2byteArray and read back with byteArray2int at the
		// same offsets.
		System.arraycopy(wincount, 0, data, 10, 4);
		System.arraycopy(losecount, 0, data, 14, 4);
		
		for ( String participant_id : _participantIDs ) {
		     if ( participant_id.equals(_myParticipantId) )
		         continue;
		 
			 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
		}
		
		// Switching to map select lets the next tick call checkGameStart once the peer's SYNCHRO
		// is in; after a rematch this also takes the worker out of the rematch state, so our info
		// is not sent again every tick.
		_isSendInfo = true;
		_threadType = THREAD_MAPSELECT;
	}
	
	/**
	 * Sends a one-byte READY_FOR_START; it reads _participantIDs without a null check, so
	 * onConnectedToRoom must already have run.
	 */
	public void sendReadyForStart()
	{
		byte [] data = new byte[1];
		
		data[0] = (byte) MESSAGE.READY_FOR_START.ordinal();
		
		for ( String participant_id : _participantIDs ) {
		     if ( participant_id.equals(_myParticipantId) )
		         continue;
		 
			 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
		}
	}
	
	/**
	 * Auto-match with exactly one opponent; the plain dialog is shown before the asynchronous
	 * create and is replaced in onRoomCreated.
	 */
	public void startQuickGame()
	{
		if ( checkConnect() )
		{
			showWaitDialog();
			
			final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
			Bundle am = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS, 0);
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			roomConfigBuilder.setAutoMatchCriteria(am);
			RoomConfig roomConfig = roomConfigBuilder.build();
			Games.RealTimeMultiplayer.create(_gameHelper.getApiClient(), roomConfig);	
		}
	}
	
	/**
	 * Every room this class creates or joins goes through here, so all room, message and status
	 * callbacks land in the three listeners below.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
	    return RoomConfig.builder(roomUpdateListener)
	                .setMessageReceivedListener(realtimeMessageReceivedListener)
	                .setRoomStatusUpdateListener(roomStatusUpdateListener);
	}
	
	/**
	 * GIVEUP is sent before leaving so the peer's native code hears of it; leaving is asynchronous
	 * and reported to onLeftRoom.
	 */
	public void leftGame()
	{
		if ( checkConnect() )
		{
            if ( _roomID != null )
            {
            	giveup();
            	
	            Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );
            }
        }
	}
	
	/**
	 * Does nothing when no room or participant list exists yet, so leftGame can call it at any
	 * stage.
	 */
	public void giveup()
	{
		if ( checkConnect() )
		{
			if ( _participantIDs != null && _roomID != null )
			{
				byte [] dataArray = new byte[1];
				dataArray[0] = (byte) MESSAGE.GIVEUP.ordinal();
				
				for ( String participant_id : _participantIDs ) {
				     if ( participant_id.equals(_myParticipantId) )
				         continue;
				 
					 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, dataArray, _roomID, participant_id);
				}
			}
		}
	}
	
	/**
	 * Opens the picker with a minimum and maximum of one opponent; the result returns as
	 * RC_INVITE.
	 */
	public void showInvite()
	{
		if ( checkConnect() )
		{
			Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(_gameHelper.getApiClient(), 1, 1);
	        _activity.startActivityForResult(intent, RC_INVITE);
		}
	}
	
	public void showInviteInbox()
	{
		if ( checkConnect() )
		{
	        Intent intent = Games.Invitations.getInvitationInboxIntent(_gameHelper.getApiClient());
	        _activity.startActivityForResult(intent, RC_INVITE_INBOX);
		}
	}
	
	/**
	 * Joins the last invitation received, but only while no match is playing; resetData first
	 * clears any earlier handshake.
	 */
	public void acceptInvite()
	{
		if ( checkConnect() )
		{
			if ( !_playing )
			{
				resetData();
				RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
	        	roomConfigBuilder.setInvitationIdToAccept(_inviteID);
	        	Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomConfigBuilder.build());
	        	showWaitDialog();
			}
		}
	}
	
	/**
	 * After sign-in, registers for live invitations and, if the helper recorded an invitation from
	 * the sign-in, joins that room at once.
	 */
	public void onSigninSuccess()
	{
		if ( _gameHelper != null )
		{
			if ( checkConnect() )
			{
		        Games.Invitations.registerInvitationListener(_gameHelper.getApiClient(), onInvitationReceivedListener);    
		        
		        if (_gameHelper.getInvitationId() != null)
		        {
		        	RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
		        	roomConfigBuilder.setInvitationIdToAccept(_gameHelper.getInvitationId());
		        	Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomConfigBuilder.build());

		        	showWaitDialog();
		        }
            }
		}
	}
	
	/**
	 * Copies bytes 0 to 3 of pData, so it must hold at least four bytes or arraycopy throws; the
	 * receiver hands the same four bytes to native code.
	 */
	public void sendStatus(byte [] pData)
	{
		if ( checkConnect() )
		{
			byte [] data = new byte[5];
			data[0] = (byte) MESSAGE.STATUS.ordinal();
			System.arraycopy(pData, 0, data, 1, 4);
			
			for ( String participant_id : _participantIDs ) {
			     if ( participant_id.equals(_myParticipantId) )
			         continue;
			 
			     Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
			}
		}
	}
	
	public void sendNextStep(int step)
	{
		if ( checkConnect() )
		{
			byte [] data = new byte[2];
			data[0] = (byte) MESSAGE.NEXT_STEP.ordinal();
			// The cast keeps only the low eight bits and the receiver passes the value signed, so
			// for example step 200 arrives as -56.
			data[1] = (byte) step;
			
			for ( String participant_id : _participantIDs ) {
			     if ( participant_id.equals(_myParticipantId) )
			         continue;
			 
				 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
			}
		}
	}
	
	public void sendGameclear()
	{
		if ( checkConnect() )
		{
			byte [] data = new byte[1];
			data[0] = (byte) MESSAGE.GAMECLEAR.ordinal();
			
			for ( String participant_id : _participantIDs ) {
			     if ( participant_id.equals(_myParticipantId) )
			         continue;
			 
				 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
			}
		}
	}
	
	public void sendGameover()
	{
		if ( checkConnect() )
		{
			byte [] data = new byte[1];
			data[0] = (byte) MESSAGE.GAMEOVER.ordinal();
			
			for ( String participant_id : _participantIDs ) {
			     if ( participant_id.equals(_myParticipantId) )
			         continue;
			 
				 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
			}
		}
	}
	
	/**
	 * Once the peer's REMATCH has also arrived, the worker rolls new tie-break bytes and resends
	 * SYNCHRO, which restarts the start handshake.
	 */
	public void sendRematch()
	{
		if ( checkConnect() )
		{
			byte [] data = new byte[1];
			
			data[0] = (byte) MESSAGE.REMATCH.ordinal();
			
			for ( String participant_id : _participantIDs ) {
			     if ( participant_id.equals(_myParticipantId) )
			         continue;
			 
				 Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null, data, _roomID, participant_id);
			}
			
			_isSendRematch = true;
			_threadType = THREAD_REMATCH;
			
			toast(JNIManager.getStr("WAIT_RESPONSE"));
        	debugToast("send rematch");
		}
	}
	
	private boolean checkConnect()
	{
		// Every public Games path checks this first; it dereferences _gameHelper, so the helper
		// must be non-null.
		return _gameHelper.getApiClient().isConnected();
	}
	
	/**
	 * Posts creation to the UI thread, so it can be called from any thread.
	 */
	private void showWaitDialog()
    {
        if(_waitDialog == null)
        {
        	_activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
			        _waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
				}
			});
        }
    }
	
	/**
	 * Same dialog, but it can be cancelled with back. Cancelling leaves the room only while the
	 * SYNCHRO exchange is incomplete and no game is playing; otherwise it just closes the dialog.
	 */
	private void showWaitDialogCancelable()
	{
		if(_waitDialog == null)
        {
			_activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{	
			        _waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
			        _waitDialog.setCancelable(true);
			        _waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			        {
			    	 	@Override
			    	 	public void onCancel(DialogInterface dialog) 
			    	 	{
			    	 		if ( !checkConnect() )
			    	 			return;
			    	 		
							if ( !_isSendInfo || !_isReceivedInfo )
							{
								if ( !_playing )
								{
									resetData();
									_threadEnd = true;
									Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );
								}
							}
						}
			    	});
				}
			});
        }
	}
	
	/**
	 * On the UI thread, TOUCH_RESTORE is sent only if the dialog was still showing, and the field
	 * is cleared either way so the next show creates a new dialog.
	 */
	public void DismissWaitDialog()
    {
        if(_waitDialog != null)
        {
        	_activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
		            if(_waitDialog != null)
		    			if(_waitDialog.isShowing())
		    			{
		    				_waitDialog.dismiss();
		    				JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
		    			}
		
		            _waitDialog = null;
				}
			});
        }
    }

	// room create result here.
	private RoomUpdateListener roomUpdateListener = new RoomUpdateListener() 
	{
		 @Override
		 public void onRoomCreated(int statusCode, Room room) 
		 {
			 // On failure, sends TOUCH_RESTORE and closes the dialog. On success, records the
			 // room, resets the handshake, reads the map level and network version from native
			 // code and starts a worker in map-select state. It then opens the waiting room, whose
			 // result arrives as RC_WAITROOM.
			 if (statusCode != GamesStatusCodes.STATUS_OK) 
			 {
				 JNIManager.receiveData(MESSAGE.TOUCH_RESTORE.ordinal());
				 toast(JNIManager.getStr("ROOM_CREATE_FAIL"));
				 debugToast("roomCreate fail : " + statusCode);
				 DismissWaitDialog();
				 return;
			 }
			 
			 _roomID = room.getRoomId();
	         
	         debugToast("room create success");
	         
	         resetData();
	         // Must be cleared before the worker starts, or a flag left true by an earlier room
	         // would end the new worker on its first check.
	         _threadEnd = false;
             _myMapLevel = (byte) JNIManager.getMapLevel();
             _myMode = 0;
             _myNetVersion = (byte) JNIManager.getNetworkVersion();
	         _threadType = THREAD_MAPSELECT;
	         
	         workThread workthread = new workThread();
	         workthread.start();
	         
	         Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent( _gameHelper.getApiClient(), room, 0);
	         _activity.startActivityForResult(i, RC_WAITROOM);
	         
	         // Swaps the plain dialog for the cancelable one behind the waiting room.
	         DismissWaitDialog();
	         showWaitDialogCancelable();
		 }
		 
		 @Override
		 public void onRoomConnected(int statusCode, Room room) 
		 {
			 // A failed connection stops the worker.
			 if (statusCode != GamesStatusCodes.STATUS_OK)
			 {
				 _threadEnd = true;
				
				 toast(JNIManager.getStr("ROOM_CONNECT_FAIL"));
				 debugToast("room connect fail : " + statusCode);
				 
				 return;
			 }
			 
			 toast(JNIManager.getStr("CONNECTED"));
			 debugToast("room connect success");
		 }
		 
		 @Override
		 public void onLeftRoom(int statusCode, String roomId) 
		 {
			 // The worker is stopped even when the leave itself failed.
			 _threadEnd = true;
			 
			 if (statusCode != GamesStatusCodes.STATUS_OK) 
			 {
				 debugToast("room left fail : " + statusCode);
				 return;
			 }
			 
			 toast(JNIManager.getStr("DISCONNECTED"));
			 debugToast("room left success");
			 
             _playing = false;
		 }
		 
		 @Override
		 public void onJoinedRoom(int statusCode, Room room) 
		 {
			 // Does the same as onRoomCreated on the joining side; on failure it only closes the
			 // dialog.
			 if (statusCode != GamesStatusCodes.STATUS_OK)
			 {
				 debugToast("room join fail");
				 DismissWaitDialog();
				 return;
			 }
			 
			 resetData();
	         _roomID = room.getRoomId();
	         _threadEnd = false;
             _myMapLevel = (byte) JNIManager.getMapLevel();
             _myMode = 0;
             _myNetVersion = (byte) JNIManager.getNetworkVersion();
	         _threadType = THREAD_MAPSELECT;
	         
	         workThread workthread = new workThread();
	         workthread.start();
	         
	         Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent( _gameHelper.getApiClient(), room, 0);
	         _activity.startActivityForResult(i, RC_WAITROOM);
	         
	         DismissWaitDialog();
	         showWaitDialogCancelable();
		 }
	};

	private RealTimeMessageReceivedListener realtimeMessageReceivedListener = new RealTimeMessageReceivedListener() 
	{
		 @Override
		 public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) 
		 {
		     byte [] data = realTimeMessage.getMessageData();
		     // data[0] selects the message; the length checks stop a short packet from reading
		     // past its end, and an unknown first byte is ignored.
		     if ( data == null || data.length == 0 )
		    	 return;
		     String byteStr = "received message : ";
		     for( int i=0; i<data.length; i++ )
		    	 byteStr += "[" + data[i] + "] ";
		     Log.i(TAG, byteStr);
		     
		     if( data[0] == MESSAGE.STATUS.ordinal() && data.length >= 5 )
		    	{
			     byte [] enemyBHistory = new byte[4];
			     System.arraycopy(data, 1, enemyBHistory, 0, 4);
		    	 JNIManager.receiveDataByteArray(MESSAGE.STATUS.ordinal(), enemyBHistory); 
		    	}
		    	else if( data[0] == MESSAGE.SYNCHRO.ordinal() && data.length >= 18 )
		    	{
		    		// byte version
		    		_enemyNetVersion = data[1];
		    		
	    			// userlevel
		    		System.arraycopy(data, 2, _enemyUserLevel, 0, 4);
		    		
		    		// mode
		    		_enemyMode = data[6];
		    		_enemyMapLevel = data[7];
		    		
		    		// nationalInfo
		    		if ( data[8] != 0 && data[9] != 0 )
		    		{
		    			// A zero in either byte means the sender had no two-character code, so no
		    			// ENEMY_NATIONAL is passed on.
		    			byte [] nationalCode = new byte[2];
		    			nationalCode[0] = data[8];
		    			nationalCode[1] = data[9];
		    			String enemyNationalCode = new String(nationalCode);
		    			JNIManager.receiveDataString(MESSAGE.ENEMY_NATIONAL.ordinal(), enemyNationalCode);
		    		}
		    		
		    		// wincount loseCount
		    		byte [] wincount = new byte[4];
		    		byte [] losecount = new byte[4];
		    		
		    		System.arraycopy(data, 10, wincount, 0, 4);
		    		System.arraycopy(data, 14, losecount, 0, 4);
		    		// For example, win-count bytes {0,0,1,2} decode to 258.
		    		JNIManager.receiveDataII(MESSAGE.ENEMY_WINCOUNT.ordinal(), byteArray2int(wincount), 0);
		    		JNIManager.receiveDataII(MESSAGE.ENEMY_LOSECOUNT.ordinal(), byteArray2int(losecount), 0);		    		
		    		
		    		// Set last, so the worker reads the peer's fields only after all of them are
		    		// stored.
		    		_isReceivedInfo = true;
		    	}
		    	else if( data[0] == MESSAGE.GIVEUP.ordinal() )
		    	{
		    		JNIManager.receiveData(MESSAGE.GIVEUP.ordinal());
		    	}
	    		else if( data[0] == MESSAGE.REMATCH.ordinal() )
		    	{
		    		// The worker resends our info only when we have sent REMATCH as well.
		    		_isReceivedRematch = true;
		    		_threadType = THREAD_REMATCH;
		    	}
	    		else if( data[0] == MESSAGE.GAMECLEAR.ordinal() )
	    		{
	    			JNIManager.receiveData(MESSAGE.GAMECLEAR.ordinal());
	    		}
	    		else if( data[0] == MESSAGE.GAMEOVER.ordinal() )
	    		{
	    			JNIManager.receiveData(MESSAGE.GAMEOVER.ordinal());
	    		}
	    		else if( data[0] == MESSAGE.READY_FOR_START.ordinal() )
	    		{
	    			JNIManager.receiveData(MESSAGE.READY_FOR_START.ordinal());
	    		}
	    		else if( data[0] == MESSAGE.NEXT_STEP.ordinal() && data.length >= 2 )
	    		{
	    			// data[1] reaches native code as a signed byte value.
	    			JNIManager.receiveDataII(MESSAGE.NEXT_STEP.ordinal(), data[1], 0);
	    		}
		 }
	};

	private RoomStatusUpdateListener roomStatusUpdateListener = new RoomStatusUpdateListener() 
	{
		 @Override
		 public void onRoomConnecting(Room room) {}

		 @Override
		 public void onRoomAutoMatching(Room room) {}

		 @Override
		 public void onPeerInvitedToRoom(Room room, List<String> participantIds) {}

		 // A declined invitation leaves the room unless a match is already playing.
		 @Override
		 public void onPeerDeclined(Room room, List<String> participantIds) 
		 {
			 if ( !_playing )
				 Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );
			 
			 debugToast("onPeerdeclined");
		 }

		 @Override
		 public void onPeerJoined(Room room, List<String> participantIds) 
		 {
			// Passes the display name of the first id in the joined list to native code.
			JNIManager.receiveDataString(MESSAGE.ENEMY_NAME.ordinal(), room.getParticipant(participantIds.get(0)).getDisplayName());
		 }

		 @Override
		 public void onPeerLeft(Room room, List<String> peersWhoLeft) 
		 {
			 // Stops the worker and ends play before native code hears that the opponent left.
			 _threadEnd = true;
			 _playing = false;
			 
			 toast(JNIManager.getStr("ENEMY_LEFT_ROOM"));
			 debugToast("enemy left : " + peersWhoLeft.get(0));
			 
			 JNIManager.receiveData(MESSAGE.ENEMY_LEFT.ordinal());
		 }

		 @Override
		 public void onConnectedToRoom(Room room) 
		 {
			 //get participants and my ID:
			 _roomID = room.getRoomId();
			 
		     _participantIDs = room.getParticipantIds();
		     _myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(_gameHelper.getApiClient()));
			 
			 for(int i=0; i<_participantIDs.size(); i++)
		     {
		    	 debugToast("p id : " + _participantIDs.get(i));
		     }
		 }

		 @Override
		 public void onDisconnectedFromRoom(Room room) 
		 {
			 // Stops the worker and ends play, then leaves the room; onLeftRoom reports the
			 // outcome.
			 _threadEnd = true;
			 _playing = false;
			 
			 debugToast("disConnected From Room : " + room);
			 
			 // leave the room
			 Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
		 }

		 @Override
		 public void onPeersConnected(Room room, List<String> peers) 
		 {
			 debugToast("peer connected");
			 
			 if ( !_playing )
			 {
				 shouldStartGame(room);
			 }
		 }

		 @Override
		 public void onPeersDisconnected(Room room, List<String> peers) 
		 {		 	
    		 JNIManager.receiveData(MESSAGE.ENEMY_LEFT.ordinal());
			 _playing = false;
			 
			 if ( !_playing )
		         Games.RealTimeMultiplayer.leave( _gameHelper.getApiClient(), roomUpdateListener, _roomID );  
		 }
		 
		 @Override
		 public void onP2PConnected(String participantId) {
		 }
	
		 @Override
		 public void onP2PDisconnected(String participantId) {
		 }

		// Includes ourselves, so 2 means us plus one connected peer.
		final int MIN_PLAYERS = 2;  // player count 1 - self(basic)
		
		// Counts room participants that are currently connected and compares the count with
		// MIN_PLAYERS.
		boolean shouldStartGame(Room room) 
		{
	        int connectedPlayers = 0;
	        for (Participant p : room.getParticipants()) 
	        {
	            if (p.isConnectedToRoom())
	                ++connectedPlayers;
	        }
	        
	        return (connectedPlayers >= MIN_PLAYERS);       
	    }
	};

	private OnInvitationReceivedListener onInvitationReceivedListener = new OnInvitationReceivedListener() 
	{
		 @Override
		 public void onInvitationReceived(Invitation invitation) 
		 {
			 if ( checkConnect() )
			 {
				 _inviteID = invitation.getInvitationId();
				 
				String inviterName = invitation.getInviter().getDisplayName();
				
				if( _playing )
					toast(JNIManager.getStr("INVITED_FRIEND"));
				else
					JNIManager.receiveDataString(MESSAGE.RECEIVED_INVITE.ordinal(), inviterName);
				
			 }
		 }

		 @Override
		 public void onInvitationRemoved(String invitationId) 
		 {
		 }
	};
	
	private void toast(final String the_string) 
	{
		// checkGameStart calls this on the worker thread, where no toast can be made.
		_activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
		    	Toast.makeText(_activity, the_string, Toast.LENGTH_SHORT).show();
			}
		});
    }
	
	private void debugToast(String the_string)
	{
		Log.i(TAG, the_string);
	}
	
	/**
	 * b must hold exactly four bytes: more overflow the buffer and fewer make getInt underflow.
	 * For example {0,0,1,2} gives 258.
	 */
	private int byteArray2int(byte[] b)
	{
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put(b);
		bb.flip();
		return bb.getInt();
	}
	
	/**
	 * Big-endian, matching byteArray2int; for example 258 gives {0,0,1,2}.
	 */
	private byte[] int2byteArray(int i)
	{
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(i);
		
		return bb.array();
	}	
	
	
    /**
     * Polls the shared flags every 100 ms until _threadEnd is set; each room callback starts a
     * fresh worker.
     */
    class workThread extends Thread
    {
    	final int MAX_PING = 10;
    	/**
    	 * Counts in-game ticks and wraps to 0 when it passes MAX_PING, so it cycles every 11
    	 * ticks, about 1.1 seconds.
    	 */
    	int nCnt = 0;
        public void run()
        {
        	while(!_threadEnd)
			{
            	try 
            	{
            		// Sleeps before each check, so the first check comes 100 ms after start; an
            		// interrupt lands in the catch below and ends the loop.
            		sleep(100);
            		
            		if( _threadType == THREAD_MAPSELECT )
            		{
		    			if ( _isReceivedInfo && _isSendInfo )
		    			{
		    				checkGameStart();
		    			}
            		}
	    			else if ( _threadType == THREAD_REMATCH )
	    			{
	    				if ( _isReceivedRematch )
	    				{
	    					if ( _isSendRematch )
	    					{
	    						createUserLevel();
	                            sendMyInfo();
	    					}
	    				}	
	    			}
	    			else if ( _threadType == THREAD_INGAME )
	    			{
	    				nCnt++;
	    				
	    				if ( nCnt > MAX_PING )
	    				{
	    					nCnt = 0;
	    				}
	    			}
	    			else
	    			{
	    				// THREAD_NONE or any unknown state ends the loop.
	    				_threadType = THREAD_NONE;
	    				_threadEnd = true;
	    			}
            	}
            	catch (Exception e) 
            	{
            		e.printStackTrace();
            		// Any exception, including one thrown by checkGameStart or sendMyInfo, stops
            		// the worker.
            		_threadType = THREAD_NONE;
    				_threadEnd = true;
            	}
			}
            
            Log.i(TAG, "thread end");
        }
    }
}
