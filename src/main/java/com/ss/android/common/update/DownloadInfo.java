package com.ss.android.common.update;

/**
 * Progress counters for an update download; contentLength may be -1 when the size is unknown.
 */
public class DownloadInfo {
	/**
	 * total length to download
	 */
	public int contentLength;
	/**
	 * download bytes so far
	 */
	public int byteSoFar;
	

}
