/*
 * Converts a core session status into a flat snapshot of counts, speeds, percentages and
 * per-session tallies. fromSessionInfo always copies the shared fields. Only a GroupTransferStatus
 * source also fills the upload, download and mode fields, which otherwise stay 0. Every field is a
 * primitive copy, so later changes to the source do not reach the result.
 */
package com.qihoo.flexcloud.module.transfer;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.manager.transfer.GroupTransferStatus;

import java.util.Locale;

public class TransferStatus {
	public boolean running = false;
	public int uploadCount;
	public int downloadCount;
	public int runningJobCount;
	
	public int uploadSpeedInBytes;
	public int downloadSpeedInBytes;

	public int fileTransferedInSessionType;
	public int fileTransferedInSession;
	public int fileFailedInSession;
	public int fastUploadedInSession;
	public int fileDownloadInSession;
	public int fileDownloadFailedInSession;
	public int fileUploadInSession;
	public int fileUploadFailedInSession;
	
	public int progress;
	public int uploadProgress;
	public int downloadProgress;
	
	public static TransferStatus fromSessionInfo(com.qihoo.flexcloud.core.manager.transfer.TransferStatus info) {
		TransferStatus result = new TransferStatus();
		
		result.running = info.running;
		result.uploadCount = info.uploadCount;
		result.downloadCount = info.downloadCount;
		result.runningJobCount = info.runningJobCount;
		
		// Speeds are copied from upSpeed and downSpeed as given, with no unit conversion here.
		result.uploadSpeedInBytes = info.upSpeed;
		result.downloadSpeedInBytes = info.downSpeed;
		
		// progress is the source's own getPercent, separate from the two group percentages filled
		// below.
		result.progress = info.getPercent();
		result.fileTransferedInSession = info.sessionTransferred;
		if(result.fileTransferedInSession > 0){
            AppLog.info("aaaa", "aaaa.info.fileTransferedInSession > 0");
        }
		result.fileFailedInSession = info.sessionFailed;
		// fastUploadedInSession takes the source's sessionSkipped count.
		result.fastUploadedInSession = info.sessionSkipped;
		
		// For a plain status, the download, upload and mode fields keep their default of 0.
		if (info instanceof GroupTransferStatus) {
			GroupTransferStatus group = (GroupTransferStatus) info;
			if (null != group.totalStatus) {
				// The download fields come from totalStatus and the upload fields from
				// currentStatus.
				result.downloadProgress = group.totalStatus.getPercent();
				// A running status supplies its live session counts. A stopped one falls back to
				// its snapshot, and with neither both counts stay 0.
				if (group.totalStatus.running) {
					result.fileDownloadInSession = group.totalStatus.sessionTransferred;
					result.fileDownloadFailedInSession = group.totalStatus.sessionFailed;
				}
				else if (null != group.totalStatus.snapshot) {
					result.fileDownloadInSession = group.totalStatus.snapshot.sessionTransferred;
					result.fileDownloadFailedInSession = group.totalStatus.snapshot.sessionFailed;
				}
			}
			
			// Same running-or-snapshot choice as above. For example, a stopped currentStatus whose
			// snapshot has sessionTransferred 3 gives fileUploadInSession 3.
			if (null != group.currentStatus) {
				result.uploadProgress = group.currentStatus.getPercent();
				if (group.currentStatus.running) {
					result.fileUploadInSession = group.currentStatus.sessionTransferred;
					result.fileUploadFailedInSession = group.currentStatus.sessionFailed;
				}
				else if (null != group.currentStatus.snapshot) {
					result.fileUploadInSession = group.currentStatus.snapshot.sessionTransferred;
					result.fileUploadFailedInSession = group.currentStatus.snapshot.sessionFailed;
				}
			}
			
			// mode is copied only for group statuses.
			result.fileTransferedInSessionType = group.mode;
		}
		
		return result;
	}
	
	/**
	 * Prints all seventeen fields in declaration order.
	 */
	public String toString() {
		return String.format(Locale.getDefault(), 
				"isRunning=%s, uploadCount=%d, downloadCount=%d, " +
				"runningJobCount=%d, uploadSpeedInBytes=%d, downloadSpeedInBytes=%d, " +
				"fileTransferedInSessionType=%d, fileTransferedInSession=%d, fileFailedInSession=%d, fastUploadedInSession=%d, " +
				"fileDownloadInSession=%d, fileDownloadFailedInSession=%d, fileUploadInSession=%d, fileUploadFailedInSession=%d" +
				"progress=%d, uploadProgress=%d, downloadProgress=%d", running, uploadCount, downloadCount,
				runningJobCount, uploadSpeedInBytes, downloadSpeedInBytes,
				fileTransferedInSessionType, fileTransferedInSession, fileFailedInSession, fastUploadedInSession, 
				fileDownloadInSession, fileDownloadFailedInSession, fileUploadInSession, fileUploadFailedInSession,
				progress, uploadProgress, downloadProgress);
	}
}
