/*
 * Holds one app's identity and turns a list of records into the JSON array text sent to the
 * server. The array has one object per record, with keys id, pkg, sig and ver.
 */
package com.qihoo360.accounts.api.auth.config.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** One app asking to use single sign-on, as sent to the server for authorisation. */
public class AuthClientRecord {
    public String signature;
    /** packageName.hashCode() */
    public int id;
    public String packageName;
    public String versionCode;

    public static String serialize(List<AuthClientRecord> records) {
        JSONArray arr = new JSONArray();
        try {
            for (AuthClientRecord r : records) {
                JSONObject o = new JSONObject();
                o.put("id", r.id);
                o.put("pkg", r.packageName);
                // A null signature, package or version leaves that key out of the object, since
                // JSONObject.put with a null value removes the mapping.
                o.put("sig", r.signature);
                o.put("ver", r.versionCode);
                arr.put(o);
            }
        } catch (JSONException e) {
            // plain values
        }
        // An empty list yields the text "[]".
        return arr.toString();
    }
}
