package com.qihoo360.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signed-in account: its name, qid and the Q/T session cookies, plus optional profile data
 * (key_username, key_loginemail, key_nickname, key_avatorurl). Shared between apps through the
 * SSO service as a Parcelable and stored locally as JSON.
 */
public class QihooAccount implements Parcelable {

    public static final Parcelable.Creator<QihooAccount> CREATOR = new AccountCreator();

    /** Key of the account in local storage; the qid. */
    public final String id;
    public final String accountName;
    public final String qid;
    public final String q;
    public final String t;
    public final boolean flag;
    public final Bundle userdata;

    public QihooAccount(String account, String qid, String q, String t, boolean flag, Bundle userdata) {
        // Only account and qid are required. Empty q or t makes an account that isInvalid reports.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(qid)) {
            throw new IllegalArgumentException("account and qid must not be empty");
        }
        this.accountName = account;
        this.qid = qid;
        // id is always the qid.
        this.id = qid;
        this.q = q;
        this.t = t;
        this.flag = flag;
        this.userdata = userdata != null ? userdata : new Bundle();
    }

    /**
     * Reads fields in writeToParcel's order: account, qid, q, t, flag as int, bundle. No emptiness
     * check is made here.
     */
    public QihooAccount(Parcel in) {
        accountName = in.readString();
        qid = in.readString();
        id = qid;
        q = in.readString();
        t = in.readString();
        flag = in.readInt() != 0;
        // This class's loader lets the bundle's contents be unparceled in another process.
        Bundle b = in.readBundle(QihooAccount.class.getClassLoader());
        userdata = b != null ? b : new Bundle();
    }

    public QihooAccount(JSONObject json) throws JSONException {
        // A missing account or qid throws JSONException. Missing q or t become "", and a missing
        // flag becomes false.
        this(json.getString("account"), json.getString("qid"), json.optString("q"), json.optString("t"),
                json.optBoolean("flag"), bundleOf(json.optJSONObject("userdata")));
    }

    private static Bundle bundleOf(JSONObject o) {
        Bundle b = new Bundle();
        if (o != null) {
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Every value becomes a string, so a number 5 is stored as "5".
                b.putString(k, o.optString(k));
            }
        }
        return b;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("account", accountName);
            o.put("qid", qid);
            // A null q or t removes the key, so after a JSON round trip it reads back as "".
            o.put("q", q);
            o.put("t", t);
            o.put("flag", flag);
            JSONObject ud = new JSONObject();
            for (String k : userdata.keySet()) {
                // Only String values survive. getString gives null for other types, and put with
                // null drops the key.
                ud.put(k, userdata.getString(k));
            }
            o.put("userdata", ud);
        } catch (JSONException e) {
            // keys are plain strings
        }
        return o;
    }

    public String getAccount() {
        return accountName;
    }

    public String getUsername() {
        return userdata.getString("key_username");
    }

    public String getLoginEmail() {
        return userdata.getString("key_loginemail");
    }

    /** The name to show and to log in with: user name, else login email, else the account. */
    public String getLoginName() {
        if (!TextUtils.isEmpty(getUsername())) {
            return getUsername();
        }
        if (!TextUtils.isEmpty(getLoginEmail())) {
            return getLoginEmail();
        }
        return accountName;
    }

    /** 1 user name, 2 mobile number, 3 email. */
    public int getLoginType() {
        // matches() needs the whole name: "1" and then 10 digits, 11 in all, like 10000000000.
        // This is tested before "@", so such a name is always 2.
        if (accountName.matches("1[0-9]{10}")) {
            return 2;
        }
        if (accountName.contains("@")) {
            return 3;
        }
        return 1;
    }

    /** An account without a session cookie pair can't be used to sign in. */
    public boolean isInvalid() {
        return TextUtils.isEmpty(q) || TextUtils.isEmpty(t);
    }

    /** True when the other account carries another session or other profile data. */
    public boolean differsFrom(QihooAccount other) {
        // The JSON comparison also catches differing qid, flag and userdata. A null other counts
        // as different.
        return other == null || !TextUtils.equals(q, other.q) || !TextUtils.equals(t, other.t)
                || !TextUtils.equals(accountName, other.accountName)
                || !toJson().toString().equals(other.toJson().toString());
    }

    @Override
    public int hashCode() {
        // Identity is the qid alone, so accounts with different sessions are equal. Use
        // differsFrom to see a change.
        return qid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QihooAccount && ((QihooAccount) o).qid.equals(qid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor.
        out.writeString(accountName);
        out.writeString(qid);
        out.writeString(q);
        out.writeString(t);
        out.writeInt(flag ? 1 : 0);
        out.writeBundle(userdata);
    }

    @Override
    public String toString() {
        // q and t are left out of the text.
        return "QihooAccount[" + accountName + "," + qid + "]";
    }
}
