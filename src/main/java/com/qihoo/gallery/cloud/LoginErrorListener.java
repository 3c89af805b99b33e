/*
 * Only logs a failed qid-to-token request; the logged-in flag is left as it was.
 */
package com.qihoo.gallery.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qihoo.utils.Logger;

final class LoginErrorListener implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError response) {
        Logger.debug(CloudLoginHelper.TAG, response.toString());
    }
}
