/*
 * Polls the upload worker and the download manager and combines their status into one
 * GroupTransferStatus, sending start, stop and progress events to listeners. Message 1000 drives
 * everything: the constructor sends it once, each source event sends it again through
 * TransferTickAdapter, and each handling reschedules it after intervalMs, 500 ms while running and
 * 5000 ms while idle. updateStats rebuilds previousStats from both sources, copies it into
 * currentStats when anything runs, and samples the traffic of AppInfo.uid for speed. The source
 * setters connect the listener; shutdown detaches it and quits.
 */
package com.qihoo.flexcloud.core.manager;

import android.net.TrafficStats;
import android.os.Message;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.manager.transfer.GroupTransferStatus;
import com.qihoo.flexcloud.core.manager.transfer.TransferStatus;
import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TrafficMeter;

import java.util.Date;

public class TransferProgressManager extends TransferHandlerBase {
    private UploadWorker transferSource;
    private DownloadManager2 secondarySource;

    /**
     * The figures sent with every event; refreshed from previousStats only while some source is
     * running.
     */
    private final GroupTransferStatus currentStats = new GroupTransferStatus();
    /**
     * Scratch totals rebuilt from zero on every updateStats call before being copied into
     * currentStats.
     */
    private final GroupTransferStatus previousStats = new GroupTransferStatus();
    /**
     * Last copied state of the download manager source, used to see that it has just stopped so
     * its snapshot is recorded only on that poll.
     */
    private TransferStatus primaryTracker = new TransferStatus();
    /**
     * Last copied state of the upload worker source, used the same way to catch its stop and its
     * sessionSkipped value.
     */
    private TransferStatus secondaryTracker = new TransferStatus();

    /**
     * Result of the last updateStats call.
     */
    boolean active = false;
    /**
     * Delay before the next message 1000; updateInterval switches it between 500 and 5000.
     */
    private int intervalMs = 5000;

    /**
     * Posts message 1000 on any registered source event, so status refreshes at once instead of
     * waiting for the next poll.
     */
    private final Dispatcher listener = new TransferTickAdapter(this);

    private final int uid = AppInfo.uid;
    private TrafficMeter sampler;

    /**
     * sampler is created before sendMessage, so the first poll never finds it null.
     */
    public TransferProgressManager() {
        super("transfer-progress-manager-" + MiscUtils.secondFormat.format(new Date()));
        start();
        sampler = new TrafficMeter();
        sendMessage(1000);
    }

    public TrafficMeter getSampler() {
        return sampler;
    }

    /**
     * Detaches the listener from the old source before registering it on the new one for two event
     * codes; passing null only detaches and leaves the old reference in transferSource.
     */
    protected void setTransferSource(UploadWorker source) {
        if (transferSource != null) {
            transferSource.unregisterListener(listener);
        }
        if (source != null) {
            transferSource = source;
            source.registerListener(listener, new int[]{137625601, 137625602});
        }
    }

    /**
     * Same as setTransferSource but with three event codes; a null source detaches the listener
     * and keeps the old reference in secondarySource.
     */
    protected void setSecondarySource(DownloadManager2 source) {
        if (secondarySource != null) {
            secondarySource.unregisterListener(listener);
        }

        if (source != null) {
            secondarySource = source;
            source.registerListener(listener, new int[]{131072008, 131072009, 131072012});
        }
    }

    /**
     * The returned value ends up equal to currentStats.running: true when a transfer just started
     * or continues, false when idle or just stopped.
     */
    public synchronized boolean updateStats() {
        boolean changed = false;
        GroupTransferStatus previous = previousStats;
        GroupTransferStatus current = currentStats;
        final boolean wasActive = current.running;

        // previous starts from zero each time, so the sums below cover only the current poll.
        previous.clearTotals();
        previous.resetSession();

        accumulatePrimary(previous, current);
        accumulateSecondary(previous, current);

        if (previous.running) {
            current.copyFrom(previous);
            current.sessionSkipped = previous.sessionSkipped;
            current.totalStatus.copyFrom(previous.totalStatus);
            current.currentStatus.copyFrom(previous.currentStatus);
            // startTime is set only on the first running poll, so it keeps the moment the run
            // began.
            if (current.startTime == 0) {
                current.startTime = System.currentTimeMillis();
            }
        } else {
            current.clearTotals();
        }

        sampleTraffic();

        // the measured upload speed is only used while upload jobs exist
        if (sampler != null && transferSource != null && transferSource.getJobCount() > 0 && TrafficStats.getUidTxBytes(uid) != -1) {
            // A result of -1 from getUidTxBytes means per-uid counts are unsupported, in which
            // case the upSpeed merged from the sources is kept.
            current.upSpeed = sampler.speeds[1];
        }

        updateInterval();
        // On a stop the mode and session sums are rebuilt from the finished lists, which are kept
        // for the stop event; a start or continued run reports a change.
        if (wasActive && !currentStats.running) {
            currentStats.reset();
            AppLog.debug("status", currentStats.toString());
        } else if (!wasActive && currentStats.running) {
            changed = true;
        } else if (wasActive && currentStats.running) {
            changed = true;
        }

        // active mirrors the returned value.
        active = changed;
        return changed;
    }

