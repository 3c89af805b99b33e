/*
 * Keeps a started service alive that watches contacts, images and video, SMS and the call log
 * through content observers, and listens for newly added packages. startSync launches it, or
 * CoreEnv.serviceClass when that is set, from any context. onStartCommand registers each watcher
 * once per service instance, and onDestroy unregisters whichever ones were registered.
 */
package com.qihoo.flexcloud.module.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.module.app.AppReceiver;
import com.qihoo.flexcloud.core.module.contact.ContactObserver;
import com.qihoo.flexcloud.core.module.light.LightObserver;
import com.qihoo.flexcloud.core.module.light.SmsConstants;
import com.qihoo.flexcloud.core.module.media.MediaObserver;

public class AutoSyncService extends Service {

	/**
	 * Set true in onCreate; nothing in this class reads or clears it.
	 */
	protected boolean running=true;
	protected ContactObserver contactObserver;
	protected MediaObserver mediaObserver;
	protected LightObserver fileObserver;
	protected LightObserver callLogObserver;
    protected AppReceiver appReceiver;
	
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("AutoSyncService", "onCreate");
        running = true;
    }
    
    /**
     * Starting CoreEnv.serviceClass when it is set lets a subclass take over the same lifecycle;
     * force adds a force_sync extra that this class's onStartCommand never reads. Any Throwable
     * from building the intent or starting the service is printed and swallowed, so callers never
     * see an exception.
     */
    public static void startSync(Context context, boolean force) {
        try {
	        AppLog.debug("AutoSyncService", "start service="+(CoreEnv.serviceClass != null ? CoreEnv.serviceClass.getName() : AutoSyncService.class.getName()));
	        Intent intent = new Intent(context,CoreEnv.serviceClass != null ? CoreEnv.serviceClass : AutoSyncService.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        if (force) {
                intent.putExtra("force_sync", true);
	        }
	        context.startService(intent);
        } catch(Throwable t) {
        	t.printStackTrace();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        AppLog.debug("AutoSyncService", "onStartCommand");

        if(contactObserver == null){
        	contactObserver = new ContactObserver(this);
        	getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,true,contactObserver);
        }
        if (mediaObserver == null) {
        	// One observer instance serves both the image and video URIs, and the single
        	// unregister in onDestroy removes both registrations.
        	mediaObserver = new MediaObserver(this);
        	getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,true,mediaObserver);
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,true,mediaObserver);
        }
        if (fileObserver == null) {
            fileObserver = new LightObserver(this, SmsConstants.SMS_URI);
        	getContentResolver().registerContentObserver(SmsConstants.SMS_URI,true,fileObserver);
        }
        if (callLogObserver == null) {
            callLogObserver = new LightObserver(this, CallLog.Calls.CONTENT_URI);
        	getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,true,callLogObserver);
        }
        if (appReceiver == null) {
        	appReceiver = new AppReceiver();
            IntentFilter appRecvFilter = new IntentFilter();
            appRecvFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // The package scheme is needed for ACTION_PACKAGE_ADDED broadcasts to match, since
            // their data is a package: URI.
            appRecvFilter.addDataScheme("package");
            registerReceiver(appReceiver,appRecvFilter);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.debug("AutoSyncService", "onDestroy");
        // Each field is non-null only if onStartCommand registered it; the check matters most for
        // unregisterReceiver, which throws for a receiver that was never registered.
        if(contactObserver != null){
            getContentResolver().unregisterContentObserver(contactObserver);
        }
        if(mediaObserver != null){
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        if(fileObserver != null){
            getContentResolver().unregisterContentObserver(fileObserver);
        }
        if(callLogObserver != null){
            getContentResolver().unregisterContentObserver(callLogObserver);
        }
        if (appReceiver != null) {
            unregisterReceiver(appReceiver);
        }
        super.onDestroy();
    }
}
