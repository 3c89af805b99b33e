package com.android.volleypro.toolbox;

import java.io.IOException;

/** Thrown while a request runs to have it sent again over https. */
public class HttpsRetryException extends IOException {
}