    /**
     * Folds the download manager's state into previous and its totalStatus; a running source is
     * merged and also adds its totalSize to finishedBytes, and a just-stopped source adds its
     * snapshot to current.uploads.
     */
    private void accumulatePrimary(GroupTransferStatus previous, GroupTransferStatus current) {
        TransferStats source = secondarySource == null ? null :
                secondarySource.state;
        previous.totalStatus.copyFrom(source);
        if (source == null) {
            primaryTracker.clearTotals();
            primaryTracker.resetSession();
        } else {
            source.reset();
            if (source.running) {
                previous.merge(source);
                previous.finishedBytes += source.totalSize();
                previous.totalStatus.finishedBytes += source.totalSize();
            } else {
                if (primaryTracker.running && source.snapshot != null) {
                    current.uploads.add(source.snapshot);
                }
            }
            // The tracker copy comes after the stop check, so on the next poll the source no
            // longer looks newly stopped.
            primaryTracker.copyFrom(source);
        }
    }

    private void accumulateSecondary(GroupTransferStatus previous, GroupTransferStatus current) {
        DownloadTask source = transferSource == null ? null : transferSource.state;
        previous.currentStatus.copyFrom(source);
        if (source == null) {
            secondaryTracker.clearTotals();
            secondaryTracker.resetSession();
        } else {
            // reset samples the task's meter into downSpeed and upSpeed before merge reads them.
            source.reset();
            // sessionSkipped is taken only if the source was running on the previous poll.
            if (secondaryTracker.running) {
                previous.sessionSkipped = source.sessionSkipped;
            }

            if (source.running) {
                previous.merge(source);
                previous.finishedBytes += source.sumBlockSizes();
                previous.currentStatus.finishedBytes += source.sumBlockSizes();
            } else {
                if (secondaryTracker.running && source.snapshot != null) {
                    current.downloads.add(source.snapshot);
                }
            }
            secondaryTracker.copyFrom(source);
        }
    }

    /**
     * Feeds the cumulative received and sent byte counts of the uid to the sampler, then records a
     * sample from which speeds are derived.
     */
    private void sampleTraffic() {
        sampler.setDownloadBytes(TrafficStats.getUidRxBytes(uid));
        sampler.setUploadBytes(TrafficStats.getUidTxBytes(uid));
        sampler.recordSample();
    }

    // polls faster while a transfer is running
    private boolean updateInterval() {
        // Returns true only when the interval actually changes, e.g. from idle 5000 to running
        // 500.
        int interval = currentStats.running ? 500 : 5000;
        if (interval == intervalMs) {
            return false;
        } else {
            intervalMs = interval;
            return true;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1000: {
                // Comparing running before and after updateStats decides between a start, stop or
                // progress event.
                boolean wasActive = currentStats.running;
                updateStats();

                if (wasActive != currentStats.running) {
                    // On a start, session counters are reset and stats rebuilt once more so the
                    // start event carries fresh figures.
                    if (currentStats.running) {
                        currentStats.resetSession();
                        updateStats();
                        notifyEvent(163840003, currentStats);
                    } else {
                        notifyEvent(163840004, currentStats);
                        // Totals and finished lists are cleared after the stop event, so
                        // listeners still see the final figures.
                        currentStats.clearTotals();
                        currentStats.uploads.clear();
                        currentStats.downloads.clear();
                    }
                } else if (currentStats.running) {
                    // A continued run sends a progress event on each poll; idle polls send
                    // nothing.
                    notifyEvent(163840005, currentStats);
                }

                // Removing queued copies first keeps at most one pending poll, even after source
                // events posted extra 1000 messages.
                removeMessages(1000);
                sendMessageDelayed(1000, intervalMs, 0, 0);
            }
            break;

        }
        return true;
    }

    /**
     * Clears both status objects and detaches from both sources before quit(); the source
     * references stay until release() drops them.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        currentStats.clearTotals();
        previousStats.clearTotals();
        if (transferSource != null) {
            transferSource.unregisterListener(listener);
        }
        if (secondarySource != null) {
            secondarySource.unregisterListener(listener);
        }
        quit();
    }

    @Override
    public void release() {
        super.release();
        transferSource = null;
        secondarySource = null;
    }
}
