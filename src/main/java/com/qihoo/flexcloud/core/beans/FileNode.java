package com.qihoo.flexcloud.core.beans;

/**
 * A file in the cloud or on the device: the remote path and album (pid), the local copy, times,
 * hash and version.
 */
public class FileNode extends Node {
    /**
     * Kept fixed so data serialised earlier can still be read after compatible field changes.
     */
    private static final long serialVersionUID = 5302916104383461738L;

    public String uid;
    public String pid;
    public String path_local;
    public String path_remote;
    public long create_time;
    public long modify_time;
    public long attribute;
    public String fileHash;
    public long version;
    public int status;

    @Override
    public String toString() {
        // attribute is left out of this text.
        return super.toString() + ", uid=" + uid + ", pid=" + pid + ", path_local=" + path_local
                + ", path_remote=" + path_remote + ", create_time=" + create_time + ", modify_time="
                + modify_time + ", fileHash=" + fileHash + ", version=" + version + ", status=" + status;
    }
}
