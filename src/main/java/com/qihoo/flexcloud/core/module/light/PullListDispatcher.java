/*
 * Runnable that logs the next-page token and delivers one page of messages, together with that
 * token, to the listener.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.module.light.MessagePageListener;

import java.util.List;

class PullListDispatcher implements Runnable {

        final Light light;

        final String nextPage;

        final MessagePageListener callback;

        final List list;

        PullListDispatcher(final Light light1, final String nextPage1,
                           final MessagePageListener callback1, final List list1) {
            this.light = light1;
            this.nextPage = nextPage1;
            this.callback = callback1;
            this.list = list1;
        }

        @Override
        public void run() {
            AppLog.logLightLog("doPullList has next:" + nextPage);
            // More pages exist only when the token is non-null and not "0", compared ignoring
            // case; null or "0" ends paging.
            this.callback.onMessagesPage(this.list, this.nextPage, nextPage != null && !nextPage.equalsIgnoreCase("0"));
        }
    }
