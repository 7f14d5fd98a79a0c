package com.ss.android.common.imagezoom;

/**
 * The Interface for <code>IDisposable</code>. Objects which implements this interface can release their resources.
 */
public interface IDisposable
{
    /**
     * Releases held resources; the object is not expected to be used afterwards.
     */
    public void dispose();
}
