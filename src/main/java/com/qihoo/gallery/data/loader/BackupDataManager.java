/*
 * Keeps the local backup-record table in step with the server and reports results to one
 * DataLoadingState listener. A singleton owns a background HandlerThread. startSync posts a
 * BackupRunnable to it, and the upload and delete requests arrive there as delayed messages. The
 * loading flag stops startSync from overlapping itself and is cleared only by notifyLoaded or
 * notifyFailed. The busy flag lets only one upload or delete run at a time. The upload and delete
 * callbacks clear busy, so a request that arrives while busy is dropped, not queued.
 */
package com.qihoo.gallery.data.loader;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.db.ImageDBHelper;
import com.qihoo.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupDataManager {
    public static final String TAG = BackupDataManager.class.getName();
    public static BackupDataManager instance;
    private boolean loading = false;
    private BackupHandler handler;
    private DataLoadingState.Callback listener;
    boolean busy = false;

    /**
     * Starts a background-priority thread whose looper runs the sync runnable and every MSG_UPDATE
     * and MSG_DELETE message.
     */
    private BackupDataManager(){
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new BackupHandler(thread.getLooper());
    }

    /**
     * Lazily creates one instance, which then lives for the whole process along with its
     * HandlerThread.
     */
    public static BackupDataManager getInstance(){
        if(null == instance){
            instance = new BackupDataManager();
        }
        return instance;
    }

    /**
     * While a sync is running, a new call is ignored and its listener is not stored. That listener
     * never receives a result.
     */
    public void startSync(DataLoadingState.Callback listener){
        if(loading){
            Logger.debug("BackupDataManager", "asyncServerData is loading , return at once");
        }else{
            loading = true;
            this.listener = listener;
            BackupRunnable runnable = new BackupRunnable(this);
            handler.post(runnable);
        }
    }


    /**
     * Removes any pending MSG_UPDATE before sending a new one, so calls within 500 ms of each
     * other lead to a single upload.
     */
    public void scheduleUpload(){
        Message m = handler.obtainMessage();
        m.what = MSG_UPDATE;
        handler.removeMessages(m.what);
        handler.sendMessageDelayed(m, 500);
    }

    private static final int MSG_UPDATE = 1;

    private static final int MSG_DELETE = 2;

    private class BackupHandler extends Handler{

        public BackupHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
            case MSG_UPDATE:
                uploadBackupData();
                break;
            case MSG_DELETE:
                deleteServerData();
                break;
            }
        }

    }

    /**
     * Runs on the handler thread. When there is nothing to upload, it clears busy at once.
     * Otherwise busy stays set until UploadCallbackImpl reports the outcome.
     */
    private void uploadBackupData(){
        if(busy){
            Logger.debug("BackupDataManager", "Sam ServerData is updating, return at once");
        }else{
            busy = true;
            Map<String, BaseMode> maps = ImageDBHelper.getInstance().loadUpdataFailedData(BackupImageMode.class);
            if(maps == null || maps.size() == 0)
                busy = false;
            else{
                Logger.debug("BackupDataManager", "updateDBData lsit size:" + maps.size());
                BackupApi.uploadBackup(maps, new UploadCallbackImpl(this, maps));
            }
        }
    }

    /**
     * Called after a successful upload. It clears the failure flag on each record and saves it
     * back.
     */
    void clearUploadFailures(Map<String, BaseMode> maps){
        if(maps != null){
            for(BaseMode mode: maps.values()){
                ((BackupImageMode)mode).isUpdataFailed = false;
                ImageDBHelper.getInstance().save(mode);
            }
        }
    }

    public void scheduleDeleteNow(){
        scheduleDelete(0);

    }

    /**
     * Unlike scheduleUpload, this does not remove earlier delete messages, so each call queues its
     * own message. A message that arrives while busy does nothing.
     */
    public void scheduleDelete(long delayMillis){
        Message m = handler.obtainMessage();
        m.what = MSG_DELETE;
        handler.sendMessageDelayed(m, delayMillis);
    }

    /**
     * Sends the nid of every record that failed removal. The map is passed on so that
     * DeleteCallbackImpl can delete those exact rows locally once the server agrees.
     */
    private void deleteServerData(){
        if(busy){
            Logger.debug("BackupDataManager", "Sam ServerData is deleting, return at once");
        }else{
            busy = true;
            Map<String, BaseMode> maps = ImageDBHelper.getInstance().loadRemoveFailedData(BackupImageMode.class);
            if(maps == null || maps.size() == 0){
                busy = false;
            }else{
                List<String> list = new ArrayList<String>();
                for(BaseMode mode: maps.values()){
                    list.add(((BackupMode)mode).nid);
                }
                BackupApi.deleteRemote(list, new DeleteCallbackImpl(this, maps));
            }
        }
    }

    final void removeLocalRecords(Map<String, BaseMode> maps){
        if(maps != null){
            for(BaseMode mode: maps.values()){
                ImageDBHelper.getInstance().delete(mode);
            }
        }
    }

    /**
     * The listener is notified even when maps is null, and then receives null.
     */
    final void saveRecords(Map<String, BackupImageMode> maps){
        if(null != maps){
            ImageDBHelper.getInstance().saveAll(maps.values());
        }
        notifyLoaded(maps);
    }

    /**
     * Returns null if the database gives no cursor. The map is keyed by nid. If a row fails to
     * convert, the rows read so far are returned and the cursor is still closed.
     */
    public static Map<String, BaseMode> loadBackupRecords(){
        Map<String, BaseMode> maps = null;
        Cursor cursor = null;
        cursor = ImageDBHelper.getInstance().loadAllData(BackupImageMode.class);
        if(null == cursor){
            return null;
        }
        maps = new HashMap<String, BaseMode>();
        try{
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    BackupImageMode mode = nl.qbusict.cupboard.CupboardFactory.cupboard().withCursor(cursor).get(BackupImageMode.class);
                    maps.put(mode.nid, mode);
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(null != cursor){
                cursor.close();
            }
        }
        return maps;
    }

    /**
     * Synchronized because it can be called from the handler thread or from the server callback's
     * thread. Clearing loading first allows the listener to start a new sync.
     */
    final synchronized <T extends BaseMode> void notifyLoaded(Map<String, T> list){
        loading = false;
        if(null != listener){
            listener.onLoaded(list);
        }
    }

    final synchronized void notifyFailed(){
        loading = false;
        if(null != listener){
            listener.onFailure();
        }
    }

}
