/*
 * Fixed limits for a 3G connection that do not depend on measured speed: one upload and two
 * downloads at a time, three ongoing tasks, five workers, eight block failures, and timeouts of 22
 * s to connect and 45 s to read. Retries are delegated to one ThreeGRetryStrategy that is created
 * lazily.
 */
package com.qihoo.flexcloud.core.net;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 3g网络策略
 *
 */
public class ThreeGNetworkPolicy extends NetworkPolicy {

    /**
     * Created on first request and then reused for every later call.
     */
    private RetryStrategy retryStrategy;

    public ThreeGNetworkPolicy() {
    }

    @Override
    public String getName() {
        return "3g";
    }

    /**
     * ThreeGRetryStrategy returns -1 once the try number goes above this 20, ending retries.
     */
    public int getApiLevelRetryCount() {
        return 20;
    }

    @Override
    public int getUploadConcurrency(ArrayList<? extends TransferJob> tasks) {
        return 1;
    }

    @Override
    public int getMaxOnGoingTaskCount() {
        return 3;
    }

    @Override
    public int getMaxBlockFailures() {
        return 8;
    }

    @Override
    public RetryStrategy getRetryStrategy() {
        return getOrCreateRetryStrategy();
    }

    @Override
    public String toString() {
        // Formats the values that are passed in, the first of which uses a null task list, which
        // this class ignores.
        return String.format(Locale.getDefault(), "[ThreeGNetworkPolicy: apiLevelRetryCount=%d, maxOnGoingTaskCount=%d, " + "maxWorkerCount=%d, " + "maxBlockFailureAllowedBeforeFailJob=%d" + "]", getApiLevelRetryCount(), getUploadConcurrency(null), getMaxOnGoingTaskCount(), getMaxBlockFailures());
    }

    /**
     * 获取重试策略
     *
     * @return
     */
    private RetryStrategy getOrCreateRetryStrategy() {
        if (retryStrategy == null) {
            retryStrategy = new ThreeGRetryStrategy(this);
        }
        return retryStrategy;
    }

    @Override
    public int getConnectTimeout() {
        return 22000;
    }

    @Override
    public int getReadTimeout() {
        return 45000;
    }

    @Override
    public int getDownloadConcurrency(ArrayList<? extends TransferJob> tasks) {
        return 2;
    }

    @Override
    public int getMaxWorkerCount() {
        return 5;
    }

}
