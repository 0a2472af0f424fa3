/*
 * Bridges Java and the native game: sendData overloads put their arguments into a Bundle under
 * fixed keys such as "int0", "str0" and "byteArray0" and hand a Message to
 * BlockPuzzle.sendHandler, and the native methods are supplied by the loaded native library. It
 * also owns one +1 button laid over the activity's content view. init_plusBtn creates it once,
 * hidden and not clickable. Native code then moves it and shows it through plusBtn_pos and
 * plusBtn_visible, which post their view changes to sendHandler. A +1 click goes through
 * startActivityForResult, and the result comes back to onActivityResult, which briefly shows the
 * count bubble.
 */
package com.evvolia.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.android.gms.R;
import com.google.android.gms.plus.PlusOneButton;
import com.evvolia.blockpuzzle.BlockPuzzle;

public class JNIManager {
	
	public static void sendData(final int what) {
		// Sends only the message code; the receiver gets an empty data Bundle.
		BlockPuzzle.sendHandler.sendEmptyMessage(what);
	}
	
	public static void sendData(final int what, final int val0, final int val1) {
		// The handler has to read back the same key names written here.
		Bundle dataSet = new Bundle();
		dataSet.putInt( "int0", val0);
		dataSet.putInt( "int1", val1);
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}

	public static void sendData(final int what, final String val) {
		Bundle dataSet = new Bundle();
		dataSet.putString( "str0", val );
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}
	
	public static void sendData(final int what, final String val, final int val0) {
		Bundle dataSet = new Bundle();
		dataSet.putString( "str0", val );
		dataSet.putInt( "int0", val0 );
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}

	public static void sendData(final int what, final String val, final int val0, final int val1) {
		Bundle dataSet = new Bundle();
		dataSet.putString( "str0", val );
		dataSet.putInt( "int0", val0 );
		dataSet.putInt( "int1", val1 );
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}

	public static void sendData(final int what, final String val0, final String val1, final String val2) {
		Bundle dataSet = new Bundle();
		dataSet.putString( "str0", val0 );
		dataSet.putString( "str1", val1 );
		dataSet.putString( "str2", val2 );
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}
	
	public static void sendData(final int what, final byte[] val) {
		Bundle dataSet = new Bundle();
		dataSet.putByteArray( "byteArray0", val );
		
		Message msg = new Message();
		msg.setData(dataSet);
		msg.what = what;
		
		BlockPuzzle.sendHandler.sendMessage(msg);
	}
	
	public static native int getMode();
	public static native int getMapLevel(); 
	public static native int getWinCount(); 
	public static native int getLoseCount();
	
	public static native int getNetworkVersion();
	
	public static native String getStr(String name);
	

	public static native void receiveData(int what);
	public static native void receiveDataByteArray(int what, byte[] val);
	public static native void receiveDataII(int what, int val0, int val1);
	public static native void receiveDataString(int what, String val);
	
	public static native void gameStart();
	
	public static native void callbackAchievement(int val);
	
	public static void onActivityResult(int request, int response, android.content.Intent data){
		// Results for any other request code are ignored here.
		if(request == JNIManager.PLUS_ONE_REQUEST_CODE){
			JNIManager.click_plusBtn();
		}
	}
		
	public static final String GPLUS_ONE_URL = "https://play.google.com/store/apps/details?id=";
	public static PlusOneButton plusoneBtn;
	/**
	 * Request code for the +1 intent; only results carrying this code reach click_plusBtn.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 191911;
	/**
	 * Compared against the PlusOneButton size constants in plusBtn_pos to choose the fallback icon
	 * height.
	 */
	public static int PLUSBTN_SIZE = 3;

	public static void init_plusBtn(){
		// Only the first call builds the button; later calls do nothing, so it is never added to
		// the layout twice.
		if(plusoneBtn == null) {
			plusoneBtn = new PlusOneButton(BlockPuzzle.Instance);
			
			// refresh_plusBtn posts its initialize call to sendHandler, so the button is
			// initialized after it has been added below.
			JNIManager.refresh_plusBtn();
			plusoneBtn.setSize(PLUSBTN_SIZE);
			plusoneBtn.setAnnotation(PlusOneButton.ANNOTATION_NONE);

			LayoutParams plusonelayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			plusonelayout.setMargins(0,0,0,0);
			plusoneBtn.setLayoutParams(plusonelayout);
			FrameLayout layout = BlockPuzzle.Instance.findViewById(android.R.id.content);		
			layout.addView(plusoneBtn);
			
			// The button starts hidden and not clickable until plusBtn_visible shows it.
			plusoneBtn.setVisibility(View.INVISIBLE);
			plusoneBtn.setClickable(false);
		}
	}

