/*
 * Adds the uploaded photo file on the server and stores the returned node's nid in the job. Code
 * 5020 is sent with the job and node even when node is null; errors send 5021.
 */
package com.qihoo.flexcloud.core.manager.upload;

import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.manager.transfer.TransferContext;
import com.qihoo.flexcloud.core.net.CloudApi;
import com.qihoo.flexcloud.core.util.MiscUtils;

public class NodeJob extends UploadJob {

    public NodeJob(UploadJobInfo jobInfo, TransferContext manager) {
        super(jobInfo, manager);
    }

    @Override
    public boolean execute() throws Throwable {
        Node node = CloudApi.UploadApi.addPhotoFile(job, manager.getScheduler().user, this);
        if (node != null) {
            job.nid = node.nid;
        }
        sendMessage(5020, MiscUtils.asArray(job, node));
        return true;
    }

    @Override
    public void onError(Throwable e)
    {
        sendMessage(5021, MiscUtils.asArray(job, e));
    }
}
