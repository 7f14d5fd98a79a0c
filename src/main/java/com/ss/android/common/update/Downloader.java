/*
 * Downloads a file over HTTP into a local path and reports its length and progress to an
 * UpdateHelper as it reads. Both entry points run the same loop: send a request, check the status,
 * parse headers on the first full response, then copy the body in 4 KB chunks. A failed read
 * resends the request with a Range header that starts at the byte count already written. The
 * four-argument variant can also continue a partial file left by an earlier call, with an ETag
 * guarding the resume. cancel() may be called from another thread; the volatile flag is checked
 * between steps, so a running download stops at the next check.
 */
package com.ss.android.common.update;

import android.content.Context;
import android.util.Log;

import com.ss.android.common.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Downloader {
	
	final UpdateHelper mHelper;
	final Context mContext;
	/**
	 * Set by cancel() and cleared only in the constructor, so a cancelled Downloader stays
	 * cancelled. It is read before each request, after each response and after each chunk.
	 */
	volatile boolean mCanceled;
	final static String TAG = "UpdateDownloader";

	public Downloader(UpdateHelper helper, Context context) {
		mHelper = helper;
		mContext = context;
		mCanceled = false;
	}
	
	public void cancel() {
		mCanceled = true;
	}
	
	/**
	 * Writes savePath anew and resumes interrupted reads with Range requests, up to four attempts;
	 * the file is deleted on any failure.
	 */
	boolean downloadFile(String url, String savePath) {
		HttpParams params = new BasicHttpParams();
		// The connect and socket-read timeouts are both six seconds. A stalled read throws an
		// IOException, which the read loop turns into a resumed request.
		HttpConnectionParams.setSoTimeout(params, 6 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 6 * 1000);
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		InputStream is = null;
		FileOutputStream fos = null;
		int countRetry = 0;
		
		boolean ok = false;
		byte[] buf = new byte[4096];
		int nread = 0;
		int contentLength = 0;
		
		try {
			File saveFile = new File(savePath);
			// Truncated, as the first request asks for the whole file; resumed reads append to the
			// open stream.
			fos = new FileOutputStream(saveFile);
			// Each pass sends one request. countRetry allows at most four passes, counting the
			// first, and a cancel stops the loop before the next request.
			retry:
			while (countRetry < 4 && !mCanceled) {
				countRetry++;
				ok = true;
				HttpGet req = new HttpGet(NetworkUtils.applyApiBase(url));
				// nread counts the bytes already written, so a resumed request asks only for the
				// rest; after 8192 bytes it sends "bytes=8192-".
				if (nread > 0) {
					req.addHeader("Range", "bytes=" + nread + "-");
				}
								
				HttpResponse response;
				
				try {
					response = httpClient.execute(req);
				} catch (IOException e) {
					// A request that throws is retried only while the network is reported
					// available; with no network the download fails at once.
					if (!NetworkUtils.isNetworkAvailable(mContext)) {
						ok = false;
						req.abort();
						break;
					}
					ok = false;
					req.abort();
					continue;
				} catch (Exception e) {
					ok = false;
					req.abort();
					break;
				}
				
				if (mCanceled) {
					ok = false;
					break;
				}
				
				int code = response.getStatusLine().getStatusCode();
				
				// A full request must get 200 and a ranged one 206. If the server ignores Range
				// and replies 200, the download ends, because appending a whole body would
				// duplicate bytes.
				if ((nread == 0 && code != HttpStatus.SC_OK) || (nread > 0 && code != HttpStatus.SC_PARTIAL_CONTENT)) {
					Log.w(TAG, "download failed with code " + code);
					ok = false;
					req.abort();
					break;
				}
				
				//only parse for first request.
				if (nread == 0) {
					String contentLengthString = null;
					Header h = response.getFirstHeader("Transfer-Encoding");
							
					String transferEncoding = (h == null) ? null : h.getValue();
							
					if (transferEncoding == null) {
						h = response.getFirstHeader("Content-Length");
						contentLengthString = (h == null) ? null : h.getValue();
						if (contentLengthString != null) {
							contentLength = Integer.parseInt(contentLengthString);
						}
					} else {
						contentLength = -1;
					}
							
					if (contentLengthString == null && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"))) {
						Log.w(TAG, "can not know content length, give up");
						ok = false;
						req.abort();
						break;
					}
							
					// The total recorded here is kept for the length check and progress reports of
					// later ranged responses.
					mHelper.saveDownloadInfo(contentLength, "");
				}				
				
				HttpEntity entity = response.getEntity();
				try {
					is = entity.getContent();		
				} catch (IOException e) {
					if (!NetworkUtils.isNetworkAvailable(mContext)) {
						ok = false;
						req.abort();
						break;
					}
					
					Log.d(TAG, "IOException when getting enttity for " + url + ": " + e);
					ok = false;
					req.abort();
					continue;
				}
				
				for (;;) {
					int n = 0;
					try {
						// A failed read closes the stream and aborts the request. The outer loop
						// then resends from nread, which uses up one attempt.
						n = is.read(buf);
					} catch (IOException e) {
						ok = false;
						Log.d(TAG, "read failed");
						try {
							is.close();
						} catch (Exception closeError) {
						}
						req.abort();
						// retry with a range request from the current position
						continue retry;
					}
					// The total is checked only when it is positive, so a chunked body (-1) is
					// accepted at any size.
					if (n == -1) {
						if (contentLength > 0) {
							if (contentLength != nread) {
								Log.w(TAG, "content length mismatch");
								ok = false;
							}
						}
						break;
					}
					try {
						nread += n;
						fos.write(buf, 0, n);
					} catch (Exception e) {
						ok = false;
						Log.w(TAG, "can not write data: " + e);
						break;
					}
					// The cap is 52,428,800 bytes (50 MiB), counted across all resumed requests.
					if (nread > 50 * 1024 * 1024) {
						ok = false;
						Log.w(TAG, "exceed max_apk_size: " + nread);
						break;
					}
					if (!mCanceled)
						mHelper.updateProgress(nread, contentLength);
					else {
						ok = false;
						break;
					}
				}
				// Any exit from the read loop other than a read error ends all retries.
				break;
			}
			// An exception that reaches the outer catch skips this close and the deletion below;
			// finally then closes the stream.
			fos.close();
			fos = null;
			if (!ok)
				saveFile.delete();
		} catch (Exception e) {
			Log.w(TAG, "download exception: " + e);
			ok = false;
		} finally {
			
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
			
			try {
				// The client is created for each call, so its connection manager is shut down
				// whatever the outcome.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		
		return ok;
	}
	
	/**
	 * Works like the two-argument form but may continue a partial file at savePath; etag and len
	 * describe that file, in the same form this method passes to saveDownloadInfo. The file is
	 * kept for a later resume after an IOException from the request, or after a failure once the
	 * headers were accepted, unless a write failed; other failures delete it.
	 */
	public boolean downloadFile(String url, String savePath, String etag, int len) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 6 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 6 * 1000);
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		InputStream is = null;
		FileOutputStream fos = null;
		int countRetry = 0;
		
		int nread = 0;
		boolean resume = false;
		boolean ok = false;
		boolean keepfile = false;
		byte[] buf = new byte[4096];
		int max_apk_size = 50 * 1024 * 1024;
		
		try {
			File saveFile = new File(savePath);
			// A non-file at savePath is deleted first, and the call fails if it cannot be deleted.
			if (saveFile.exists() && !saveFile.isFile() && !saveFile.delete())
				return false;
			
			// Without an ETag a partial file cannot be checked against the server, so any existing
			// file is discarded.
			if (etag == null || etag.length() == 0) {
				etag = "";
				if (saveFile.exists())
					if (!saveFile.delete())
						return false;
			} else {
				// The file is resumed only if it is a regular file changed within 86,400,000 ms
				// (one day) and is under the cap. For example, a 3 MB file written an hour ago
				// resumes at byte 3,145,728.
				long l_one_day = 24 * 60 * 60 * 1000;
				if (saveFile.exists() && saveFile.isFile() && (System.currentTimeMillis() - saveFile.lastModified()) < l_one_day) {
					long downloaded = saveFile.length();
					if (downloaded < max_apk_size) {
						resume = true;
						nread = (int) downloaded;
					}
				}
			}
			
			if (resume)
				fos = new FileOutputStream(saveFile, true);
			else { 
				// In every other case the file is truncated and the ETag dropped, because the
				// bytes it described are gone.
				fos = new FileOutputStream(saveFile);
				etag = "";
			}
			
			resume = nread > 0;
			
			// With no bytes on disk the caller's len is discarded, and the length is taken from
			// the first response.
			if (nread == 0) len = -1;
			
			retry:
			while (countRetry < 4 && !mCanceled) {
				countRetry++;
				ok = true;
				// keepfile is reset on every pass and becomes true only for failures a later call
				// could resume from.
				keepfile = false;
				HttpGet req = new HttpGet(NetworkUtils.applyApiBase(url));
				if (nread > 0) {
					// If-Match makes the server answer 412 when the resource changed since the
					// stored ETag, instead of sending bytes from a different version.
					if (etag != null && etag.length() > 0) 
						req.addHeader("If-Match", etag);
					req.addHeader("Range", "bytes=" + nread + "-");
				}
								
				HttpResponse response;
				
				try {
					response = httpClient.execute(req);
				} catch (IOException e) {
					keepfile = true;
					if (!NetworkUtils.isNetworkAvailable(mContext)) {
						ok = false;
						req.abort();
						break;
					}
					ok = false;
					req.abort();
					continue;
				} catch (Exception e) {
					ok = false;
					req.abort();
					break;
				}
				
				int code = response.getStatusLine().getStatusCode();
				
				if (code == HttpStatus.SC_PRECONDITION_FAILED) {
					// A 412 means the partial file is stale. The file is truncated and the next
					// pass fetches it whole, using one of the four attempts; without a resume, a
					// 412 ends the download.
					if (resume) {
						// reset the range and redownload
						fos.close();
						fos = new FileOutputStream(saveFile);
						resume = false;
						ok = false;
						etag = "";
						nread = 0;
						req.abort();
						continue;
					}
					ok = false;
					req.abort();
					break;
				}
				
				if ((nread == 0 && code != HttpStatus.SC_OK) || (nread > 0 && code != HttpStatus.SC_PARTIAL_CONTENT)) {
					Log.w(TAG, "download failed with code " + code);
					ok = false;
					req.abort();
					break;
				}
				
				//only parse for first request.
				if (nread == 0) {
					String contentLength = null;
					etag = "";
					Header h = response.getFirstHeader("Transfer-Encoding");
							
					String transferEncoding = (h == null) ? null : h.getValue();
							
					if (transferEncoding == null) {
						h = response.getFirstHeader("Content-Length");
						contentLength = (h == null) ? null : h.getValue();
						if (contentLength != null) {
							len = Integer.parseInt(contentLength);
						}
					} else {
						len = -1;
					}
					
					h = response.getFirstHeader("Etag");
					etag = (h == null) ? "" : h.getValue();
							
					Log.d(TAG, "header content-length: " + contentLength);
					Log.d(TAG, "header Transfer-Encoding: " + transferEncoding);
					Log.d(TAG, "header Etag: " + etag);				
							
					if (contentLength == null && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"))) {
						Log.w(TAG, "can not know content length, give up");
						ok = false;
						req.abort();
						break;
					}
							
					mHelper.saveDownloadInfo(len, etag);
				}
				
				// From here on, a failure leaves a file that matches the recorded length and ETag,
				// so the file is kept unless a write fails.
				keepfile = true;
				
				if (mCanceled) {
					ok = false;
					break;
				}
				
				HttpEntity entity = response.getEntity();
				try {
					is = entity.getContent();		
				} catch (IOException e) {
					keepfile = true;
					if (!NetworkUtils.isNetworkAvailable(mContext)) {
						ok = false;
						req.abort();
						break;
					}
					
					Log.d(TAG, "IOException when getting enttity for " + url + ": " + e);
					ok = false;
					req.abort();
					continue;
				}
				
				for (;;) {
					int n = 0;
					try {
						n = is.read(buf);
					} catch (IOException e) {
						ok = false;
						keepfile = true;
						Log.d(TAG, "read failed");
						try {
							is.close();
						} catch (Exception closeError) {
						}
						req.abort();
						// retry with a range request from the current position
						continue retry;
					}
					if (n == -1) {
						// On a resumed call len is still the caller's value, so the resumed file
						// is checked against the total recorded earlier.
						if (len > 0) {
							if (len != nread) {
								Log.w(TAG, "content length mismatch");
								ok = false;
							}
						}
						break;
					}
					try {
						nread += n;
						fos.write(buf, 0, n);
					} catch (Exception e) {
						ok = false;
						// After a failed write the bytes on disk may not match nread, so the file
						// is deleted.
						keepfile = false;
						Log.w(TAG, "can not write data: " + e);
						break;
					}
					// The oversized file is kept, but a later call will not resume it because it
					// is no longer under the cap.
					if (nread > max_apk_size) {
						ok = false;
						Log.w(TAG, "exceed max_apk_size: " + nread);
						break;
					}
					if (!mCanceled)
						mHelper.updateProgress(nread, len);
					else {
						ok = false;
						keepfile = true;
						break;
					}
				}
				break;
			}
			fos.close();
			fos = null;
			// delete the file only when error and keepfile = false
			if (!ok && !keepfile)
				saveFile.delete();
		} catch (Exception e) {
			Log.w(TAG, "download exception: " + e);
			ok = false;
		} finally {
			
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
			
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		
		return ok;
	}
			


}
