/*
 * Broadcast receiver that applies the user's saved choices from the "perference" preferences when
 * the screen turns on or off. On screen on it restores the saved brightness if auto_set is on, and
 * turns on the button backlight if lock_on_btn_light is on. On screen off it may set the
 * brightness to zero, turns the button backlight off, and makes the backlight files writable again
 * unless lock_value is set. BkService registers the receiver and sets bRegistered.
 */
package com.solravio.adjbrightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class ScreenEvent extends BroadcastReceiver {
	
    SensorEventListener sensorEventListener = null;
    Context cntxt = null;
    /**
     * Set by BkService after it registers this receiver, so a later start does not register it
     * twice.
     */
    boolean bRegistered = false;
    String mStrAction = null;
    
	/**
	 * The work runs on a new thread so onReceive returns at once. Each thread takes its own
	 * broadcast's action, as the fields are overwritten by the next one.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {		
		
	    final String strAction = intent.getAction();
	    mStrAction = strAction;
	    cntxt = context;
	    new Thread() {
            public void run() {
                Looper.prepare();
                changeBrightness( context, strAction );
            }
        }.start();
		        
	}
	
	/**
	 * Runs on the thread started by onReceive; any action other than screen on or screen off does
	 * nothing.
	 */
	private void changeBrightness( Context context, String strAction ) {
        
        SharedPreferences share = context.getSharedPreferences("perference", Context.MODE_PRIVATE);
        
        if (null != share) {
            if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                Log.v( "AdjBrightness", "Action Screen On");
                
                boolean bAutoSet = share.getBoolean("auto_set", true);
                if (bAutoSet) {
                    
                    // An unset value gives 20. On a Galaxy S any value under 30 becomes 31, so a
                    // stored 25 is written as 31 there but as 25 on other devices.
                    int nValue = share.getInt("bright_value", 20);
                    if( nValue < 30 && AdjBrightness.isGalaxyS()) {
                        nValue = 31;
                    }
                    
                    int nResult = AdjBrightness.setBrightnessValue( nValue );
                    // A result of -1 means the write failed; returning here also skips the success
                    // toast and the button light step below.
                    if( nResult == - 1 ) {
                        showToast(context, R.string.set_failed);
                        return;
                    }
                    
                    // show_msg counts as true when unset; AdjOptions sets it from the notification
                    // list.
                    boolean bShowMsg = share.getBoolean("show_msg", true);
                    if (bShowMsg) {
                        showToast(context, R.string.set_finished);
                    }
                }
                
                // button light auto set.
                boolean bLockOn = share.getBoolean("lock_on_btn_light", false);
                // This runs whether or not auto_set is on.
                if (bLockOn) {
                    AdjBrightness.toggleButtonBacklight( share, true );
                }
            } else if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v( "AdjBrightness", "Action Screen Off");
                
                // workaround is false unless AdjOptions turned it on, and turning it on there also
                // turns on auto_set.
                boolean bWorkaround = share.getBoolean("workaround", false);
                if (bWorkaround) {
                    // set to 0 before screen off.
                    AdjBrightness.setBrightnessValue(0);
                }
                
                // button light auto set after screen off. 
                AdjBrightness.toggleButtonBacklight( share, false );
                
                // LCD brightness auto set
                boolean bLockBrightness= share.getBoolean("lock_value", false);
                if (! bLockBrightness) {
                    // brightness not locked: make the backlight files writable again.
                    String strCmdLcd = "chmod 644 " + AdjBrightness.LCD_BACKLIGHT + "\n";
                    
                    // On a Galaxy S, LCD_ACTUAL_BACKLIGHT is made writable as well.
                    if (AdjBrightness.isGalaxyS()) {
                        strCmdLcd += "chmod 644 " + AdjBrightness.LCD_ACTUAL_BACKLIGHT + "\n";
                    }
                    
                    final String strCmd = strCmdLcd;
                    // The chmod runs on another thread, so changeBrightness returns without
                    // waiting for it.
                    new Thread() {
                        public void run() {
                            Looper.prepare();
                            AdjBrightness.execCmd( strCmd );
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * The worker thread's Looper is never looped, so the toast is shown from the main thread.
     */
    private static void showToast(final Context context, final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
