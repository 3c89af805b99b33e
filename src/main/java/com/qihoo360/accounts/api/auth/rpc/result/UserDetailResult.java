package com.qihoo360.accounts.api.auth.rpc.result;

import org.json.JSONObject;

import java.util.Map;

/**
 * Answer of one RPC call: the JSON object (or the part under the asked result key), the cookies the
 * server set (Q, T) and, for a string answer, the string ("secmobile" gives the mobile number).
 */
public class UserDetailResult {
    private final JSONObject json;
    private final Map<String, String> cookies;
    private final String value;

    public UserDetailResult(JSONObject json, Map<String, String> cookies, String value) {
        this.json = json;
        this.cookies = cookies;
        this.value = value;
    }

    public JSONObject getJsonObject() {
        return json;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    /** The string answer, e.g. the secure mobile number of CommonAccount.getSecurityInfo. */
    public String getMobile() {
        return value;
    }

    @Override
    public String toString() {
        // A null json prints as "null" instead of throwing.
        return String.valueOf(json);
    }
}
