/*
 * Shared constants: the two API host names and integer codes for message results (10, 11) and
 * operation errors (12 to 15), with all six codes distinct.
 */
package com.ss.android.newmedia;

public class AbsConstants {
    public static final String API_HOST_API_SNSSDK = "api.snssdk.com"; 
    public static final String API_HOST_I_SNSSDK = "i.snssdk.com";

    public static final int MSG_OK = 10;
    public static final int MSG_ERROR = 11;
    
    public static final int OP_ERROR_NO_CONNECTION = 12;
    public static final int OP_ERROR_NETWORK_TIMEOUT = 13;
    public static final int OP_ERROR_NETWORK_ERROR = 14;
    public static final int OP_ERROR_UNKNOWN = 15;
}
