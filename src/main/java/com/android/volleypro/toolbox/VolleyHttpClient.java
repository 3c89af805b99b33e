/*
 * Holds the process-wide client, which owns a lazily built Volley request queue and can also run a
 * request synchronously on the calling thread. Before the first queue is built, or before any
 * synchronous call, a one-time initializer task runs. Both paths apply the same default retry
 * policy and use a RetryHttpStack over the shared RedirectAwareHttpStack. Queued results are
 * delivered on the main looper.
 */
package com.android.volleypro.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyLog;
import com.android.volleypro.ResponseResult;
import com.android.volleypro.interceptor.RequestEventListener;
import com.qihoo.utils.Logger;

import java.io.File;

import org.json.JSONException;

public final class VolleyHttpClient {

	private static volatile VolleyHttpClient instance = null;
	/**
	 * FinishedRequestListener reads this for each finished queued request; null means no callback.
	 */
	RequestEventListener eventListener;
	private RequestQueue requestQueue;
	private File cacheDir;
	private static Runnable initializer;

	/**
	 * Sets a task that runs once before the request queue is first created.
	 */
	public static void setInitializer(Runnable task) {
		initializer = task;
	}

	public static VolleyHttpClient getInstance() {
		if (instance == null) {
			synchronized (VolleyHttpClient.class) {
				if (instance == null) {
					instance = new VolleyHttpClient();
				}
			}
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			synchronized (VolleyHttpClient.class) {
				if (requestQueue == null) {
					// Runs under the same lock just before the queue is built, so the task
					// completes before the first queue exists.
					runInitializer();
					requestQueue = createRequestQueue();
				}
			}
		}
		return requestQueue;
	}

	public void addToQueue(Request request) {
		applyRetryPolicy(request);
		if (request.getTag() != null) {
			// The request's tag is replaced by its hash when it is non-null.
			request.setTag(Integer.valueOf(request.getTag().hashCode()));
		}
		VolleyUtils.checkListener(request);

		getRequestQueue().add(request);
		if (request != null) {
			Logger.debug("VolleyHttpClient", "addToQueue url = " + request.getUrl());
		}
	}

	private void runInitializer() {
		synchronized (VolleyHttpClient.class) {
			Runnable task = initializer;
			if (task != null) {
				task.run();
				// Cleared only after the task returns, so if the task throws it stays set and runs
				// again on the next call.
				initializer = null;
			}
		}
	}

	private void applyRetryPolicy(Request request) {
		if (shouldApplyRetryPolicy(request.getRetryPolicy())) {
			// 15000 ms timeout, 2 retries and a zero backoff multiplier, so each of up to three
			// attempts waits 15000 ms.
			request.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 0.0F));
		}
	}

	private boolean shouldApplyRetryPolicy(RetryPolicy retryPolicy) {
		// 2500 ms is Volley's default timeout, so a request still using it is treated as having no
		// custom policy.
		return retryPolicy == null
		        || retryPolicy.getCurrentTimeout() == 2500;
	}

	public RequestQueue createRequestQueue() {
		if (cacheDir == null) {
			cacheDir = new File(VolleyUtils.getAppContext().getCacheDir(), "volley");
		}
		// 5 * 1024 * 1024 = 5,242,880 bytes.
		RecoveringDiskCache cache = new RecoveringDiskCache(cacheDir, 5 * 1024 * 1024);
		RetryHttpStack network = new RetryHttpStack(RedirectAwareHttpStack.getInstance());
		RequestQueue queue = new ClientRequestQueue(this, cache, network,
		        4, new
					ExecutorDelivery(new Handler(Looper.getMainLooper())));
		queue.addRequestFinishedListener(new FinishedRequestListener(this, queue));
		queue.start();
		return queue;
	}

	public <T extends Request<?>> ResponseResult executeRequest(T request) {
		runInitializer();
		applyRetryPolicy(request);
		try {
			// The request is marked cancelled, then run here on the calling thread, and its result
			// comes back as a ResponseResult instead of through its listeners.
			request.cancel();
			RetryHttpStack client = new RetryHttpStack(
			        RedirectAwareHttpStack.getInstance());
			final NetworkResponse response = client.performRequest(request);
			return new ResponseResult(response.statusCode, response.data,
			        response.headers, response.notModified);
		} catch (Exception e) {
			if (VolleyLog.DEBUG) {
				e.printStackTrace();
			}
			// Failures map to codes: -101 for no connection, -100 for timeout, and a result built
			// from null for anything else.
			if (e instanceof NoConnectionError) {
				return new ResponseResult(-101);
			} else if (e instanceof TimeoutError) {
				return new ResponseResult(-100);
			} else {
				return new ResponseResult(null);
			}
		}
	}

	public <T extends Request<?>> Object executeForJson(T request) {
		ResponseResult result = executeRequest(request);

		// Only a 200 with a body is parsed, so a 304 or one of the negative error codes gives
		// null.
		if (result == null || result.data == null
		        || result.statusCode != 200) {
			return null;
		}

		try {
			return VolleyUtils.parseJson(result.data, "UTF-8");
		} catch (JSONException e) {
			// A body that is not valid JSON also gives null, so callers cannot tell a parse
			// failure from a network failure.
			return null;
		}
	}
}
