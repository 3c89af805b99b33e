/*
 * Sets up the request and response processors on the common header holder: a channel header from
 * the app channel, cookie handling backed by the persistent cookie store, a common header
 * processor, and handling for 403 responses.
 */
package com.qihoo.gallery.base;

import com.android.volleypro.processor.AddCommonHeaderProcessorHolder;
import com.android.volleypro.processor.RequestProcessor;
import com.android.volleypro.processor.ResponseProcessor;
import com.android.volleypro.processor.impl.ChannelHeaderProcessor;
import com.android.volleypro.processor.impl.CommonHeaderProcessor;
import com.android.volleypro.processor.impl.CookieProcessor;
import com.qihoo.gallery.auth.Forbidden403Handler;

final class InitVolleyTask implements Runnable {
    @Override
    public void run() {
        // The cookie and 403 handlers are registered for both processor kinds.
        CookieProcessor cookieHandler = new CookieProcessor(GalleryApplication.getCookieStore());
        Forbidden403Handler forbiddenHandler = new Forbidden403Handler();
        // Listeners are added in this order: the channel header, then cookie and 403 as request
        // processors, then cookie as a response processor, then the common header, then 403 as a
        // response processor. The casts choose the role in which each shared object is added.
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                new ChannelHeaderProcessor(GalleryApplication.getAppChannel()));
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                (RequestProcessor) cookieHandler);
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                (RequestProcessor) forbiddenHandler);
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                (ResponseProcessor) cookieHandler);
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                new CommonHeaderProcessor());
        AddCommonHeaderProcessorHolder.getInstance().addListener(
                (ResponseProcessor) forbiddenHandler);
    }
}
