/*
 * Describes one media folder as a FileNode. It carries a bucket id, display name and path, photo
 * and video counts, a latest time, summary text and thumbnail URIs keyed by index. toString starts
 * with the parent's text and then appends these fields.
 */
package com.qihoo.flexcloud.module.photo;

import android.util.SparseArray;

import com.qihoo.flexcloud.core.beans.FileNode;

/**
 * 文件夹，包含照片和视频
 *
 */
public class AlbumNode extends FileNode {
    private static final long serialVersionUID = -4614625386563942425L;

    /**
     * The bucket strings default to "", so an unfilled node prints empty values rather than null.
     */
    public String bucket_id = "";

    public String bucket_display_name = "";

    public String bucket_path = "";

    public int bucket_photo_num = 0;

    public int bucket_video_num = 0;

    public long maxtime;

    public String summary; // 要显示的摘要内容

    /**
     * Keyed by thumbnail index. The capacity of 4 only presizes storage; more entries can still be
     * added.
     */
    public SparseArray<String> thumbnail_uris = new SparseArray<String>(4);

    /**
     * Returns null when nothing is stored at that index.
     */
    public String getThumbnailUri(int index) {
        String uri = thumbnail_uris.get(index);
        return (uri == null) ? null : uri;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(super.toString()).append(", ");
        sb.append("bucket_id=").append(bucket_id).append(", ");
        sb.append("bucket_display_name=").append(bucket_display_name)
                .append(", ");
        sb.append("bucket_path=").append(bucket_path).append(", ");
        sb.append("bucket_photo_num=").append(bucket_photo_num).append(", ");
        sb.append("bucket_video_num=").append(bucket_video_num).append(", ");
        sb.append("maxtime=").append(maxtime).append(", ");
        sb.append("summary=").append(summary).append(", ");
        // Prints only how many thumbnail URIs there are, not the URIs themselves.
        sb.append("thumbnail=").append(thumbnail_uris.size());

        return sb.toString();
    }

}
