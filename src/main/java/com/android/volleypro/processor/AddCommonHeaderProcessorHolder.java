package com.android.volleypro.processor;

import com.android.volley.Request;
import com.android.volleypro.toolbox.RedirectAwareHttpStack;

import org.apache.http.HttpResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The processors every request and response of the HTTP client passes through, in the order they
 * were added.
 */
public class AddCommonHeaderProcessorHolder {

    /**
     * Created eagerly, so every caller shares one set of processors from the start.
     */
    private static final AddCommonHeaderProcessorHolder instance = new AddCommonHeaderProcessorHolder();

    /**
     * Copy-on-write lists let processors be added while requests iterate them; a running loop
     * keeps seeing the list as it was when it began.
     */
    private final List<RequestProcessor> requestProcessors = new CopyOnWriteArrayList<RequestProcessor>();
    private final List<ResponseProcessor> responseProcessors = new CopyOnWriteArrayList<ResponseProcessor>();

    public static AddCommonHeaderProcessorHolder getInstance() {
        return instance;
    }

    public void addListener(RequestProcessor processor) {
        requestProcessors.add(processor);
    }

    public void addListener(ResponseProcessor processor) {
        responseProcessors.add(processor);
    }

    /**
     * All processors write into the same map in the order added, so a later one replaces a header
     * an earlier one set.
     */
    public void addHeaders(Request request, Map<String, String> headers) {
        for (RequestProcessor processor : requestProcessors) {
            processor.addHeaders(request, headers);
        }
    }

    public void onResponse(Request request, HttpResponse response, Map<String, String> responseHeaders,
                           byte[] responseContents, ResponseExtra extra) {
        for (ResponseProcessor processor : responseProcessors) {
            processor.onResponse(request, response, responseHeaders, responseContents, extra);
        }
    }

    /** A redirect answered to a url whose redirects are turned off counts as a failed response. */
    public boolean shouldRejectRedirect(String url) {
        return RedirectAwareHttpStack.getInstance().isRedirectDisabled(url);
    }
}
