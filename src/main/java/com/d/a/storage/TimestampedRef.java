/*
 * Holds an EventSink through a weak reference, together with a counter and a timestamp that both
 * start at zero. Only the timestamp is readable, through a getter synchronized on the instance.
 */
package com.d.a.storage;

import java.lang.ref.WeakReference;

public class TimestampedRef {

    //--------------------------------------------------------------------------
    // Field
    //--------------------------------------------------------------------------

    private long timestamp;

    private int counter;

    /**
     * The weak reference does not keep the sink alive, so get may return null once the sink has
     * been collected.
     */
    private WeakReference<EventSink> ref;

    //--------------------------------------------------------------------------
    // Public Constructor
    //--------------------------------------------------------------------------

    public TimestampedRef(EventSink sink)
    {
        counter = 0;
        timestamp = 0;
        ref = new WeakReference<EventSink>(sink);
    }

    //--------------------------------------------------------------------------
    // Class Method
    //--------------------------------------------------------------------------

    public synchronized long getTimestamp() {
        return timestamp;
    }
}
