// Stand-in for the sign-in server of the account SDK. See the class comment.
package com.qihoo360.accounts.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the sign-in server the account SDK talks to (the real one can't be had): a plain
 * HTTP server on 127.0.0.1 and a free port that answers POST /intf.php with "method" and form
 * fields, as com.qihoo360.accounts.api.auth.AuthClient sends them. It keeps accounts in memory,
 * checks passwords, image captchas and the SMS / email codes it issued, issues the Q/T session
 * cookies and serves and updates profiles and head shots. What would go out by SMS or mail is
 * kept in {@link #outbox}; an SMS a phone sends to the service number is handed in with
 * {@link #receiveSms}.
 */
public class SignInServer {

    /** One registered account. */
    static final class Account {
        String qid;
        String name;
        String password;
        String mobile = "";
        String email = "";
        String nickname = "";
        String headPic = "";
        boolean defaultAvatar = true;
        boolean active = true;
        int sex;
        String birthday = "";
        int failures;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Q -> qid; T -> qid */
    private final Map<String, String> sessionQ = new HashMap<String, String>();
    private final Map<String, String> sessionT = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    /** "condition:phone" -> code */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> activations = new HashMap<String, String>();
    /** randCode of an up-line SMS -> the phone that sent it */
    private final Map<String, String> receivedSms = new HashMap<String, String>();
    private final Map<String, String> tempTokens = new HashMap<String, String>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    /** Messages that would go out: "sms:<phone>:<code>" and "mail:<address>:<activation link>". */
    public final List<String> outbox = new ArrayList<String>();
    private final Random random = new Random();
    private int nextQid = 10001;

    private SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (JSONException e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"), null);
                }
            }
        });
        server.start();
    }

    public static SignInServer start() throws IOException {
        return new SignInServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers an account directly, as one made earlier on the server. */
    public synchronized void addAccount(String name, String password, String mobile) {
        Account a = create(name, password);
        a.mobile = mobile == null ? "" : mobile;
    }

    /** The text of the image captcha last issued. */
    public synchronized String lastCaptchaText() {
        String last = null;
        for (String v : captchas.values()) last = v;
        return last;
    }

    /** An SMS that a phone sent to the service number ("auto##<randCode>##..."). */
    public synchronized void receiveSms(String fromPhone, String text) {
        String[] parts = text.split("##");
        if (parts.length >= 2) {
            receivedSms.put(parts[1], fromPhone);
        }
    }

    /** Signs the account out everywhere: its Q/T stop being accepted. */
    public synchronized void expireSessions(String qid) {
        sessionQ.values().removeIf(qid::equals);
        sessionT.values().removeIf(qid::equals);
    }

    // ---- HTTP ----

    private synchronized void dispatch(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/activate")) {
            String email = activations.remove(query.get("token"));
            Account a = email == null ? null : accounts.get(email);
            if (a != null) a.active = true;
            send(ex, a != null ? 200 : 404, "text/plain", (a != null ? "activated" : "unknown").getBytes("UTF-8"), null);
            return;
        }
        if (path.startsWith("/avatar/")) {
            byte[] img = avatars.get(path.substring(8, path.lastIndexOf('.')));
            send(ex, img != null ? 200 : 404, "image/jpeg", img != null ? img : new byte[0], null);
            return;
        }
        if (!path.endsWith("/intf.php")) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new HashMap<String, String>(query);
        byte[] upload = null;
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(parseForm(new String(body, "UTF-8")));
        } else {
            upload = body;
        }
        Map<String, String> cookies = parseCookies(ex.getRequestHeaders().getFirst("Cookie"));
        List<String> setCookies = new ArrayList<String>();
        JSONObject answer = call(p.get("method"), p, cookies, upload, setCookies);
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"), setCookies);
    }

    private JSONObject call(String method, Map<String, String> p, Map<String, String> cookies, byte[] upload,
                            List<String> setCookies) throws JSONException {
        String acc = p.get("account");
        if ("CommonAccount.getCaptcha".equals(method)) {
            String key = "sc" + random.nextInt(1000000);
            String text = String.valueOf(1000 + random.nextInt(9000));
            captchas.put(key, text);
            return ok().put("sc", key).put("captcha", Base64.getEncoder().encodeToString(captchaImage(text)));
        }
        if ("CommonAccount.login".equals(method)) {
            Account a = find(acc);
            if (a == null) return error(1036, "帐号不存在");
            if (a.failures >= 2 && !captchaOk(p.get("sc"), p.get("uc"))) return error(5007, "请输入正确的验证码");
            if (!a.password.equals(p.get("password"))) {
                a.failures++;
                return error(5009, "密码错误").put("restTimes", String.valueOf(Math.max(0, 5 - a.failures)));
            }
            if (!a.active) return error(1004, "邮箱未激活");
            a.failures = 0;
            return signIn(a, setCookies);
        }
        if ("CommonAccount.sendSmsCode".equals(method)) {
            if (acc == null || !acc.matches("1[0-9]{10}")) return error(1660, "手机号格式不正确");
            boolean register = "2".equals(p.get("condition"));
            Account a = find(acc);
            if (register && a != null) return error(1106, "手机号已注册");
            if (!register && a == null) return error(1105, "手机号未注册");
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(p.get("condition") + ":" + acc, code);
            outbox.add("sms:" + acc + ":" + code);
            return ok();
        }
        if ("CommonAccount.regByMobile".equals(method)) {
            if (!codeOk("2", acc, p.get("smscode"))) return error(1351, "短信验证码错误");
            if (find(acc) != null) return error(1106, "手机号已注册");
            Account a = create(acc, p.get("password"));
            a.mobile = acc;
            return signIn(a, setCookies);
        }
        if ("CommonAccount.findAccountPwd".equals(method)) {
            Account a = find(acc);
            if (a == null) return error(1105, "手机号未注册");
            if (!codeOk("1", acc, p.get("smscode"))) return error(1351, "短信验证码错误");
            a.password = p.get("newpwd");
            a.failures = 0;
            expireSessions(a.qid);
            return ok();
        }
        if ("CommonAccount.emailReg".equals(method)) {
            if (p.get("sc") == null || p.get("sc").isEmpty()) return error(5007, "请输入验证码");
            if (!captchaOk(p.get("sc"), p.get("uc"))) return error(5008, "验证码错误");
            if (find(acc) != null) return error(1037, "帐号已存在");
            Account a = create(acc, p.get("password"));
            a.email = acc;
            a.active = false;
            mailActivation(a);
            return ok().put("needActive", true);
        }
        if ("CommonAccount.sendActiveEmail".equals(method)) {
            Account a = find(acc);
            if (a == null || a.active) return error(1005, "无需激活");
            mailActivation(a);
            return ok();
        }
        if ("CommonAccount.checkMobileSmsReg".equals(method)) {
            String phone = receivedSms.get(p.get("randCode"));
            if (phone == null) return new JSONObject().put("errno", 1020302).put("isregsucc", "no");
            String token = "tmp" + random.nextInt(1000000);
            tempTokens.put(token, phone);
            Account a = find(phone);
            if (a != null) {
                return new JSONObject().put("errno", 1037).put("isregsucc", "no").put("mobile", phone)
                        .put("tmptoken", token).put("randcode", p.get("randCode"));
            }
            String pwd = String.valueOf(100000 + random.nextInt(900000));
            a = create(phone, pwd);
            a.mobile = phone;
            String[] qt = newSession(a);
            return ok().put("isregsucc", "yes").put("q", qt[0]).put("t", qt[1]).put("mobile", phone)
                    .put("qid", Long.parseLong(a.qid)).put("randpwd", pwd).put("tmptoken", token)
                    .put("randcode", p.get("randCode"));
        }
        if ("CommonAccount.mobileLoginByToken".equals(method)) {
            String phone = tempTokens.remove(p.get("token"));
            Account a = phone == null ? null : find(phone);
            if (a == null || !phone.equals(acc)) return error(5010, "登录已失效");
            return signIn(a, setCookies);
        }
        if ("CommonAccount.checkClients".equals(method)) {
            // no app is listed for single sign-on here
            JSONArray in = new JSONArray(p.get("clients"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject c = in.getJSONObject(i);
                out.put(new JSONObject().put("id", c.optInt("id")).put("flags", 0).put("version", 0)
                        .put("name", c.optString("pkg")));
            }
            return ok().put("clients", out);
        }
        // everything below acts on the session of the Q/T cookies
        Account a = session(cookies);
        if (a == null) return error(5010, "登录状态已失效");
        if ("CommonAccount.refresh".equals(method)) {
            setCookies.add("Q=" + cookies.get("Q"));
            setCookies.add("T=" + cookies.get("T"));
            return ok().put("user", user(a));
        }
        if ("CommonAccount.getSecurityInfo".equals(method)) {
            return ok().put("secmobile", a.mobile);
        }
        if ("CommonAccount.getUserInfo".equals(method)) {
            JSONObject u = user(a);
            u.put("errno", 0).put("errmsg", "");
            return u;
        }
        if ("CommonAccount.getUserCustomInfo".equals(method)) {
            return ok().put("sex", a.sex).put("birthday", a.birthday);
        }
        if ("CommonAccount.modifyUserCustomInfo".equals(method)) {
            JSONObject d = new JSONObject(p.get("fields_data"));
            if (d.has("sex")) a.sex = d.getInt("sex");
            if (d.has("birthday")) a.birthday = d.getString("birthday");
            return ok().put("sex", a.sex).put("birthday", a.birthday);
        }
        if ("UserIntf.modifyNickName".equals(method)) {
            String nick = p.get("nickname");
            if (nick == null || nick.trim().isEmpty()) return error(1201, "昵称不能为空");
            a.nickname = nick;
            return ok().put("nickname", nick);
        }
        if ("UserIntf.uploadHeadPic".equals(method)) {
            if (upload == null || upload.length == 0) return error(1301, "图片为空");
            avatars.put(a.qid, upload);
            a.headPic = getUrl() + "avatar/" + a.qid + "." + (p.get("imgType") == null ? "jpeg" : p.get("imgType"));
            a.defaultAvatar = false;
            return ok().put("imgUrl", a.headPic);
        }
        return error(1, "unknown method " + method);
    }

    // ---- accounts and sessions ----

    private Account find(String name) {
        if (name == null) return null;
        for (Account a : accounts.values()) {
            if (name.equals(a.name) || name.equals(a.mobile) || name.equals(a.email)) return a;
        }
        return null;
    }

    private Account create(String name, String password) {
        Account a = new Account();
        a.qid = String.valueOf(nextQid++);
        a.name = name;
        a.password = password;
        a.nickname = name;
        accounts.put(name, a);
        return a;
    }

    private String[] newSession(Account a) {
        String q = "q" + a.qid + "x" + Integer.toHexString(random.nextInt());
        String t = "t" + a.qid + "x" + Integer.toHexString(random.nextInt());
        sessionQ.put(q, a.qid);
        sessionT.put(t, a.qid);
        return new String[]{q, t};
    }

    private JSONObject signIn(Account a, List<String> setCookies) throws JSONException {
        String[] qt = newSession(a);
        setCookies.add("Q=" + qt[0] + "; path=/");
        setCookies.add("T=" + qt[1] + "; path=/");
        return ok().put("user", user(a));
    }

    private Account session(Map<String, String> cookies) {
        String qid = sessionQ.get(cookies.get("Q"));
        if (qid == null || !qid.equals(sessionT.get(cookies.get("T")))) return null;
        for (Account a : accounts.values()) {
            if (a.qid.equals(qid)) return a;
        }
        return null;
    }

    private JSONObject user(Account a) throws JSONException {
        return new JSONObject().put("qid", a.qid).put("username", a.name).put("loginemail", a.email)
                .put("nickname", a.nickname).put("head_pic", a.headPic).put("head_flag", a.defaultAvatar ? 1 : 0)
                .put("mobile", a.mobile).put("email", a.email);
    }

    private boolean captchaOk(String key, String text) {
        String want = key == null ? null : captchas.remove(key);
        return want != null && want.equals(text);
    }

    private boolean codeOk(String condition, String phone, String code) {
        String want = smsCodes.get(condition + ":" + phone);
        if (want != null && want.equals(code)) {
            smsCodes.remove(condition + ":" + phone);
            return true;
        }
        return false;
    }

    private void mailActivation(Account a) {
        String token = "act" + random.nextInt(1000000);
        activations.put(token, a.name);
        outbox.add("mail:" + a.email + ":" + getUrl() + "activate?token=" + token);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errno", 0).put("errmsg", "");
    }

    private static JSONObject error(int errno, String msg) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", msg);
    }

    /** 3x5 dot patterns of the digits 0-9, row by row. */
    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The captcha's digits drawn as blocks (no font needed), as a PNG. */
    private static byte[] captchaImage(String text) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                img.setRGB(x, y, 0xffffff);
            }
        }
        for (int d = 0; d < text.length(); d++) {
            String dots = DIGITS[text.charAt(d) - '0'];
            for (int k = 0; k < 15; k++) {
                if (dots.charAt(k) == '1') {
                    int x0 = 12 + d * 20 + (k % 3) * 4, y0 = 8 + (k / 3) * 5;
                    for (int y = y0; y < y0 + 4; y++) {
                        for (int x = x0; x < x0 + 4; x++) {
                            img.setRGB(x, y, 0x333333);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- plumbing ----

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static Map<String, String> parseCookies(String header) {
        Map<String, String> m = new HashMap<String, String>();
        if (header == null) return m;
        for (String c : header.split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0) m.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, List<String> setCookies)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookies != null) {
            for (String c : setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }
}
