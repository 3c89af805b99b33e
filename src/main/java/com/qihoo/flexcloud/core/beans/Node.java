/*
 * Serializable, cloneable record for a stored item holding its id, name, size count and numeric
 * type, with a comma-separated toString for log output.
 */
package com.qihoo.flexcloud.core.beans;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

public class Node implements Serializable, Cloneable {

    private static final long serialVersionUID = 144483330950288272L;

    public String nid;

    public String name;

    public long countSize;

    public long type;

    /**
     * Type codes 1 and 4 match the media types that UploadJobInfo.createFromMedia checks when it
     * picks the image or video MediaStore URI.
     */
    public static final int TYPE_IMAGE = 1;

    public static final int TYPE_VIDEO = 4;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("nid=").append(nid).append(", ").append("name=").append(name).append(", ").append("countSize=")
                .append(countSize).append(", ").append("type=").append(type);
        return buffer.toString();
    }

    protected void parseJson(JSONObject obj) {
    }

    protected JSONObject toJson() {
        return null;
    }

    protected void loadFromCursor(Cursor cursor) {
    }
}
