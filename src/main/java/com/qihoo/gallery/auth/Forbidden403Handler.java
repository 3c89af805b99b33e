package com.qihoo.gallery.auth;

import com.android.volley.Request;
import com.android.volleypro.a.c;
import com.android.volleypro.a.d;
import com.android.volleypro.a.e;
import com.qihoo.utils.thread.ThreadUtils;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Volley hooks: one tags every outgoing request with a header, the other checks each response for
 * HTTP 403.
 */
public class Forbidden403Handler implements c, d
{
	public final int forbiddenStatus = 403;

	public final String headerName = "X-403";


	@Override
	public void a(Request request, HttpResponse response, Map<String, String> responseHeaders, byte[] responseContents,
		e msg)
	{
		if (response == null)
			return;
		if (responseHeaders == null)
			return;
		if (responseContents == null)
			return;
		// The check runs only when the response, its headers and its body are all non-null; a 403
		// with an empty body is ignored.
		if (isForbidden(request, response))
		{
			// Re-authentication is posted to the main thread, since this callback may run on a
			// network thread.
			ThreadUtils.runOnMainThread(new ReauthRunnable(this));
		}
	}

	@Override
	public void a(Request request, Map<String, String> headers)
	{
		addForbiddenHeader(headers);
	}


	private void addForbiddenHeader(Map<String, String> headers)
	{
		// Every request gets "X-403: 1", overwriting any value already in the map.
		headers.put(headerName, String.valueOf(1));
	}

	private boolean isForbidden(Request request, HttpResponse response)
	{
		return response.getStatusLine().getStatusCode() == forbiddenStatus;
	}
}
