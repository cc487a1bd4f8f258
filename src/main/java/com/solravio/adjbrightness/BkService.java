/*
 * Background service that keeps one ScreenEvent receiver registered for screen on and screen off
 * broadcasts while it runs; AdjOptions starts and stops it through AdjBrightness. Android delivers
 * these broadcasts only to receivers registered at runtime, so a running component has to hold the
 * receiver.
 */
package com.solravio.adjbrightness;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

public class BkService extends Service {

    ScreenEvent mScrEvnt = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        // The receiver is created here so it exists before any onStart call registers it.
        mScrEvnt = new ScreenEvent();
        super.onCreate();
    }
    
    @Override
    public void onDestroy(){
        if( null != mScrEvnt ) {
            try {
                // Unregistering a receiver that was never registered throws, so the error is shown
                // as a toast instead.
                unregisterReceiver( mScrEvnt );
            } catch( Exception e ) {
                e.printStackTrace(); 
                Toast.makeText(this, R.string.sys_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        
        // One receiver takes both filters, and the single unregisterReceiver in onDestroy removes
        // both. A later start of the running service registers nothing more.
        try {
            if (!mScrEvnt.bRegistered) {
                IntentFilter screenOnfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                registerReceiver(mScrEvnt, screenOnfilter); 
                
                IntentFilter screenOfffilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                registerReceiver(mScrEvnt, screenOfffilter);
                // The flag is set only after both registrations succeed.
                mScrEvnt.bRegistered = true;
            }
        } catch( Exception e ) {
            e.printStackTrace();
            Toast.makeText(this, R.string.sys_not_supported, Toast.LENGTH_SHORT).show();
        }
                
        super.onStart(intent, startId);
    }
}
