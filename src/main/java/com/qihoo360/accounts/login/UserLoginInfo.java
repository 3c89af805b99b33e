package com.qihoo360.accounts.login;

/**
 * The signed-in user as the app sees it; qt is "Q=<q>;T=<t>" (AccountSessionManager.makeToken).
 */
public class UserLoginInfo {
    public String account;
    public String qid;
    public String qt;
    public String username;
    public String loginEmail;
    public String nickName;
    /** Address of the head shot. */
    public String avatar;
    public String mobile;
    public boolean isDefaultAvatar;
    public String model;
    public String extraInfo;

    @Override
    public String toString() {
        // Leaves out qt, so the Q/T cookie string stays out of any printed form.
        return "UserLoginInfo[" + account + "," + qid + "]";
    }
}
