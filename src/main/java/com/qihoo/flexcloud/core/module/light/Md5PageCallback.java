/*
 * Drives a paged MD5 check for a Light backup, one page per callback. On success it stops if the
 * backup is paused or cancelled, or else advances Light's md5PageIndex and md5Progress, reports
 * the page and asks Light for the next one. After the last page it reports the check as final. On
 * error it resets the shared index and progress, so a later run starts from the first page.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.task.ArgsTask;

import java.util.List;

/**
 *
 * MD5检查分页回调
 *
 *
 */
class Md5PageCallback implements Light.ResultCallback {

    final Light light;
    final ArgsTask task;
    final String fileName;

    Md5PageCallback(Light light, List[] msgIds, ArgsTask argsTask, String fileName) {
        this.light = light;
        this.pageLists = msgIds;
        this.task = argsTask;
        this.fileName = fileName;
    }
    final List[] pageLists;

    @Override
    public void onSuccess(Object obj) {
        // A pause or cancel returns before the index moves, so the page that just finished is not
        // reported.
        if (light.backupStatus == Light.BackupStatus.PAUSE || light.isCancelled()) {
            light.sendMessage(190054405);
            AppLog.logBackupStatus("BackupStatus.PAUSE");
            return;
        }
        // The index moves only when pageLists is non-null; with 3 pages, steps to 1 and 2 ask for
        // more, and the step to 3 falls through to the final report.
        if (pageLists != null && ++light.md5PageIndex < pageLists.length) {
            int progress = (int) (light.md5Progress = light.md5Progress + light.md5PageStep);
            // Progress stays below 100 until the end; 92 plus a step of 10 gives 102, which is
            // sent as 99.
            if (progress >= 100) {
                progress = 99;
            }
            light.sendMessage(190054401, 327680003, light.backupProgressCalc.calculate(327680003, progress));
            light.onMd5PageChecked(obj, task, fileName, false);
            light.checkMd5Page(fileName, pageLists, task);
            return;
        }
        AppLog.logSerious("checkMD5-page-finsh");
        light.onMd5PageChecked(obj, task, fileName, true);
    }

    @Override
    public void onError(int i, String s, Exception exception) {
        light.onBackupError(i, s, exception, 190054402, task, fileName);
        this.light.md5PageIndex = 0;
        this.light.md5Progress = 0.0f;
    }
}
