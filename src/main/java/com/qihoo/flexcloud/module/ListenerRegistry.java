/*
 * Keeps sets of BooleanCallback listeners keyed by an integer event code and hands every listener
 * of one code a boolean result on the main thread. Subclasses register by mutating the set from
 * getListeners(what, true) and report through notifyOnMainThread; every method locks the registry.
 */
package com.qihoo.flexcloud.module;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public abstract class ListenerRegistry
{
    private SparseArray<Set<BooleanCallback>> _listeners;
    protected Handler _handler;

    protected synchronized void notifyOnMainThread(int what, boolean result)
    {
        // On the main thread listeners run inline; otherwise a lazily created main-looper Handler
        // posts a NotifyRunnable for later delivery.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            notifyListeners(what, result);
        } else
        {
            if (_handler == null)
            {
                _handler = new Handler(Looper.getMainLooper());
            }
            _handler.post(new NotifyRunnable(this, what, result));
        }
    }

    synchronized void notifyListeners(int what, boolean result)
    {
        Set<BooleanCallback> listeners = getListeners(what, false);
        if (listeners != null)
        {
            for (BooleanCallback callback : listeners)
            {
                // One throwing listener is logged and the rest still run.
                try
                {
                    callback.onResult(result);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * create=false never allocates and may return null; create=true returns the live stored set,
     * made once per code, so changing it changes who is notified.
     */
    protected synchronized Set<BooleanCallback> getListeners(int what, boolean create)
    {
        if (_listeners == null)
        {
            if (!create)
                return null;
            _listeners = new SparseArray<Set<BooleanCallback>>();
        }
        Set<BooleanCallback> listeners = _listeners.get(what);
        if (listeners == null && create)
        {
            listeners = new HashSet<BooleanCallback>();
            _listeners.put(what, listeners);
        }
        return listeners;
    }
}
