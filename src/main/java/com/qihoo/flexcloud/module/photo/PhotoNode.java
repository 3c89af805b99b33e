/*
 * Describes one local photo or video as a FileNode. It adds id, bucket, dates, size, MIME type,
 * duration, location and dimensions. It builds media store content URIs from id, branching on the
 * inherited type field. Strings default to "" and id to -1, so an unfilled node prints and builds
 * URIs without nulls.
 */
package com.qihoo.flexcloud.module.photo;

import android.net.Uri;
import android.provider.MediaStore;

import com.qihoo.flexcloud.core.beans.FileNode;

public class PhotoNode extends FileNode {
    private static final long serialVersionUID = 1308763029791872565L;

    public int id = -1;

    public String bucket_id = "";

    public String bucket_display_name = "";

    public long date_taken;

    public String display_name = "";

    public long size = 0;

    public String mime_type = "";

    public long duration = 0;

    public double latitude = 0.0d;

    public double longitude = 0.0d;

    public String description = "";

    public long width = 0;

    public long height = 0;

    /**
     * Leaves out latitude, longitude, description, width and height.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(super.toString()).append(", ");
        sb.append("id=").append(id).append(", ");
        sb.append("bucket_id=").append(bucket_id).append(", ");
        sb.append("bucket_display_name=").append(bucket_display_name)
                .append(", ");
        sb.append("date_taken=").append(date_taken).append(", ");
        sb.append("display_name=").append(display_name).append(", ");
        sb.append("size=").append(size).append(", ");
        sb.append("mime_type=").append(mime_type).append(", ");
        sb.append("duration=").append(duration);

        return sb.toString();
    }

    /**
     * Videos get a URI under the video media table, everything else one under the images
     * media table, each ending in "/" plus id.
     */
    public String getThumbnailUri() {
        // 类型 4 为视频
        if (type == 4) {
            // Concatenation uses the Uri's text, so id 42 gives the video table URI followed by
            // "/42". An unset id gives "/-1".
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id;
        } else {
            // Any type other than 4, including unset ones, falls to the images table.
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id;
        }
    }

    /**
     * Builds the same text as getThumbnailUri does for videos, using Uri.withAppendedPath; any
     * other type returns null.
     */
    public String getVideoUri() {
        if (type == 4) {
            Uri uri = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    Long.toString(id));
            return uri.toString();
        }
        return null;
    }
}