	public static void plusBtn_pos(final float left, final float top, final float right, final float bottom, final float scalex, final float scaley){	
		BlockPuzzle.sendHandler.post(new Runnable(){
			@Override
			public void run() {
				if(plusoneBtn != null){
					// Centres the button on the given bottom edge: bottom 200 with a measured
					// height of 40 gives a bottom margin of 180.
					int bot_margin = (int)bottom - plusoneBtn.getMeasuredHeight()/2;
					
					//guess plusbtn size
					if(plusoneBtn.getMeasuredHeight() == 0){
						int icon_height;
						if(PLUSBTN_SIZE == PlusOneButton.SIZE_STANDARD) {
							icon_height = BlockPuzzle.Instance.getResources().getDrawable(R.drawable.ic_plusone_standard_off_client).getMinimumHeight();
						}
						else if(PLUSBTN_SIZE == PlusOneButton.SIZE_SMALL){
							icon_height = BlockPuzzle.Instance.getResources().getDrawable(R.drawable.ic_plusone_small_off_client).getMinimumHeight();
						}
						else if (PLUSBTN_SIZE == PlusOneButton.SIZE_MEDIUM){
							icon_height = BlockPuzzle.Instance.getResources().getDrawable(R.drawable.ic_plusone_medium_off_client).getMinimumHeight();
						}
						else if (PLUSBTN_SIZE == PlusOneButton.SIZE_TALL){
							icon_height = BlockPuzzle.Instance.getResources().getDrawable(R.drawable.ic_plusone_tall_off_client).getMinimumHeight();
						}
						else{
							// An unknown size falls back to the standard icon's height.
							icon_height = BlockPuzzle.Instance.getResources().getDrawable(R.drawable.ic_plusone_standard_off_client).getMinimumHeight();
						}
						
						bot_margin = (int)bottom - icon_height/2;
					}
					
					LayoutParams plusonelayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					// Coordinates are truncated to whole pixels; only the bottom margin is
					// corrected for the button's height.
					plusonelayout.setMargins((int)left,(int)top,(int)right,bot_margin);


					plusoneBtn.setLayoutParams(plusonelayout);

				}
			}
		});
	}

	public static void plusBtn_visible(final boolean val, final boolean clickable){
		if(plusoneBtn != null){
			BlockPuzzle.sendHandler.post(new Runnable(){
				@Override
				public void run() {
					if(val){
						plusoneBtn.setVisibility(View.VISIBLE);
						plusoneBtn.setClickable(clickable);
						// Each child view gets the same clickable flag as the button itself.
						for(int i=0; i<plusoneBtn.getChildCount(); i++) plusoneBtn.getChildAt(i).setClickable(clickable);
					}
					else{
						plusoneBtn.setVisibility(View.INVISIBLE);
						// The button ends up GONE, so it takes no space in the layout until it is
						// shown again.
						plusoneBtn.setVisibility(View.GONE);
						plusoneBtn.setClickable(false);
					}
				}
			});
		}
	}
	
	public static void refresh_plusBtn(){
		if(plusoneBtn != null){
			BlockPuzzle.sendHandler.post(new Runnable(){
				@Override
				public void run() {
					// The +1 target is the store page for this app's package, and clicks launch
					// the returned intent with PLUS_ONE_REQUEST_CODE so that onActivityResult can
					// react.
					plusoneBtn.initialize(GPLUS_ONE_URL + BlockPuzzle.Instance.getPackageName(), new PlusOneButton.OnPlusOneClickListener(){
						@Override
						public void onPlusOneClick(Intent intent){
							BlockPuzzle.Instance.startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
						}
					});
				}
			});
		}
	}

	public static void click_plusBtn(){
		if(plusoneBtn != null){
			// Records an analytics event before changing the annotation.
			BlockPuzzle.Instance.sendEvent("MAINMENU", "SELECT", "GOOGLEPLUS");
			BlockPuzzle.sendHandler.post(new Runnable(){
				@Override
				public void run() {
					plusoneBtn.setAnnotation(PlusOneButton.ANNOTATION_BUBBLE);
				}
			});
			// Returns the button to no annotation 3000 ms later, so the bubble shows only briefly.
			BlockPuzzle.sendHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					plusoneBtn.setAnnotation(PlusOneButton.ANNOTATION_NONE);
				}
			}, 3000);
		}
	}

}
