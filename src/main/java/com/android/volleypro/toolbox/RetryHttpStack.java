package com.android.volleypro.toolbox;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.android.volleypro.processor.AddCommonHeaderProcessorHolder;
import com.qihoo.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;

public class RetryHttpStack extends BasicNetwork {
	/**
	 * Follows Volley's debug flag; when set, every response is logged, not just slow ones.
	 */
	protected static final boolean DEBUG = VolleyLog.DEBUG;

	private static int SLOW_REQUEST_THRESHOLD_MS = 3000;

	private static int POOL_SIZE = 4096;

	/**
	 * Creates a network with the default byte array pool.
	 * 
	 * @param httpStack
	 *            the http stack to wrap
	 */
	public RetryHttpStack(HttpStack httpStack) {
		this(httpStack, new ByteArrayPool(POOL_SIZE));
	}

	/**
	 * @param httpStack
	 *            the http stack to wrap
	 * @param pool
	 *            a buffer pool used in copy operations
	 */
	public RetryHttpStack(HttpStack httpStack, ByteArrayPool pool) {
		super(httpStack, pool);
	}

	/**
	 * Performs the request, retrying according to the request's retry policy.
	 */
	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		long requestStart = SystemClock.elapsedRealtime();
		// Each pass is one attempt; only a return or a thrown error leaves the loop, and retry
		// handlers end with continue.
		while (true) {
			HttpResponse httpResponse = null;
			byte[] responseContents = null;
			// Starts empty so the error path can build a response even if headers were never read.
			Map<String, String> responseHeaders = Collections.emptyMap();

			try {
				// Gather headers.
				Map<String, String> headers = new HashMap<String, String>();
				addCacheHeaders(headers, request.getCacheEntry());
				System.setProperty("sun.net.http.allowRestrictedHeaders",
				        "true");
				AddCommonHeaderProcessorHolder.getInstance().addHeaders(request, headers);
				// Requests gzip unless an interceptor already chose an encoding; entityToBytes
				// unzips only when the response says gzip.
				if (!headers.containsKey("Accept-Encoding")) {
					headers.put("Accept-Encoding", "gzip,deflate");
				}
				httpResponse = mHttpStack.performRequest(request, headers);
				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				responseHeaders = toHeaderMap(httpResponse.getAllHeaders());

				// Requests of this type never read the body: any status, even an error, is
				// reported as 304 with no data.
				if (NoNeedResponseRequest.class.isAssignableFrom(request.getClass())) {
					Logger.log("VolleyUtils_Log", String.format(
					        "NoNeedResponseRequest response code %d for %s",
					        statusCode, request.getUrl()));
					return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED, null,
					        responseHeaders, true,
					        SystemClock.elapsedRealtime() - requestStart);
				}

				if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
					Cache.Entry entry = request.getCacheEntry();
					// A 304 with no cache entry returns null data, since there is nothing to
					// reuse.
					if (entry == null) {
						return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED,
						        null,
						        responseHeaders,
						        true,
						        SystemClock.elapsedRealtime() - requestStart);

					}

