/*
 * Carries one message or conversation entry: its sender fields, date, body, SIM id, a count and an
 * optional list of LightNodeItem entries. toString joins the fields as name=value pairs separated
 * by commas. A null string prints as "null" rather than failing.
 */
package com.qihoo.flexcloud.module.light;

import java.util.List;

public class Message2 {
    public String id;
    public String uid;
    public String hash;
    public String address;
    public String phone;
    public String name;
    public long date;
    public String body;
    public String simid;
    public int count;

    /**
     * May be null; toString then prints list=null. Otherwise it uses the list's own toString.
     */
    public List<LightNodeItem> list;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(id).append(",");
        sb.append("uid=").append(uid).append(",");
        sb.append("hash=").append(hash).append(",");
        sb.append("address=").append(address).append(",");
        sb.append("phone=").append(phone).append(",");
        sb.append("name=").append(name).append(",");
        sb.append("date=").append(date).append(",");
        sb.append("body=").append(body).append(",");
        sb.append("simid=").append(simid).append(",");
        sb.append("count=").append(count).append(",");
        sb.append("list=").append(list);

        return sb.toString();
    }
}
