package com.android.volleypro.processor;

/** Extra information a response processor may be handed; the network layer hands none. */
public final class ResponseExtra {
}
