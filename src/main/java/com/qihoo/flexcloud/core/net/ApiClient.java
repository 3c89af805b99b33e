/*
 * Sends signed API calls to a server's /intf.php endpoint over HttpURLConnection and turns the
 * JSON replies into results or exceptions. The callApi overloads go through callApiWithToken,
 * which adds the token cookie and wraps failures. requestWithRetry then builds the signed common
 * query parameters (buildCommonParams, signParams) and a multipart body once, and loops over
 * attempts: each one gets an address from IpRank, a protocol and timeouts that depend on the
 * attempt number, and failures wait and retry. The getJsonData family and checkErrno read status,
 * errno and data from the ApiResponse. Two static fields are shared by every caller: the
 * test-proxy switch and the set of APIs that opt out of https-first ordering.
 */
package com.qihoo.flexcloud.core.net;

import android.net.Proxy;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.crypto.DigestUtils;
import com.qihoo.flexcloud.core.config.AppConfig;
import com.qihoo.flexcloud.core.config.AppInfo;
import com.qihoo.flexcloud.core.jsonSign.SignJsonObject;
import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.util.ApiResponse;
import com.qihoo.flexcloud.core.util.ByteArrayContentBody;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.ResponseHelper;
import com.qihoo.flexcloud.core.util.TaskListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * When true, requestWithRetry sends calls for the host "gateway.example" through a fixed HTTP
     * proxy. fetchRedirectUrl and speedTestRequest send every call through that proxy, whatever
     * the host. It is false unless changed.
     */
    private static boolean useTestProxy = false;
    /**
     * API names in this set get no internal_prefer_https marker from buildCommonParams. Their
     * first attempt therefore uses http, and https is tried only on the second attempt.
     */
    private static Set<String> noPreferHttpsApis = new HashSet<String>();

    /**
     * Only affects common parameters built after the call. Adding a name that is already present
     * changes nothing, since the collection is a set.
     */
    public static void addNoPreferHttpsApi(String apiNames) {
        noPreferHttpsApis.add(apiNames);
    }

    protected static final ApiResponse callApi(ServerHost serverHost,
                                               String apiName,
                                               String[] commonParams,
                                               String[] requestParams,
                                               HttpPayload[] payload,
                                               String[] cookies,
                                               boolean isHttpGet,
                                               boolean jsonOutput,
                                               User user) {
        // A tick of -1 makes buildCommonParams read the server time from user.netConfig. Passing
        // no provider means no network policy, no progress reporting and no cancellation check
        // during retry waits.
        return callApiWithToken(serverHost, apiName, -1, commonParams, requestParams, payload, cookies, isHttpGet, jsonOutput, user, null);
    }

    protected static final ApiResponse callApi(ServerHost serverHost,
                                               String apiName,
                                               String[] commonParams,
                                               String[] requestParams,
                                               HttpPayload[] payload,
                                               String[] cookies,
                                               boolean isHttpGet,
                                               boolean jsonOutput,
                                               User user,
                                               NetworkProvider provider) {
        // Same as the overload above, except that the provider supplies the network policy, the
        // retry strategy, the cancellation tracker and the payload wrapping.
        return callApiWithToken(serverHost, apiName, -1, commonParams, requestParams, payload, cookies, isHttpGet, jsonOutput, user, provider);
    }

    protected static final ApiResponse callApi(ServerHost serverHost,
                                               String apiName,
                                               long rtitk,
                                               String[] commonParams,
                                               String[] requestParams,
                                               HttpPayload[] payload,
                                               String[] cookies,
                                               boolean isHttpGet,
                                               boolean jsonOutput,
                                               User user,
                                               NetworkProvider provider) {
        // The caller's tick is sent as the rtick parameter instead of the server time.
        return callApiWithToken(serverHost, apiName, rtitk, commonParams, requestParams, payload, cookies, isHttpGet, jsonOutput, user, provider);
    }

    /**
     * 最终调用接口的方法
     *
     * @param serverHost    域名，如果为空，使用user保存的host
     */
    private static ApiResponse callApiWithToken(ServerHost serverHost,
                                                String apiName,
                                                long rtitk,
                                                String[] ommonParams,
                                                String[] params,
                                                HttpPayload[] payloads,
                                                String[] cookies,
                                                boolean isHttpGet,
                                                boolean parseJson,
                                                final User user,
                                                NetworkProvider provider) {
        // When the user has a non-empty token, it is merged into the cookie pairs under the name
        // "token". user must not be null here, because its token is read before the request
        // starts.
        try {
            return requestWithRetry(serverHost, apiName, user, rtitk, ommonParams, params, payloads,
                    !TextUtils.isEmpty(user.token) ? MiscUtils.mergeStringArrays(cookies, new String[]{"token", user.token}) : cookies, parseJson,
                    isHttpGet, provider);
        } catch (Exception e) {
            // Every failure leaves as a ManagedRuntimeException. One that was already of that type
            // is rethrown unchanged, so its attached response survives. Any other exception is
            // wrapped, and apiName is set on the wrapper.
            ManagedRuntimeException error;
            if (e instanceof ManagedRuntimeException) {
                error = (ManagedRuntimeException) e;
            } else {
                error = new ManagedRuntimeException("Error while making an api call", e);
                error.apiName = apiName;
            }
            throw error;
        }
    }

    /**
     * 请求http或https协议
     *
     * @param apiName    接口名，如AO.user.login
     * @param commParams 附加到url中的参数
     * @param params     form表单中的参数，同时用于计算签名
     * @param isHttpGet  是否是get请求，如果是get请求params和payloads不会写入请求体
     */
    protected static ApiResponse requestWithRetry(ServerHost serverHost,
                                                  String apiName,
                                                  final User user,
                                                  long rtitk,
                                                  String[] commParams,
                                                  String[] params,
                                                  HttpPayload[] payloads,
                                                  String[] fsessionCookies,
                                                  boolean parseJson,
                                                  boolean isHttpGet,
                                                  final NetworkProvider provider) throws IOException {
        // Without a policy the fixed defaults below apply: 10000 ms connect timeout, 30000 ms read
        // timeout, no retry strategy, and no early retry during the wait.
        NetworkPolicy networkPolicy = (provider != null) ? provider.getPolicy() : null;

        // serverHost or user.serverHost must be non-null, because the host headers below read its
        // host field.
        if (serverHost == null) {
            serverHost = user.serverHost;
        }

        ArrayList<NameValuePair> commonParams = new ArrayList<NameValuePair>();
        // Without a user, no method, sign or other generated parameters are built, and only
        // commParams reach the query string.
        if (user != null) {
            commonParams = buildCommonParams(apiName, rtitk, user, params);
        }
        // Extra URL pairs from the caller follow the generated ones, in their own order.
        appendPairs(commonParams, commParams);
        boolean preferHttps = false;
        // internal_prefer_https is only a local switch. It is removed so it never appears in the
        // URL, and it only changes the protocol order of the attempts. The break right after
        // remove stops the for-each iterator from moving on over a list that was just changed.
        for (NameValuePair item : commonParams) {
            if (item.getName().equals("internal_prefer_https")) {
                commonParams.remove(item);
                preferHttps = true;
                break;
            }
        }

        // This object only collects headers. They are copied onto each new HttpURLConnection
        // inside the loop, and no Apache client executes the request.
        HttpRequestBase request = isHttpGet ? new HttpGet() : new HttpPost();
        IOException lastError = null;
        int retryCount = 0;
        String protocal = null;
        IpRank.IpCandidate candidate = null;
        // When present, the strategy decides the delay after every failure and whether to give up.
        final RetryStrategy retryStrategy = (networkPolicy != null) ? networkPolicy.getRetryStrategy() : null;

        // One ApiResponse is shared by all attempts. url, statusCode, headers and cookies show the
        // latest attempt that got that far.
        ApiResponse result = new ApiResponse();
        result.url = "";
        ResponseHelper.attach(result);

        //将fsession加入到cookie
        String fsession = null;
        // The cookie pairs become a single header value, for example "token=abc;". This happens
        // only when at least one pair is given.
        if (fsessionCookies != null && fsessionCookies.length != 0) {
            fsession = buildCookieHeader(fsessionCookies);
        }
        String cookieSessionId = fsession;
        HttpEntity entity = null;
        // Matched below by wrapping the stream in GZIPInputStream when the response declares gzip
        // Content-Encoding.
        request.addHeader("Accept-Encoding", "gzip");
        if (cookieSessionId != null) {
            request.addHeader("Cookie", cookieSessionId);
        }

        HttpURLConnection conn = null;
        // Both headers carry the host name, so an attempt addressed to a ranked IP still names the
        // intended host.
        request.addHeader("X-QIHOO-HOST", serverHost.host);
        request.addHeader("Host", serverHost.host);

        // The body is built once, before the loop, and written again on every attempt. GET
        // requests send no body, but params still feed the signature through buildCommonParams.
        if (!isHttpGet) {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            // This boundary must equal the one written into the Content-Type header in the POST
            // branch. Change both together.
            String boundary = "1p2D5F8W7217As634111";
            reqEntity.setBoundary(boundary);
            if (params != null && params.length > 0) {
                AppLog.debug("http", "Post body =" + MiscUtils.pairsToString(params));
                // params is a flat name/value array. An odd length throws
                // ArrayIndexOutOfBoundsException at its last name.
                for (int i = 0, len = params.length; i < len; i += 2) {
                    reqEntity.addTextBody(params[i], params[i + 1],
                            ContentType.create("text/plain", "UTF-8"));
                }
            }
            if (payloads != null && payloads.length > 0) {
                for (HttpPayload payload : payloads) {
                    // Each payload becomes a part named by its url field. With a provider, the
                    // bytes are wrapped in ByteArrayContentBody together with that provider
                    // instead of being added as a plain binary body.
                    if (provider == null) {
                        reqEntity.addBinaryBody(payload.url, payload.body,
                                payload.contentType, payload.encoding);
                    } else {
                        reqEntity.addPart(payload.url,
                                new ByteArrayContentBody(payload.encoding, payload.body,
                                        provider));
                    }
                }
            }
            entity = reqEntity.build();
        }

        // Each pass is one attempt. The loop ends only by break after a response, break after
        // cancellation, or a thrown exception.
        do {
            boolean abort = false;
            long retCount = 0;
            conn = null;
            IpRank ipRank = GlobalManager.getInstance().getIpRank();
            try {
                // The retry count is passed in, so a retry can go to a different address than the
                // attempt before it.
                candidate = ipRank.selectIp(serverHost, retryCount);
                // When a system default proxy host is set, a direct candidate's address is
                // replaced by the host name, so the connection targets the name rather than an IP.
                if (!TextUtils.isEmpty(Proxy.getDefaultHost())
                        && candidate.type == IpRank.IpType.TYPE_DIRECT) {
                    candidate.address = serverHost.host;
                }
                // Trace of the protocol choice. With preferHttps, attempt 0 uses https and every
                // later attempt uses http. Without it, attempt 0 uses http, attempt 1 uses https,
                // and later attempts use http. Each https attempt uses the host name instead of
                // the ranked address.
                protocal = "http";

                // 前两次尝试按指定顺序分别用https和http，之后都用http
                if (retryCount == 0 && preferHttps) {
                    protocal = "https";
                    candidate.address = serverHost.host;
                } else if (retryCount == 1 && !preferHttps) {
                    protocal = "https";
                    candidate.address = serverHost.host;
                }

                // Every common pair is URL-encoded and joined with "&", and one more "&" is
                // appended, giving for example "method=X&qid=1&".
                StringBuilder url = new StringBuilder(
                        URLEncodedUtils.format(commonParams, "UTF-8"))
                        .append("&");

                URI uri = null;
                try {
                    // Port -1 keeps the default port for the protocol. result.url is also what
                    // retryStrategy receives after a failure.
                    uri = URIUtils.createURI(protocal, candidate.address, -1, "/intf.php",
                            url.toString(), null);
                    result.url = uri.toURL().toString();
                } catch (Exception e) {
                }

                AppLog.info("httpf",
                        "Start request: " + apiName + ", protocal: " + protocal + ", ip: "
                                + candidate.address + ", net: "
                                + GlobalManager.getInstance().getNetworkType());

                AppLog.debug("http",
                        "Cookie count=" + (fsessionCookies == null ? 0 : fsessionCookies.length / 2));

                URL realUrl = new URL(uri.toString());
                // 打开和URL之间的连接
                if (useTestProxy && serverHost.host.equalsIgnoreCase("gateway.example")) {
                    java.net.Proxy proxy = new java.net.Proxy(
                            java.net.Proxy.Type.HTTP,
                            new InetSocketAddress("10.102.74.103",
                                    80));
                    conn = (HttpURLConnection) realUrl
                            .openConnection(proxy);
                } else {
                    conn = (HttpURLConnection) realUrl.openConnection();
                }
                // setFollowRedirects is static on HttpURLConnection, so it sets the default for
                // every later connection in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);

                // Trace of the timeout scaling. Attempts 0 and 1 use factor 1, attempt 2 uses 2,
                // and attempt 3 onward uses 4. With the defaults this gives 10/30 s, then 20/60 s,
                // then 40/120 s for connect and read.
                int retryCount_factor = 1;
                if (retryCount < 2) {
                    retryCount_factor = 1;
                } else if (retryCount == 2) {
                    retryCount_factor = 2;
                } else {
                    retryCount_factor = 4;
                }

                int connectTimeout = retryCount_factor * ((networkPolicy == null) ? 10000 : networkPolicy.getConnectTimeout());
                int readTimeout = retryCount_factor * ((networkPolicy == null) ? 30000 : networkPolicy.getReadTimeout());

                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // Copies Accept-Encoding, the optional Cookie, the custom host header and Host
                // onto this attempt's connection.
                Header[] headrs = request.getAllHeaders();
                for (int i = 0; i < headrs.length; i++) {
                    Header headerReq = headrs[i];
                    conn.addRequestProperty(headerReq.getName(), headerReq.getValue());
                }

                int payloadSize = 0;

                // Measures from here until the status code arrives. When an attempt fails before
                // the timer is stopped, retCount stays 0 in the retry log.
                AppLog.startThreadTimer("request");
                if (isHttpGet) {
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.connect();
                } else {
                    // 设置是否向HttpURLConnection输出
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + "1p2D5F8W7217As634111");
                    //noinspection ConstantConditions
                    conn.setChunkedStreamingMode(-1);
                    DataOutputStream output = new DataOutputStream(
                            conn.getOutputStream());
                    entity.writeTo(output);
                    output.flush();
                    // Counts the bytes written through the DataOutputStream. The value is used
                    // only in the log line.
                    payloadSize = output.size();
                }

                // Blocks until the status line arrives. Connect and read timeouts surface here as
                // IOException and go to the retry path.
                int httpStatusCode = conn.getResponseCode();
                retCount = AppLog.stopThreadTimer("request");

                // Cookies and headers are stored for every status, so callers can inspect them
                // even after an error status.
                result.cookies = readCookies(conn);
                result.headers = readHeaders(conn);
                result.statusCode = httpStatusCode;

                // Only 200 reads a body. Every other status leaves responseText and responseBytes
                // unset.
                if (httpStatusCode == org.apache.http.HttpStatus.SC_OK) { // 200
                    InputStream in = conn.getInputStream();
                    String encoding = conn.getHeaderField("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(encoding)) {
                        in = new GZIPInputStream(in);
                    }

                    int responseSize = 0;
                    // JSON calls read UTF-8 text for the parsers below, and responseSize counts
                    // characters. Other calls read raw bytes with the provider, and responseSize
                    // counts bytes.
                    if (parseJson) {
                        result.responseText = MiscUtils.readString(in,
                                "utf-8", true);
                        AppLog.debug("http", "Response string is: ");
                        responseSize = TextUtils.isEmpty(result.responseText) ? 0
                                : result.responseText.length();
                    } else {
                        result.responseBytes = MiscUtils.readBytesWithProgress(in,
                                true, provider);
                        responseSize = result.responseBytes == null ? 0
                                : result.responseBytes.length;
                    }
                    AppLog.info(
                            "httpf",
                            "End request: " + apiName + ", status: "
                                    + httpStatusCode + ", time: " + retCount
                                    + ", request_size: " + payloadSize
                                    + ", response_size: " + responseSize);
                    break;
                } else {
                    AppLog.info("httpf", "End request: " + apiName
                            + ", status: " + httpStatusCode + ", time: "
                            + retCount);
                    AppLog.debug("http", result.headers.toString());
                    AppLog.debug("http", result.cookies.toString());

                    // HttpRetryException is an IOException, so 4xx and 5xx statuses other than 514
                    // fall into the catch below and are retried like network errors. A status of
                    // 514, or one below 400 such as 204 or 302, returns at once with statusCode
                    // set and no body.
                    if (result.statusCode >= 400 && result.statusCode != 514) {
                        throw new HttpRetryException("HTTP error code "
                                + result.statusCode + " " + result.headers.toString(),
                                result.statusCode);
                    }
                    break;
                }

            } catch (IOException e) {
                // retryCount now counts failures, and its value picks the next attempt's address,
                // protocol and timeouts.
                lastError = e;
                retryCount++;
                AppLog.info("httpf", "Exception request: " + apiName
                        + ", message: " + e.getMessage());
                if (conn != null) {
                    conn.disconnect();
                }
                // -1 means no delay was chosen, either because no strategy exists or because the
                // strategy returned -1.
                int delay = -1;
                if (retryStrategy != null)
                    delay = retryStrategy.getRetryDelay(lastError, retryCount, result.url);
                // With a strategy, -1 ends the retries by rethrowing. Without one, the error is
                // rethrown when the network is down or after the sixth failure. Trace with no
                // strategy and the network up: failures 1 to 5 each wait 5000 ms, and failure 6
                // makes retryCount 6 and throws, so at most six attempts are made.
                if (delay == -1) {
                    if (retryCount > 5
                            || retryStrategy != null
                            || !GlobalManager.getInstance()
                            .isNetworkAvailable()) {
                        throw e;
                    }
                    delay = 5000;
                }
                // The failed address is passed to ipRank.markSeen only while the network is
                // available.
                if (GlobalManager.getInstance()
                        .isNetworkAvailable()) {
                    ipRank.markSeen(candidate.address);
                }
                // Retry messages are logged for the first four failures only. SSL handshake
                // failures are logged without the exception.
                if (retryCount < 5) {
                    AppLog.info(
                            "httpf",
                            "Retry request: " + apiName + ", retry_count: "
                                    + retryCount + ", time: " + retCount
                                    + ", wait: " + delay,
                            lastError instanceof SSLHandshakeException ? null : lastError);
                }
                // 如果接口需要被取消，直接退出重试
                TaskListener listener = provider == null ? null : provider.getTracker();
                int duration = 0;
                // Waits in steps of at most one second so that cancellation is checked before each
                // step. Trace for 5000: four sleeps of 1000 bring delay to 1000, the else branch
                // sleeps 1000 and sets delay to 0, and the loop exits after 5 s.
                while (true) {
                    if (listener != null && listener.isCancelled()) {
                        abort = true;
                        break;
                    }
                    if (delay > 1000) {
                        MiscUtils.sleep(1000);
                        delay -= 1000;
                        duration += 1000;
                    } else {
                        MiscUtils.sleep(delay);
                        delay = 0;
                    }
                    // When the policy reports fewer than 10000 elapsed ms and more than 3000 ms
                    // have already been waited, the next attempt starts at once. With a 5000 ms
                    // delay, that happens after the fourth second, when duration is 4000.
                    if (networkPolicy != null
                            && networkPolicy.getElapsedMillis() < 10000
                            && duration > 3000) {
                        AppLog.info("httpf",
                                "网络已变化(" + networkPolicy.getName()
                                        + ")，立即重试: " + apiName);
                        break;
                    }
                    if (delay <= 0) {
                        break;
                    }
                }
                // After cancellation the method returns the shared result from the failed attempts
                // instead of throwing, so callers must check statusCode.
                if (abort) {
                    AppLog.info("httpf", "放弃重试，主动停止: " + apiName);
                    break;
                }
            }

        } while (true);
        // Reached only through a break: a received response or a cancelled wait.
        return result;
    }

    /**
     * Uses errno checking and data extraction, the same as getJsonData with both flags on.
     */
    protected static JSONObject getJsonObject(ApiResponse result, boolean throwIfDataIsEmpty) {
        return getJsonObject(result, throwIfDataIsEmpty, true, true);
    }

    /**
     * optDataReturned is passed into the checkErrno position of the four-argument overload, and
     * data extraction is fixed to true. Passing false therefore only checks errno and returns
     * null.
     */
    public static JSONObject getJsonObject(ApiResponse result, boolean throwIfDataIsEmpty, boolean optDataReturned) {
        return getJsonObject(result, throwIfDataIsEmpty, optDataReturned, true);
    }

    /**
     * Accepts 200 and 206. Any other status throws with errorCode set to the status, but only when
     * the flag is true; otherwise nothing happens.
     */
    public static void checkStatus(ApiResponse result, boolean throwIfDataIsEmpty) {
        if (result.statusCode != HttpStatus.SC_OK
                && result.statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            if (throwIfDataIsEmpty) {
                result.errorCode = result.statusCode;
                throw new ManagedRuntimeException("Http status error: status " + result.statusCode, result);
            }
        }
    }

    /**
     * Only 200 passes here, not 206. errno is checked with throwing on, so the method either
     * returns true or throws.
     */
    public static boolean checkJsonResponse(ApiResponse result) {

        if (result.statusCode != HttpStatus.SC_OK) {
            result.errorCode = result.statusCode;
            throw new ManagedRuntimeException("Http status error: status " + result.statusCode, result);
        }
        String content = result.responseText;
        if (TextUtils.isEmpty(content)) {
            throw new ManagedRuntimeException("Can not parse empty string as json", result);
        }
        try {
            JSONObject root = new JSONObject(content);
            checkErrno(root, result, true);
            return true;
        } catch (JSONException e) {
            throw new ManagedRuntimeException(e);
        }
    }


    /**
     * checkErrno throws for a non-zero errno, so "data" is read whenever errno is 0. A missing or
     * non-integer data field raises JSONException, which is wrapped.
     */
    public static int getIntData(ApiResponse result) {
        if (result.statusCode != HttpStatus.SC_OK) {
            result.errorCode = result.statusCode;
            throw new ManagedRuntimeException("Http status error: status " + result.statusCode, result);
        }
        String content = result.responseText;
        if (TextUtils.isEmpty(content)) {
            throw new ManagedRuntimeException("Can not parse empty string as json", result);
        }
        int data = -1;
        try {
            JSONObject root = new JSONObject(content);
            if (!checkErrno(root, result, true)) {
                data = root.getInt("data");
            }
        } catch (JSONException e) {
            throw new ManagedRuntimeException(e);
        }
        return data;
    }


    /**
     * 把http返回的数据转换成json数组
     *
     * @return JSONArray
     */
    public static JSONArray getJsonArray(ApiResponse result) {
        // Returns data only when it is a JSON array. Object data, or missing data (which becomes
        // an empty JSONObject), gives null.
        Object object = null;

        object = getJsonData(result, true, true, true);
        if (object instanceof JSONArray) {
            return (JSONArray) object;
        }

        return null;
    }


    /**
     * Narrows getJsonData's result. Array data yields null here.
     */
    protected static JSONObject getJsonObject(ApiResponse result,
                                              boolean throwIfDataIsEmpty, boolean checkErrno,
                                              boolean optDataReturned) {
        Object object = null;

        object = getJsonData(result, throwIfDataIsEmpty, checkErrno, optDataReturned);
        if (object instanceof JSONObject)
            return (JSONObject) object;
        return null;
    }

    /**
     * 解析http请求的json串
     *
     * @return jsonObject 或jsonArray
     */
    protected static Object getJsonData(ApiResponse result, boolean throwIfDataIsEmpty,
                                        boolean checkErrno, boolean optDataReturned) {
        // Trace of the cases. A status other than 200 or 206 throws or returns null, depending on
        // the flag. With checkErrno false, the body is parsed and errno checked, but null is
        // always returned. With checkErrno true, an empty body throws or returns null, and a
        // non-zero errno throws or returns null. With errno 0, the result is the data object, the
        // data array, or a new empty JSONObject; it is null when optDataReturned is false.
        Object object = null;
        if (result.statusCode != HttpStatus.SC_OK
                && result.statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            if (throwIfDataIsEmpty) {
                result.errorCode = result.statusCode;
                throw new ManagedRuntimeException("Http status error: status " + result.statusCode, result);
            }
            return object;
        }
        String content = result.responseText;
        boolean noContent = TextUtils.isEmpty(content);
        if (checkErrno == false) {
            if (noContent == false) {
                try {
                    JSONObject root = new JSONObject(content);
                    checkErrno(root, result, throwIfDataIsEmpty);
                } catch (JSONException e) {
                    throw new ManagedRuntimeException(e);
                }
            }
        } else {
            if (noContent) {
                if (throwIfDataIsEmpty)
                    throw new ManagedRuntimeException("Can not parse empty string as json", result);
            } else {
                try {
                    JSONObject root = new JSONObject(content);
                    if (!checkErrno(root, result, throwIfDataIsEmpty)) {
                        if (optDataReturned) {
                            // An object value for data is checked first. Data that is missing or
                            // primitive, such as a number, yields an empty JSONObject.
                            if (root.optJSONObject("data") != null) {
                                object = root.getJSONObject("data");
                            } else if (root.optJSONArray("data") != null) {
                                object = root.optJSONArray("data");
                            } else {
                                object = new JSONObject();
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new ManagedRuntimeException(e);
                }
            }
        }
        return object;
    }

    /**
     * Always stores errno in result.errorCode, and stores errmsg too when errno is non-zero. When
     * not throwing, it returns true for a server error. A missing errno, or a missing errmsg on
     * error, throws JSONException, which every caller wraps.
     */
    private static final boolean checkErrno(JSONObject root, ApiResponse result,
                                            boolean throwIfDataIsEmpty) throws JSONException {
        boolean error = false;
        result.errorCode = root.getInt("errno");
        if (result.errorCode != 0) {
            result.errorMessage = root.getString("errmsg");
            if (throwIfDataIsEmpty) {
                throw new ManagedRuntimeException("Server returned error number: " + result.errorCode
                        + ", error message: " + result.errorMessage, result);
            }
            error = true;
        }
        return error;
    }

    /**
     * Pairs are added in this fixed order: method, qid, devtype, v, devid, devname, rtick, appid,
     * ofmt, pid, m2, sign, then the optional https marker. commParams here are the form body
     * pairs, and they are what gets signed.
     */
    static ArrayList<NameValuePair> buildCommonParams(String apiName, long rtitk, User user, String[] commParams) {
        ArrayList<NameValuePair> commonParams = new ArrayList<NameValuePair>();
        // -1 is the sentinel for taking the tick from the user's server time.
        if (rtitk == -1) {
            rtitk = user.netConfig.getServerTime(true);
        }
        commonParams = appendPairs(null, "method", apiName, "qid",
                user.qid, "devtype", AppConfig.devType,
                "v", "1.0.2",
                "devid", AppInfo.deviceId, "devname", AppInfo.deviceName,
                "rtick", String.valueOf(rtitk));
        commonParams.add(new BasicNameValuePair("appid", user.appId));
        commonParams.add(new BasicNameValuePair("ofmt", "json"));
        commonParams.add(new BasicNameValuePair("pid", user.channel));
        commonParams.add(new BasicNameValuePair("m2", AppInfo.m2));

        //将签名sign加入请求参数中
        commonParams.add(new BasicNameValuePair("sign", ApiClient.signParams(user.token, commParams)));
        // requestWithRetry strips this marker before building the URL, so it only affects the
        // protocol order.
        if (!noPreferHttpsApis.contains(apiName)) {
            commonParams.add(new BasicNameValuePair("internal_prefer_https",
                    "1"));
        }

        return commonParams;
    }

    /**
     * Several values under one header name are joined with no separator; for example, values "a"
     * and "b" are stored as "ab".
     */
    private static HashMap<String, String> readHeaders(
            HttpURLConnection conn) {
        HashMap<String, String> headers = new HashMap<String, String>();
        Set<Map.Entry<String, List<String>>> entrys = conn.getHeaderFields()
                .entrySet();
        for (Map.Entry<String, List<String>> entry : entrys) {
            String k = entry.getKey();
            String v = "";
            for (String item : entry.getValue()) {
                v += item;
            }

            headers.put(k, v);
        }
        return headers;
    }

    /**
     * Only the single Set-Cookie value that getHeaderField returns is parsed, which is the last
     * one when several are present. Splitting on ";" turns attributes into entries, so "sid=abc;
     * Path=/" gives {"sid":"abc","Path":"/"}. A value is kept only up to its next "=".
     */
    private static HashMap<String, String> readCookies(HttpURLConnection conn) {
        HashMap<String, String> result = new HashMap<String, String>();
        String cookieFields = conn.getHeaderField("Set-Cookie");
        if (cookieFields == null)
            return result;
        String[] cookies = cookieFields.split(";");
        for (int i = 0; i < cookies.length; i++) {
            String cookie = cookies[i];
            String[] values = cookie.split("=");
            result.put(values[0].trim(),
                    values.length > 1 ? values[1].trim() : "");
        }
        return result;
    }

    /**
     * Adds to the given list and returns it, or creates a new list when given null. pairs is a
     * flat array of even length, and null or empty pairs return the list unchanged.
     */
    public static ArrayList<NameValuePair> appendPairs(
            ArrayList<NameValuePair> list, String... pairs) {
        if (list == null) {
            list = new ArrayList<NameValuePair>();
        }
        if (pairs == null || pairs.length == 0) {
            return list;
        }
        for (int i = 0, len = pairs.length; i < len; i += 2) {
            list.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return list;
    }

    /**
     * Trace: {"token","a b","T","x"} gives "token=a+b;T=x;". Keys t and q in any case are written
     * raw; other values are URL-encoded as UTF-8. If encoding throws, that pair is dropped,
     * because nothing is appended before the exception.
     */
    public static String buildCookieHeader(String[] cookies) {
        StringBuilder headerBuilder = new StringBuilder("");
        for (int i = 0, len = cookies.length; i < len; i += 2) {
            String k = cookies[i];
            String v = cookies[i + 1];
            if (k.toLowerCase(Locale.US).equals("t") || k.toLowerCase(Locale.US).equals("q")) {
                headerBuilder.append(k).append("=").append(v).append(";");
            } else {
                try {
                    headerBuilder.append(k).append("=").append(URLEncoder.encode(v, "UTF-8")).append(";");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }
        return headerBuilder.toString();
    }


    /**
     * Trace of the rules. An empty key returns "1". Null params hash "[]" followed by the key.
     * Pairs that build an empty map hash the key alone. Otherwise the hash covers the sorted-key
     * JSON followed by the key.
     */
    public static String signParams(String key, String[] params) {
        String sign;
        if (TextUtils.isEmpty(key)) {
            return "1";
        }

        if (params == null) {
            return DigestUtils.hash("[]" + key);
        } else {
            try {
                SignJsonObject jsonObject = new SignJsonObject();

                HashMap<String, String> map = new HashMap<String, String>();
                // If a name repeats, the later value overwrites the earlier one, so only one entry
                // is signed.
                for (int i = 0, len = params.length; i < len; i += 2) {
                    map.put(params[i], params[i + 1]);
                }

                if (map.isEmpty()) {
                    sign = DigestUtils.hash(key);
                } else {
                    // Keys are sorted in natural String order, so the signature does not depend on
                    // pair order; for example, {"b","2","a","1"} and {"a","1","b","2"} produce the
                    // same JSON.
                    Object[] sortedkeys = map.keySet().toArray();
                    Arrays.sort(sortedkeys);

                    for (int i = 0, len = sortedkeys.length; i < len; i++) {
                        String k = (String) sortedkeys[i];
                        jsonObject.put(k, map.get(k));
                    }
                    sign = DigestUtils.hash(jsonObject.toString() + key);
                }
            } catch (com.qihoo.flexcloud.core.jsonSign.JSONException e) {
                e.printStackTrace();
                sign = DigestUtils.hash(key);
            }
        }
        return sign;
    }

    /**
     * 对name value对进行签名
     *
     * @param params 一组name value 键值对
     */
    public static String signPairs(List<NameValuePair> params, String key) {
        // BasicNameValuePair prints as "name=value". The whole strings are sorted, joined without
        // a separator, and followed by the key; for example, b=2 and a=1 with key k hash
        // "a=1b=2k".
        List<String> pairs = new ArrayList<String>();
        for (NameValuePair pair : params) {
            pairs.add(pair.toString());
        }

        Collections.sort(pairs);

        StringBuilder sb = new StringBuilder();
        for (String pair : pairs) {
            sb.append(pair);
        }

        sb.append(key);

        return DigestUtils.hash(sb.toString());
    }

    /**
     * One attempt, with no IpRank and no retry, always over http to the user's host. Redirects are
     * turned off so the Location header can be read instead of followed. Returns "" when an
     * exception is caught before the header is read, and null when the response has no Location
     * header.
     */
    public static String fetchRedirectUrl(String apiName, String sha1OrBId, int width, int height,
                                          User user) {
        String[] ammonParams = null;

        // A name starting with "Album" sends the id as aid; any other name sends it as nid. The
        // same pairs form the body and are signed.
        if (apiName.startsWith("Album")) {
            ammonParams = MiscUtils.asArray("aid", sha1OrBId,
                    "width", String.valueOf(width), "height",
                    String.valueOf(height));
        } else {
            ammonParams = MiscUtils.asArray("nid", sha1OrBId,
                    "width", String.valueOf(width), "height",
                    String.valueOf(height));
        }
        ArrayList<NameValuePair> commonParams = buildCommonParams(apiName, -1, user, ammonParams);


        String location = "";
        HttpURLConnection conn = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            String boundary = "1p2D5F8W7217As634111";
            reqEntity.setBoundary(boundary);
            if (ammonParams != null && ammonParams.length > 0) {
                for (int i = 0, len = ammonParams.length; i < len; i += 2) {
                    reqEntity.addTextBody(ammonParams[i], ammonParams[i + 1],
                            ContentType.create("text/plain", "UTF-8"));
                }
            }
            HttpEntity entity = reqEntity.build();
            URI uri = URIUtils.createURI("http", user.serverHost.host, -1, "/intf.php",
                    URLEncodedUtils.format(commonParams, "UTF-8"), null);
            URL realUrl = uri.toURL();

            if (useTestProxy) {
                java.net.Proxy proxy = new java.net.Proxy(
                        java.net.Proxy.Type.HTTP,
                        new InetSocketAddress("10.102.74.103",
                                80));
                conn = (HttpURLConnection) realUrl
                        .openConnection(proxy);
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }

            conn.setRequestMethod("POST");
            // Per-instance setting, which overrides the process-wide default that requestWithRetry
            // sets.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            String sessionId = !TextUtils.isEmpty(user.token) ? buildCookieHeader(
                    MiscUtils.mergeStringArrays(null, new String[]{"token", user.token})) : null;
            conn.addRequestProperty("Accept-Encoding", "gzip");
            if (sessionId != null)
                conn.addRequestProperty("Cookie", sessionId);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "1p2D5F8W7217As634111");
            entity.writeTo(new DataOutputStream(conn.getOutputStream()));
            conn.connect();
            // Reading the header waits for the response and returns only the Location value; the
            // status and body are not examined.
            location = conn.getHeaderField("Location");
        } catch (Exception e) {
        }
        return location;
    }

    /**
     * One attempt, with no IpRank, retry or provider, over http to the user's host. Errors
     * propagate straight to the caller instead of being wrapped or retried.
     */
    public static ApiResponse speedTestRequest(String apiName, User user, String[] ammonParams)
            throws Exception {
        ApiResponse result = new ApiResponse();
        result.url = "";
        ArrayList<NameValuePair> commonParams = buildCommonParams(apiName, -1, user, ammonParams);

        HttpURLConnection conn = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            String boundary = "1p2D5F8W7217As634111";
            reqEntity.setBoundary(boundary);
            if (ammonParams != null && ammonParams.length > 0) {
                for (int i = 0, len = ammonParams.length; i < len; i += 2) {
                    reqEntity.addTextBody(ammonParams[i], ammonParams[i + 1],
                            ContentType.create("text/plain", "UTF-8"));
                }
            }
            HttpEntity entity = reqEntity.build();
            URI uri = URIUtils.createURI("http", user.serverHost.host, -1, "/intf.php",
                    URLEncodedUtils.format(commonParams, "UTF-8"), null);
            URL realUrl = uri.toURL();
            // The URL is recorded before connecting, so the error log below can name it.
            result.url = realUrl.toString();

            if (useTestProxy) {
                java.net.Proxy proxy = new java.net.Proxy(
                        java.net.Proxy.Type.HTTP,
                        new InetSocketAddress("10.102.74.103",
                                80));
                conn = (HttpURLConnection) realUrl
                        .openConnection(proxy);
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }


            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String sessionId = !TextUtils.isEmpty(user.token) ? buildCookieHeader(
                    MiscUtils.mergeStringArrays(null, new String[]{"token", user.token})) : null;
            conn.addRequestProperty("Accept-Encoding", "gzip");
            if (sessionId != null)
                conn.addRequestProperty("Cookie", sessionId);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "1p2D5F8W7217As634111");
            entity.writeTo(new DataOutputStream(conn.getOutputStream()));

            conn.connect();
            int httpStatusCode = conn.getResponseCode();

            long retCount = AppLog.stopThreadTimer("request");
            AppLog.debug("http", "speed_test End request: " + result.url + ", http status code:" + httpStatusCode
                    + ", time took:" + retCount);

            result.cookies = readCookies(conn);
            result.headers = readHeaders(conn);
            result.statusCode = httpStatusCode;

            // Only 200 reads a body, as raw bytes with no progress reporting, and gzip is
            // unwrapped as in the retry path.
            if (httpStatusCode == 200) {
                InputStream in = conn.getInputStream();
                String encoding = conn.getHeaderField("Content-Encoding");
                if ("gzip".equalsIgnoreCase(encoding)) {
                    in = new GZIPInputStream(in);
                }
                result.responseBytes = MiscUtils.readBytesWithProgress(in, true, null);
            } else {
                AppLog.debug("httpf", "请求收到http错误码 " + result.statusCode + ", " + result.url);
                AppLog.debug("http", result.headers.toString());
                AppLog.debug("http", result.cookies.toString());

                // Same rule as requestWithRetry: a status of 400 or above, other than 514, throws
                // HttpRetryException. Any other non-200 status returns the result without a body.
                if (result.statusCode >= 400 && result.statusCode != 514) {
                    throw new HttpRetryException("HTTP error code " + result.statusCode + " " + result.headers.toString(),
                            result.statusCode);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return result;
    }
}
