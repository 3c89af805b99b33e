/*
 * Delivers one change notification to every registered BackupDataListener, passing the reload flag
 * and data map through unchanged.
 */
package com.qihoo.gallery.data.bucket;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ListenerNotifyTask implements Runnable {
  final BackupDataManager manager;
  final Boolean flag;
  @SuppressWarnings("rawtypes")
  final Map data;

  @SuppressWarnings("rawtypes")
  ListenerNotifyTask(BackupDataManager backupDataManager, Boolean force, Map data) {
    manager = backupDataManager;
    flag = force;
    this.data = data;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    // Iterating a copy lets a listener add or remove listeners from inside onDataChanged without
    // breaking the loop.
    Iterator<BackupDataManager.BackupDataListener> iterator =
        new HashSet<BackupDataManager.BackupDataListener>(manager.listeners).iterator();
    while (iterator.hasNext()) {
      BackupDataManager.BackupDataListener listener = iterator.next();
      listener.onDataChanged(flag, data);
    }
  }
}
