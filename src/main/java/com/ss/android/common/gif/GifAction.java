package com.ss.android.common.gif;

/**
 * Callback notified when gif parsing finishes.
 */
public interface GifAction {
   
    /**
     * @param parseStatus
     *  <ul>
     *    <li>True: success, False: fail</li>
     *  </ul>
     * @param reason the reason of fail
     */
    public void parseOk(boolean parseStatus, int reason);
}