					// A HTTP 304 response does not have all header fields. We
					// have to use the header fields from the cache entry plus
					// the new ones from the response.
					entry.responseHeaders.putAll(responseHeaders);
					return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED,
					        entry.data, entry.responseHeaders, true,
					        SystemClock.elapsedRealtime() - requestStart);
				}

				// Some responses such as 204s do not have content. We must
				// check.
				if (httpResponse.getEntity() != null) {
					// retrieve encodings
					boolean isGZipped = false;

					Header[] header = httpResponse
					        .getHeaders("Content-Encoding");
					for (Header h : header) {
						if (h.getValue().toLowerCase().equals("gzip")) {
							isGZipped = true;
							break;
						}
					}

					responseContents = entityToBytes(httpResponse.getEntity(),
					        isGZipped);
				} else {
					responseContents = new byte[0];
				}

				// Log the response when debugging or when the request was slow.
				long requestLifetime = SystemClock.elapsedRealtime()
				        - requestStart;
				logResponse(requestLifetime, request, responseContents,
				        statusLine);

				// Status below 200, 400 and up, or a 3xx redirect an interceptor rejects is turned
				// into an IOException so the catch below handles it. Interceptors still see the
				// response first.
				if (statusCode < HttpStatus.SC_OK
				        || statusCode >= HttpStatus.SC_BAD_REQUEST
				        || (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES && statusCode < HttpStatus.SC_BAD_REQUEST && AddCommonHeaderProcessorHolder
				                .getInstance().shouldRejectRedirect(request.getUrl()))) {

					AddCommonHeaderProcessorHolder.getInstance().onResponse(request, httpResponse,
					        responseHeaders, responseContents, null);

					throw new IOException();
				}

				AddCommonHeaderProcessorHolder.getInstance().onResponse(request, httpResponse,
				        responseHeaders, responseContents, null);

				return new NetworkResponse(statusCode,
				        responseContents, responseHeaders, false,
				        SystemClock.elapsedRealtime() - requestStart);

			} catch (HttpsRetryException e) {
				// Rewrites the URL to https; the next loop pass sends it without using up the
				// retry policy.
				attemptHttpsRetry(e, request);
				// Need to retry with the new https url.
				continue;
			} catch (SocketTimeoutException e) {
				retryOrGiveUp("socket", request, new TimeoutError());
				continue;
			} catch (ConnectTimeoutException e) {
				retryOrGiveUp("connection", request, new TimeoutError());
				continue;
			} catch (MalformedURLException e) {
				throw new RuntimeException("Bad URL " + request.getUrl(), e);
			} catch (IOException e) {
				// No response means the connection failed before any status; this is thrown
				// without retrying.
				if (httpResponse == null) {
					throw new NoConnectionError(e);
				} else {
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					Logger.e("VolleyUtils_Log", String.format("Unexpected response code %d for %s", statusCode, request.getUrl()));
					if (responseContents != null) {
						NetworkResponse networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders, false, SystemClock.elapsedRealtime() - requestStart);
						// 401 and 403 are retried as auth failures; every other status as a server
						// error.
						if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
							retryOrGiveUp("auth", request, new AuthFailureError(networkResponse));
						} else {
							retryOrGiveUp("socket", request, new ServerError(networkResponse));
						}
					} else {
						retryOrGiveUp("socket", request, new NetworkError((NetworkResponse) null));
					}
				}
				continue;
			}

		}
	}

	/**
	 * Logs the response when debugging or when the request took over
	 * SLOW_REQUEST_THRESHOLD_MS to complete.
	 */
	private void logResponse(long requestLifetime, Request<?> request,
	        byte[] responseContents, StatusLine statusLine) {
		// Example: with DEBUG off, a 3001 ms request is logged and a 3000 ms one is not.
		if (DEBUG || requestLifetime > SLOW_REQUEST_THRESHOLD_MS) {
			Logger.debug("VolleyUtils_Log",
			        String.format(
			                "HTTP response for request=<%s> [lifetime=%d], [size=%s], "
			                        + "[rc=%d], [retryCount=%s]",
			                request, requestLifetime,
			                responseContents != null ? responseContents.length : "null",
			                        statusLine.getStatusCode(), request.getRetryPolicy().getCurrentRetryCount()));
		}
	}

	/**
	 * Switches the request's url to https before it is retried.
	 */
	private static void attemptHttpsRetry(HttpsRetryException e,
	        Request<?> request) {
		String httpsUrl = null;
		String orgUrl = request.getUrl();

		if (!(TextUtils.isEmpty(orgUrl))) {
			if (orgUrl.contains("http://")) {
				httpsUrl = orgUrl.replace("http://", "https://");
			}
		}

		if (httpsUrl == null) {
			throw new RuntimeException("attempHttpsRetry httpsUrl null");
		}
		Log.e("AntiHijackInterceptor", "attempHttpsRetry " + httpsUrl);
		VolleyUtils.setUrl(request, httpsUrl);
	}

	/**
	 * Attempts to prepare the request for a retry. If there are no more
	 * attempts remaining in the request's retry policy, a timeout exception is
	 * thrown.
	 * 
	 * @param request
	 *            The request to use.
	 */
	private static void retryOrGiveUp(String logPrefix, Request<?> request,
	        VolleyError exception) throws VolleyError
	{
		// The timeout is read before the policy changes it, so the log shows the timeout of the
		// attempt that failed.
		RetryPolicy retryPolicy = request.getRetryPolicy();
		int oldTimeout = request.getTimeoutMs();
		try {
			// The policy throws when no attempts are left, which ends the loop in the caller.
			retryPolicy.retry(exception);
		} catch (VolleyError e) {
			request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
			throw e;
		}
		request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
	}

	private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
		// If there's no cache entry, we're done.
		if (entry == null) {
			return;
		}

		if (entry.etag != null) {
			headers.put("If-None-Match", entry.etag);
		}

		// A zero or negative last-modified date means none was stored, so If-Modified-Since is left out.
		if (entry.lastModified > 0) {
			headers.put("If-Modified-Since",
			        DateUtils.formatDate(new Date(entry.lastModified)));
		}
	}

	/**
	 * Reads the contents of HttpEntity into a byte[].
	 */
	private byte[] entityToBytes(HttpEntity entity, boolean isGZipped)
	        throws IOException, ServerError {
		PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(mPool,
		        (int) entity.getContentLength());
		byte[] buffer = null;
		try {
			InputStream in = entity.getContent();
			if (in == null) {
				throw new ServerError();
			}
			// The buffer comes from the shared pool and is returned in finally whether the read
			// succeeds or fails.
			buffer = mPool.getBuf(1024);
			int count;
			if (isGZipped) {
				in = new GZIPInputStream(in);
			}
			if (in != null) {
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			return bytes.toByteArray();
		} finally {
			try {
				try {
					// Close the InputStream and release the resources by
					// "consuming the content".
					entity.consumeContent();
				} catch (AssertionError ae) {
					// Process the AssertionError, but don't rethrow for lower level
					// exception
					if (isGetsocknameFailure(ae)) {
						throw new IOException(ae);
					} else {
						// Only getsockname failures become IOExceptions and are logged; any other
						// AssertionError still propagates.
						throw ae;
					}
				}
			} catch (IOException e) {
				// This can happen if there was an exception above that left the
				// entity in an inconsistent state. Just log it.
				Logger.log("VolleyUtils_Log", String.format("Error occured when calling consumingContent"));
			}
			mPool.returnBuf(buffer);

			bytes.close();
		}
	}

	public static boolean isGetsocknameFailure(AssertionError ae) {
		// Matches only an AssertionError that has both a cause and a message containing
		// "getsockname failed".
		return ae.getCause() != null
		        && ae.getMessage() != null
		        && ae.getMessage().contains("getsockname failed");
	}

	/**
	 * Converts Headers[] to Map<String, String>.
	 */
	protected static Map<String, String> toHeaderMap(Header[] allHeaders) {
		// Header names are compared case-insensitively; a repeated header keeps only its last
		// value.
		Map<String, String> result = new TreeMap<String, String>(
		        String.CASE_INSENSITIVE_ORDER); // Keys are compared case-insensitively.

		for (int i = 0; i < allHeaders.length; i++) {
			result.put(allHeaders[i].getName(), allHeaders[i].getValue());
		}

		return result;
	}
}
