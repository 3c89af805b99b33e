/*
 * Tags each outgoing request with an X-403 header set to "1". When a response that has headers and
 * a body comes back with status 403, it posts a ReauthRunnable to the main thread. The two
 * directions share no state; only the two constant fields connect them.
 */
package com.qihoo.gallery.auth;

import com.android.volley.Request;
import com.android.volleypro.processor.RequestProcessor;
import com.android.volleypro.processor.ResponseExtra;
import com.android.volleypro.processor.ResponseProcessor;
import com.qihoo.utils.thread.ThreadUtils;

import java.util.Map;

import org.apache.http.HttpResponse;

public class Forbidden403Handler implements RequestProcessor, ResponseProcessor
{
	public final int forbiddenStatus = 403;

	public final String headerName = "X-403";


	@Override
	public void onResponse(Request request, HttpResponse response, Map<String, String> responseHeaders,
		byte[] responseContents, ResponseExtra msg)
	{
		// Response, headers and body must all be non-null, so a 403 whose body is null is ignored.
		if (response == null)
			return;
		if (responseHeaders == null)
			return;
		if (responseContents == null)
			return;
		if (isForbidden(request, response))
		{
			ThreadUtils.runOnMainThread(new ReauthRunnable(this));
		}
	}

	@Override
	public void addHeaders(Request request, Map<String, String> headers)
	{
		addForbiddenHeader(headers);
	}


	private void addForbiddenHeader(Map<String, String> headers)
	{
		headers.put(headerName, String.valueOf(1));
	}

	private boolean isForbidden(Request request, HttpResponse response)
	{
		return response.getStatusLine().getStatusCode() == forbiddenStatus;
	}
}
