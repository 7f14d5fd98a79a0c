package com.ss.android.common.applog;

/**
 * State of current session.
 */
class LogSession {
    public long id;
    public boolean active;
    public boolean non_page;
    public int duration;

    /** Start time of last event that is not put into queue. */
    public long timestamp;
    /** Upper limit of time for event stream */
    public long pausetime;

    /** For app_launch and terminate. */
    public int version_code;
    public String app_version;

    /** Label of current page. */
    public String value;
};
