/*
 * Maps an integer input to the value of the first stored key that is at least as large, or to the
 * last value if no key is that large. Keys should be put in ascending order. With a positive
 * cacheThreshold, inputs close to the last computed one reuse that result.
 */
package com.qihoo.flexcloud.core.net;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class ThresholdMap<T> {

    private final ArrayList<T> values = new ArrayList<T>(10);
    private final ArrayList<Integer> keys = new ArrayList<Integer>(10);
    private int lastKey;
    private T lastValue;
    private int cacheThreshold = -1;

    public ThresholdMap() {
    }

    public ThresholdMap(final int cacheThreshold) {
        this.cacheThreshold = cacheThreshold;
    }

    public void put(final int conditionKey, final T returnValue) {
        keys.add(conditionKey);
        values.add(returnValue);
    }

    public T get(final int good) {
        T selectedItem = null;
        // The cache misses when it is off, when the input is more than cacheThreshold from the
        // last computed input, or on the first call, when lastValue is still null.
        if (cacheThreshold <= 0 || Math.abs(good - lastKey) > cacheThreshold || lastValue == null) {
            final ArrayList<Integer> keys = this.keys;
            int size = keys.size();
            for (int i = 0; i < size; ++i) {
                if (keys.get(i) >= good) {
                    selectedItem = values.get(i);
                    break;
                }
            }
            // get requires at least one put, since with no keys this reads index -1.
            if (selectedItem == null)
                selectedItem = values.get(size - 1);
            if (cacheThreshold > 0) {
                lastValue = selectedItem;
                // lastKey moves only on a recompute. With threshold 102400, get(380000) caches the
                // 409600 entry, and get(420000) then reuses it rather than moving to the 819200
                // entry.
                lastKey = good;
            }
        } else {
            selectedItem = lastValue;
        }
        return selectedItem;
    }
}
