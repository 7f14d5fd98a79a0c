/*
 * Reports the device's connectivity state through the Android connectivity and telephony services,
 * and makes blocking HTTP requests with Apache HttpClient. Each request method builds its own
 * DefaultHttpClient with socket and connect timeouts. It rewrites the URL through applyApiBase,
 * treats any status other than 200 as failure, and hands the response entity to entity2ByteArray,
 * entity2File or entity2String, which read it under a size cap. The client's connection manager is
 * shut down in a finally block. No mutable state is shared between calls, so the methods need no
 * call order.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
    /**
     * Log tag passed to every Logger call in this class.
     */
    static final String TAG = "NetworkUtils";

    /**
     * Connect timeout in milliseconds, set through setConnectionTimeout; the file-download
     * overload passes a literal 10000 instead.
     */
    final static int CONNECT_TIMEOUT = 15000;
    /**
     * Socket read timeout in milliseconds, set through setSoTimeout on every request.
     */
    final static int IO_TIMEOUT = 10000;
    
    /**
     * Connection categories returned by getNetworkType; getValue exposes the int stored on each
     * constant, for example WIFI gives 4.
     */
    public static enum NetworkType {
        NONE(0),
        MOBILE(1),
        MOBILE_2G(2),
        MOBILE_3G(3),
        WIFI(4);
        
        final int nativeInt;

        NetworkType(int ni) {
            nativeInt = ni;
        }

        public int getValue() {
            return nativeInt;
        }
    }
    
    /**
     * Returns true only when an active network exists, reports itself available and has type
     * TYPE_WIFI; any exception, such as a null service, is swallowed and yields false.
     */
    public static boolean isWifi(Context context) {
        boolean is = false;
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if(null != info && info.isAvailable())
                is = ConnectivityManager.TYPE_WIFI == info.getType() ? true : false;
        } catch (Exception e) {
        }
        return is;
    }
    
    /**
     * Same lookup as isWifi, without the type check: true for any active network that is
     * available, false when none exists or on any exception.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean is = false;
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if(null != info && info.isAvailable())
                is = true;
        } catch (Exception e) {
        }
        return is;
    }
    
    /**
     * Returns the MAC address from the current Wi-Fi connection info, or null when the info is
     * null or any exception is thrown.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if(null != info)
                return info.getMacAddress();
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Returns NONE when there is no available active network, WIFI for a Wi-Fi link, and for a
     * mobile link a MOBILE_3G or MOBILE subtype taken from TelephonyManager.
     */
    public static NetworkType getNetworkType(Context context){
        NetworkType type = NetworkType.NONE;
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if(null != info && info.isAvailable()){
                int nType = info.getType();
                if(ConnectivityManager.TYPE_WIFI == nType){
                    type = NetworkType.WIFI;
                }else if(nType == ConnectivityManager.TYPE_MOBILE){
                    TelephonyManager mgr = (TelephonyManager)context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // The radio technology code reported by the telephony service decides whether
                    // a mobile link counts as 3G.
                    int networkType = mgr.getNetworkType();
                    switch (networkType) {

                        // network types treated as 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            type = NetworkType.MOBILE_3G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        // CDMA, EDGE, GPRS, iDEN and every unlisted code, newer technologies
                        // included, fall through to MOBILE, so this method never returns
                        // MOBILE_2G.
                        default:
                            type = NetworkType.MOBILE;
                            break;
                    }
                }else {
                    // Any other active type that is neither Wi-Fi nor mobile is reported as
                    // MOBILE.
                    type = NetworkType.MOBILE;
                }
            }else {
                type = NetworkType.NONE;
            }
        } catch (Exception e) {
            // A failure while querying is reported as MOBILE rather than NONE, so callers treat it
            // as a live mobile link.
            type = NetworkType.MOBILE;
        }
        return type;
    }
    
    static final boolean USE_PROXY = false;
    
    /**
     * The one setting that points the app at another server: with the system property ss.api.base
     * set (e.g. http://127.0.0.1:8080), the scheme, host and port of url are replaced by it, and
     * the path and query kept. Unset, url is returned unchanged.
     */
    public static String applyApiBase(String url) {
        String base = System.getProperty("ss.api.base");
        // Leaves the URL unchanged when no base is set, the URL is null, or it has no "://"
        // separator.
        if (base == null || base.length() == 0 || url == null || url.indexOf("://") < 0)
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return path < 0 ? base : base + url.substring(path);
    }
    
    /**
     * Follows redirects and returns the body as bytes. It returns null for a non-200 status or a
     * missing entity; exceptions from execute propagate to the caller after the client is shut
     * down.
     */
    public static byte [] downloadFile(final int maxBytes, final String fetchUrl) throws Exception{
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpClientParams.setRedirecting(httpParams, true);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(applyApiBase(fetchUrl));
            
            HttpResponse response = client.execute(httpGet);
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return null;
            
            HttpEntity entity = response.getEntity();
            if(null == entity)
                return null;
            
            return entity2ByteArray(maxBytes, entity);
        } finally {
            try {
                // Shutting down releases the client's connections on every path, including early
                // returns; errors here are swallowed so they cannot replace the result or the
                // original exception.
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Reads the whole entity into memory. It returns null when there is no content stream, when
     * the declared length exceeds maxLength, or when the bytes actually read exceed it.
     */
    private static byte[] entity2ByteArray (int maxLength, final HttpEntity entity) throws IOException {
        if (entity == null)
            throw new IllegalArgumentException("HTTP entity may not be null");
        
        InputStream instream = entity.getContent();

        if (instream == null) {
            return null;
        }
        
        try {
            // The declared length is a long; this check keeps the int cast below from wrapping.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                return null;
            }
            int len = (int) entity.getContentLength();

            // A declared length of -1, meaning unknown, only sets the initial buffer capacity to
            // 4096; the read loop still enforces the cap.
            if (len < 0)
                len = 4096;
            else if (len > maxLength) {
                Logger.w(TAG, "entity length exceed given maxLength: " + maxLength +" "+len);
                return null;
            }

            ByteArrayBuffer buf = new ByteArrayBuffer(len);
            byte[] tmp = new byte[4096];
            // Reads in chunks of up to 4096 bytes and checks the running count after appending, so
            // up to maxLength + 4095 bytes may be buffered before null is returned.
            for (int l = 0, count = 0; (l = instream.read(tmp)) != -1;) {
                buf.append(tmp, 0, l);
                count += l;
                if (count > maxLength) {
                    Logger.w(TAG, "entity length did exceed given maxLength");
                    return null;
                }
            }
            return buf.toByteArray();
        } finally {
            // The stream is closed in every case, including the early null returns.
            instream.close();
        }
    }
    
    /**
     * Downloads into savePath/fileName. It connects with a 10-second timeout and returns false if
     * the task was cancelled by the time the response arrived or if there is no entity. A non-200
     * status throws HttpResponseException carrying the status code and reason phrase, instead of
     * returning.
     */
    public static boolean downloadFile(final int maxBytes, final String fetchUrl, 
            final String savePath, final String fileName, final IDownloadPublisher<String> publisher, 
            final TaskInfo task) throws Exception{
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpClientParams.setRedirecting(httpParams, true);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(applyApiBase(fetchUrl));
            
            HttpResponse response = client.execute(httpGet);
            if(null != task && task.isCanceled())
                return false;
           
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK) {
                String reason = response.getStatusLine().getReasonPhrase();
                throw new HttpResponseException(statusCode, reason);
            }
            
            HttpEntity entity = response.getEntity();
            if(null == entity)
                return false;
            
            return entity2File(maxBytes, entity, savePath, fileName,
                    publisher, task);
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Throwable e) {
            }
        }
    }
    
    /**
     * Streams the body into a unique temp file inside savePath, then copies it to
     * savePath/fileName only when at least one byte arrived. A maxLength of 0 or less means no
     * limit. The task is polled for cancellation, and the publisher receives throttled progress.
     */
    static boolean entity2File (final int maxLength, final HttpEntity entity, 
            final String savePath, final String fileName,
            final IDownloadPublisher<String> publisher,
            final TaskInfo task) throws Exception {
        if (entity == null)
            throw new IllegalArgumentException("HTTP entity may not be null");
        
        InputStream instream = entity.getContent();

        if (instream == null) {
            return false;
        }
        
        OutputStream outstream = null;
        RandomAccessFile randomFile = null;
        File tmpFile = null;
        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                return false;
            }
            int len = (int) entity.getContentLength();

            if (len < 0)
                len = 4096;
            else if (maxLength > 0 && len > maxLength) {
                Logger.w(TAG, "entity length exceed given maxLength");
                return false;
            }
            
            // The result of mkdirs is not checked; if the directory still cannot be used,
            // createTempFile throws IOException.
            File saveDirFile = new File(savePath);
            if(!saveDirFile.exists()) {
                saveDirFile.mkdirs();
            }
            // The temp file sits in the target directory, so a partial download never appears
            // under fileName.
            tmpFile = File.createTempFile("tempimage", ".tmp", new File(savePath));
            if(null == tmpFile)
                return false;
            
            randomFile = new RandomAccessFile(tmpFile, "rw");
            // The file is truncated to zero length before writing.
            randomFile.setLength(0);

            byte[] tmp = new byte[4096];
            int l = 0;
            int count = 0;
            long tm = 0;
            while ((l = instream.read(tmp)) != -1) {
                // Cancellation is checked once per chunk read, before that chunk is written; the
                // finally block then deletes the temp file.
                if(null != task && task.isCanceled()) {
                    Logger.v(TAG, "download file canceled");
                    return false;
                }
                
                count += l;
                if (maxLength > 0 && count > maxLength) {
                    Logger.w(TAG, "entity length did exceed given maxLength");
                    return false;
                }

                randomFile.write(tmp, 0, l);
                
                // Progress is published at most once every 500 ms. Because tm starts at 0, the
                // first chunk always publishes. The continue only skips reporting, since the chunk
                // is already written.
                if(null != publisher) {
                    long tc = System.currentTimeMillis();
                    if(tc-tm < 500)
                        continue;
                    tm = tc;
                    // With a declared length of 200000 and 50000 bytes read, progress is 25. With
                    // an unknown length, len is 4096, so once count passes 4096 progress stays at
                    // 80. The cap means 99 is the highest value ever reported from here.
                    int progress = len >= count ? (int) (count*100L/len) : 80;
                    if(progress >= 99 )
                        progress = 99;
                    publisher.publishProgress(progress, fileName);
                }
                
            }
            // The input is closed and nulled before the copy, so the finally block does not close
            // it again.
            instream.close();
            instream = null;
            
            // An empty body creates no target file, so the method returns false.
            if(count > 0){
                // Rewinds the temp file and copies it in 4096-byte chunks into a FileOutputStream,
                // which creates or overwrites the target file.
                randomFile.seek(0);

                outstream = new FileOutputStream(new File(savePath, fileName));
                int size = 0;
                while((size = randomFile.read(tmp)) != -1){
                    outstream.write(tmp, 0, size);
                }
                outstream.close();
                
                outstream = null;
                
            }
            
            // Each resource is nulled after a successful close or delete, so the finally block
            // only handles what an early return or exception left open.
            randomFile.close();
            randomFile = null;
            tmpFile.delete();
            tmpFile = null;
            
            return count > 0;
            
        } finally {
            // Cleanup errors are logged at debug level and swallowed, so the method's return value
            // or thrown exception is kept.
            if(instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                    Logger.d(TAG, "close instream exception "+e);
                }
            }
            
            if(outstream != null) {
                try {
                    outstream.close();
                } catch (Exception e) {
                    Logger.d(TAG, "close outstream exception "+e);
                }
            }
            
            if(randomFile != null) {
                try {
                    randomFile.close();
                } catch (Exception e) {
                    Logger.d(TAG, "close random file exception "+e);
                }
            }
            
            // Removes the temp file left behind by cancellation, the size limit or a failure.
            if(null != tmpFile) {
                try {
                    tmpFile.delete();
                } catch (Exception e) {
                    Logger.d(TAG, "delete temp file exception "+e);
                }
            }
        }
    }
    
    /**
     * Returns null for a null URL without making any request. Otherwise it follows redirects,
     * offers gzip, and decodes the body as text with UTF-8 as the fallback charset.
     */
    public static String executeGet(final int maxLength, final String url) throws Exception {
        if(null != url){
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, IO_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, true);
            
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpGet = null;
            try {
                httpGet = new HttpGet(applyApiBase(url));
                // Paired with entity2String, which unwraps the body only when the response
                // declares Content-Encoding gzip.
                httpGet.addHeader("Accept-Encoding", "gzip");
                
                HttpResponse response = client.execute(httpGet);
                int resp = response.getStatusLine().getStatusCode();
                if(resp != HttpStatus.SC_OK){
                    // A non-200 status is logged at debug level and reported as null rather than
                    // thrown.
                    Logger.d(TAG, "get error: "+resp+" "+url);
                    return null;
                }
                
                HttpEntity entity = response.getEntity();
                if(null == entity)
                    return null;
                
                return entity2String(maxLength, entity, "UTF-8");
            } finally {
                try {
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                }
            }
        }else
            return null;
    }
 
    /**
     * Sends postParams as a UTF-8 URL-encoded form. Redirects are disabled, so a 3xx response
     * counts as a non-200 status and yields null.
     */
    public static String executePost(final int maxLength, final String url, final List<BasicNameValuePair> postParams) throws Exception{
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpClientParams.setRedirecting(httpParams, false);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(applyApiBase(url));
            httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
            
            HttpResponse response = client.execute(httpPost);
            int resp = response.getStatusLine().getStatusCode();
            if(resp != HttpStatus.SC_OK){
                Logger.d(TAG, "post error: "+resp+" "+url);
                return null;
            }
            
            HttpEntity entity = response.getEntity();
            if(null == entity)
                return null;
            
            return entity2String(maxLength, entity, "UTF-8");
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }
 
    /**
     * Posts raw bytes, compressing them only when the chosen type is GZIP or DEFLATER and the body
     * is longer than 128 bytes. A 100-byte body is sent unchanged, with no Content-Encoding
     * header, even if GZIP is requested. A null body is sent as an empty one.
     */
    public static String executePost(final int nMaxLength, 
            final String strUrl, byte[] senddata, final CompressType ctype,
            final String strContentType) throws Exception {
        if(null==senddata)
            senddata = new byte[0];
        
        String contentEncoding = null;
        int len = senddata.length;
        if(CompressType.GZIP == ctype && len>128){
            //gzip
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
            // Closing the stream in finally writes the gzip trailer, which must happen before bos
            // is read. A write failure is logged and returns null without sending anything.
            final GZIPOutputStream zos = new GZIPOutputStream(bos); 
            try { 
                zos.write(senddata); 
            } catch(Throwable tr) { 
                Logger.w(TAG, "compress with gzip exception: " + tr);
                return null;
            } finally {  
                zos.close();
            } 
            //压缩 
            senddata = bos.toByteArray();
            contentEncoding = "gzip";
        }else if(CompressType.DEFLATER == ctype && len>128) {
            //zlib
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
            //使用默认的压缩级别创建一个Deflater对象 
            final Deflater deflater = new java.util.zip.Deflater();  
            // finish marks the input complete, so the loop below drains all compressed output and
            // then stops once finished() is true.
            deflater.setInput(senddata); 
            deflater.finish();
            //下面开始压缩 
            byte[] buf = new byte[8192];   
            while (!deflater.finished())  
            { 
                //返回压缩后的数据
                int n = deflater.deflate(buf);  
                bos.write(buf, 0, n);
           } 
            // end frees the deflater's native memory; the bytes were already collected in bos.
            deflater.end();
            //压缩 
            senddata = bos.toByteArray();
            contentEncoding = "deflate";
        }
        
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpClientParams.setRedirecting(httpParams, false);
        
        final DefaultHttpClient client = new DefaultHttpClient(httpParams);
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(applyApiBase(strUrl));
            if(null!=contentEncoding) {
                // The header tells the server which compression was applied, matching the branch
                // taken above.
                httpPost.setHeader("Content-Encoding", contentEncoding);
            }
            
            // The Content-Type header is set only for a non-empty string.
            if(null!=strContentType && strContentType.length()>0) {
                httpPost.setHeader("Content-Type", strContentType);
            }
            
            httpPost.setEntity(new ByteArrayEntity(senddata));
            
            final HttpResponse response = client.execute(httpPost);
            int resp = response.getStatusLine().getStatusCode();
            if(resp != HttpStatus.SC_OK){
                Logger.d(TAG, "post data error: "+resp+" "+strUrl);
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if(null == entity)
                return null;
            
            return entity2String(nMaxLength, entity, "UTF-8");
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Decodes the entity to a String, unwrapping gzip when the response declares it. The charset
     * comes from the entity's Content-Type, then defaultCharset, then UTF-8. Length checks use
     * maxLength * 3.
     */
    private static String entity2String(final int maxLength, final HttpEntity entity, final String defaultCharset) throws IOException {
        if (entity == null)
            throw new IllegalArgumentException("HTTP entity may not be null");
        
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        InputStream instream = in;
        
        Header header = entity.getContentEncoding();
        // Only gzip is unwrapped; any other declared encoding is read as is.
        if (header != null && "gzip".equalsIgnoreCase(header.getValue())){
            instream = new GZIPInputStream(in);
            Logger.v(TAG, "get gzip response");
        }
        
        try {
            // With gzip, the declared length is the size of the compressed body, while the loop
            // below counts decoded characters.
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                return null;
            }
            int len = (int) entity.getContentLength();

            if (len < 0)
                len = 4096;
            else if (maxLength > 0 && len > maxLength*3) {
                Logger.w(TAG, "entity length exceed given maxLength");
                return null;
            }
            
            String charset = EntityUtils.getContentCharSet(entity);
            if (charset == null) {
                charset = defaultCharset;
            }
            if (charset == null) {
                charset = "UTF-8";
            }

            Reader reader = new InputStreamReader(instream, charset);
            // Initial capacity only: the declared length, or 4096 when unknown; the buffer grows
            // as characters are appended.
            CharArrayBuffer buf = new CharArrayBuffer(len);
            char[] tmp = new char[1024];
            for (int l = 0, count = 0; (l = reader.read(tmp)) != -1;) {
                buf.append(tmp, 0, l);
                count += l;
                if (maxLength > 0 && count > maxLength*3) {
                    Logger.w(TAG, "entity length did exceed given maxLength");
                    return null;
                }
            }
            return buf.toString();
        } finally {
            // Closing the outer stream also closes the GZIP wrapper's underlying content stream.
            instream.close();
        }
    }
    
    /**
     * Chooses request-body compression in the byte-array executePost. NONE, or any unmatched
     * value, sends the body uncompressed. Each constant carries an int code.
     */
    public static enum CompressType {
        NONE(0),
        GZIP(1),
        DEFLATER(2); //ZLIB
        
        final int nativeInt;

        CompressType(int ni) {
            nativeInt = ni;
        }
    }
    
}
