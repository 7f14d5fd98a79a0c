/*
 * Decodes image bytes and files on external storage into Bitmaps, and writes bitmaps, byte arrays
 * and streams back to files. The bounded decoders downsample by powers of two so the result
 * roughly fits the requested bounds. They first read only the image header with
 * inJustDecodeBounds, derive an inSampleSize from the reported size, then decode again as
 * purgeable RGB_565. The getBitmapFromSD overloads check that external storage is mounted and hand
 * the file to the matching decodeBitmap overload; the sized ones first refresh the file's
 * modification time. Exceptions thrown inside the try blocks are logged, printed or swallowed, so
 * callers get null or false instead.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * Log tag passed to Logger.d by the byte-array decoder and the save helpers.
	 */
	private static final String TAG = "BitmapUtils";
	
	/**
     * 根据指定的max_width、max_height生成合适的Options，然后调用BitmapFactory.decodeByteArray解码byte
     * 
     * @param img
     *            要解码的图片数据
     * @param max_width
     *            图像可接受的最大宽度
     * @param max_height
     *            图像可接受的最大高度
     * @return BitmapFactory.decodeByteArray返回的Bitmap
     */
    public static Bitmap decodeBitmap(byte [] img, int max_width, int max_height)
    {
    	Bitmap bitmap = null;
        // Null data or a bound below 1 returns null without decoding. A zero bound would otherwise
        // keep the halving loop below true forever, since 0/2 >= 0.
        if(img == null || max_width < 1 || max_height < 1)
            return bitmap;
        
        try
        {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            
            // With inJustDecodeBounds set, this pass allocates no pixels and returns no bitmap; it
            // only fills outWidth and outHeight for the sample-size search.
            BitmapFactory.decodeByteArray(img, 0, img.length, op);
            
            int scalex = 1;
            int w = op.outWidth, h = op.outHeight;
            
            // Halves while either side would still be at least its bound after halving, so the
            // result can exceed a bound by less than a factor of two. For example, 2000x1000 with
            // bounds 300x300 goes to 1000x500 (scale 2), then 500x250 (scale 4), then stops
            // because 250 and 125 are both below 300, decoding at about 500x250.
            while(true)
            {
                if(w/2 >= max_width || h/2 >= max_height)
                {
                    w /= 2;
                    h /= 2;
                    scalex *= 2;
                }
                else
                {
                    break;
                }
            }
            
            // A fresh Options object drops inJustDecodeBounds so this pass decodes pixels. RGB_565
            // uses two bytes per pixel and has no alpha, halving memory against ARGB_8888.
            op = new BitmapFactory.Options();
            op.inSampleSize = scalex;
            op.inPurgeable = true;
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(img, 0, img.length, op);
        }
        catch (Exception ex)
        {
        	// Only Exceptions are caught, so an Error such as OutOfMemoryError still reaches the
        	// caller.
        	Logger.d(TAG, "decode image error: " + ex);
        }
        
        return bitmap;
    }
    
    /**
     * 根据指定的max_width、max_height生成合适的Options，然后调用BitmapFactory.decodeStream解码文件
     * 
     * @param file
     *            要解码的图片文件file
     * @param max_width
     *            图像可接受的最大宽度
     * @param max_height
     *            图像可接受的最大高度
     * @return BitmapFactory.decodeStream返回的Bitmap
     */
    public static Bitmap decodeBitmap(File file, int max_width, int max_height)
    {
        Bitmap b = null;
        // Rejects a null file or non-positive bounds for the same reason as the byte-array
        // overload.
        if (file == null || max_width <= 0 || max_height <= 0)
            return b;
        
        InputStream fi = null;
        boolean ficlosable = false;
        try
        {
            // A directory or a missing path skips decoding and returns null.
            if(file.isFile())
            {
                BitmapFactory.Options o;
                o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                
                // The header pass consumes the stream, so the pixel pass below opens the file
                // again from the start.
                fi = new FileInputStream(file);
                ficlosable = true;
                BitmapFactory.decodeStream(fi, null, o);
                fi.close();
                
                int scale = 1;
                int w = o.outWidth, h = o.outHeight;
                // Same power-of-two search as the byte-array overload, driven by the header size.
                while(true)
                {
                    if(w/2 >= max_width || h/2 >= max_height)
                    {
                        w /= 2;
                        h /= 2;
                        scale *= 2;
                    }
                    else
                        break;
                }   	
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                o.inPurgeable = true;
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                fi = new FileInputStream(file);
                ficlosable = true;
                b = BitmapFactory.decodeStream(fi, null, o);
                fi.close();
            }
        }
        catch (Exception ex)
        {
        	// Any failure, including the file disappearing between the two opens, yields null.
        	b = null;
        }
        finally
        {
            // ficlosable stays true after the explicit closes, so the last stream is closed again
            // here; closing an already closed FileInputStream has no effect.
            if (ficlosable)
            {
                try { fi.close(); } 
                catch (Exception ex) { }
            }
        }
        
        return b;
    }
    
    /**
     * 从图片文件数据中生成合适大小的Bitmap
     * 
     * @param f
     *            要解码的图片文件file
     * @param size
     *            图像可接受的最大宽度
     * @return BitmapFactory.decodeStream返回的Bitmap
     */
    public static Bitmap decodeBitmap(File f, int size) {
        Bitmap b = null;

        try {
        	
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            // A missing file throws FileNotFoundException here, which the empty catch turns into a
            // null result.
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // A header size of zero or less means the file holds no decodable image, so the file
            // is deleted and null returned.
            if(o.outWidth > 0 && o.outHeight > 0){
	            // Find the correct scale value. It should be the power of 2.
	            int scale = 1;
	            int tallHeight = 4000;
	            // Halving needs both conditions: width/2 is at least size and the current height
	            // is at least tallHeight. For example, 3000x8000 with size 1000 becomes
	            // 1500x4000 at scale 2, then stops because 750 < 1000. Most images are decoded at
	            // full scale.
	            while (true) {
	                if (o.outWidth / 2 >= size && o.outHeight >= tallHeight) {
	                    // The first Options' size fields double as the working size; that object
	                    // is not used for the second decode.
	                    o.outWidth /= 2;
	                    o.outHeight /= 2;
	                    scale *= 2;
	                } else {
	                    break;
	                }
	            }
	
	            // Decode with inSampleSize
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
	            o2.inPurgeable = true;
	            o2.inPreferredConfig = Bitmap.Config.RGB_565;
	
	            FileInputStream stream2 = new FileInputStream(f);
	            b = BitmapFactory.decodeStream(stream2, null, o2);
	            stream2.close();
	
	            // A file whose header was readable but whose pixels failed to decode is deleted as
	            // well, so callers must not pass files they need to keep.
	            if (b == null) {
	                f.delete();
	            }
            }else{
            	f.delete();
            	b = null;
            }
        } catch (Exception e) {
        }
        return b;
    }
    
    /**
     * 从图片文件数据中生成Bitmap
     * 
     * @param file
     *            要解码的图片文件file
     * @return BitmapFactory.decodeStream返回的Bitmap
     */
	public static Bitmap decodeBitmap(File file) {
		Bitmap bitmap = null;
		// exists() runs outside any try, so file must be non-null. The decode uses default options
		// and no sampling, so large images load at full size.
		if(file.exists()){
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				try{
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	/**
     * 保存bitmap到指定路径及文件名。如果文件存在，进行覆盖。
     * 
     * @param bm
     *            已解码的bitmap
     * @param path
     *            bitmap保存的路径，如/mnt/sdcard/icon
     * @param filename
     *            bitmap保存的文件名，如aa.png
     * @return 是否正确保存
     */
	public static boolean saveBitmapToSD(Bitmap bm, String path, String filename) {
		boolean result = false;
		// Nothing is written unless external storage is mounted; false is returned otherwise.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = new File(path);
			if (!dir.exists()) {				
				// The mkdirs result is not checked; a directory that can't be created shows up as
				// an exception when the file is created or opened below.
				dir.mkdirs();
			}
			// Path and file name are joined with a slash.
			File bitmap = new File(path + "/" + filename);
			try{
				if (!bitmap.exists()) {
					bitmap.createNewFile();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(bitmap);
					// PNG is lossless, so the quality argument is ignored by the encoder.
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					result = true;
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
				} finally{
					try{
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				result = false;
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
     * 保存一个byte[]到指定路径及文件名。如果文件存在，进行覆盖。
     * 
     * @param data
     *            要保存的图片数据
     * @param dir
     *            byte[]保存的路径，如/mnt/sdcard/icon
     * @param filename
     *            byte[]保存的文件名，如aa.png
     * @return 是否正确保存
     */
    public static boolean saveImageData(byte[] data, String dir, String filename) {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            FileOutputStream fos = null;
            try {
                File dest_dir = new File(dir);
                // Returns false only when the directory is absent both before and after mkdirs; if
                // it exists even though mkdirs returned false, the write goes ahead.
                if (!dest_dir.exists() && !dest_dir.mkdirs()) {
                    if(!dest_dir.exists()){
                        return false;
                        
                    }
                }
                File image_file = new File(dest_dir, filename);
                // Opening a FileOutputStream truncates an existing file, which gives the overwrite
                // behaviour.
                fos = new FileOutputStream(image_file);
                fos.write(data);
                fos.flush();
                fos.close();
                // The finally block still runs after this return and the one in the catch.
                return true;
            } catch (Exception ex) {
                Logger.d(TAG, "save image exception " + ex);
                return false;
            }finally{
                try{
                    if(fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Reached only when storage is not mounted, since every path inside the branch returns.
        return result;
    }
	
	/**
     * 从指定路径获取bitmap，max_width、max_height参考decodeBitmap。
     * 
     * @param path
     *            已保存的bitmap的文件路径，如/mnt/sdcard/icon/a.png
     * @param max_width
     *            传递到decodeBitmap的max_width参数
     * @param max_height
     *            传递到decodeBitmap的max_height参数
     * @param max_file_size
     *            指定的文件大小限制。若超过，删除文件
     * @return 解码文件返回的bitmap
     */
	public static Bitmap getBitmapFromSD(String path,
			int max_width, int max_height, int max_file_size) {
		Bitmap bitmap = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			try{
				File file = new File(path);
				if (file.isFile()) {
					// A file larger than max_file_size bytes is deleted and null returned. A limit
					// of zero or below disables the check, which the three-argument overload uses
					// by passing -1.
					if (max_file_size > 0 && file.length() > max_file_size) {
						file.delete();
					} else {
						//尽力更新文件时间
						try{
							// The timestamp is updated before decoding, so a file that then fails
							// to decode is still marked as recently used.
							file.setLastModified(System.currentTimeMillis());
						}catch(Exception exception){
						}
						// The bounded file decoder returns null for bad bounds or decode errors.
						bitmap = decodeBitmap(file, max_width, max_height);
					}
				}
			}catch(Exception e){
				
			}
		}
		return bitmap;
	}
	
	/**
     * 从指定路径获取bitmap
     * 
     * @param path
     *            已保存的bitmap的文件路径，如/mnt/sdcard/icon/a.png
     * @param max_width
     *            传递到decodeBitmap的max_width参数
     * @param max_height
     *            传递到decodeBitmap的max_height参数
     * @return 解码文件返回的bitmap
     */
	public static Bitmap getBitmapFromSD(String path,
			int max_width, int max_height) {
		return getBitmapFromSD(path, max_width, max_height, -1);
	}
	
	/**
     * 从指定路径获取bitmap，用BitmapFactory.decodeStream方式进行解码
     * 
     * @param path
     *            已保存的bitmap的文件路径，如/mnt/sdcard/icon/a.png
     * @param size
     *            传递到decodeBitmap的max_width参数
     * @return 解码文件返回的bitmap
     */
	public static Bitmap getBitmapFromSD(String path, int size) {
		Bitmap bitmap = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(path);
			if (file.exists()) {
				try{
					//尽力更新文件时间
					try{
						file.setLastModified(System.currentTimeMillis());
					}catch(Exception exception){
					}
					// The size-only decoder deletes the file when it can't read a valid size or
					// decode pixels, so a corrupt file at this path is removed.
					bitmap = decodeBitmap(file, size);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	/**
     * 从指定路径及文件名获取bitmap，用BitmapFactory.decodeStream方式进行解码
     * 
     * @param path
     *            已保存的bitmap的文件路径，如/mnt/sdcard/icon/a.png
     * @return 解码文件返回的bitmap
     */
	public static Bitmap getBitmapFromSD(String path){
		Bitmap bitmap = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(path);
			if (file.exists()) {
				try{
					// Full-size decode with default options, no sampling and no timestamp update.
					bitmap = decodeBitmap(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	/**
     * 从指定路径及文件名获取FileInputStream
     * 
     * @param path
     *            输入源路径
     * @return 生产的FileInputStream
     */
	public static InputStream getInputStream(String path){
		FileInputStream fileIS = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sourceFile = new File(path);
			if (sourceFile.exists()) {
				try{
					// The caller owns the returned stream and must close it; null means storage
					// not mounted, the file missing, or the open failed.
					fileIS = new FileInputStream(sourceFile);
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return fileIS;
	}
	
	/**
     * 从指定路径及文件名获取byte[]
     * 
     * @param path
     *            输入源路径
     * @return 生产的byte[]
     */
	public static byte[] getByteArray(String path){
		byte[] data = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(path);
			if (file.exists()) {
				FileInputStream in = null;
				try{
					in = new FileInputStream(file);
					// Allocates an array of the file's length and fills it with one read() call
					// per byte.
					data = new byte[(int) file.length()];
					for (int i=0; i<data.length; i++) {
						data[i] = (byte) in.read();
					}
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return data;
	}
	
	/**
     * 保存一个Inputstream到指定路径及文件名。如果文件存在，进行覆盖。
     * 
     * @param source
     *            输入流
     * @param path
     *            输出流路径，如/mnt/sdcard/icon
     * @param filename
     *            输出流文件名，如aa.png
     * @return 是否正确保存
     */
	public static boolean saveInputStream(InputStream source, String path, String filename) {
		boolean result = false;
		// A null source returns false without touching storage.
		if(source != null){
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {				
				FileOutputStream fos = null;
				try {
					File dir = new File(path);
					if (!dir.exists() && !dir.mkdirs()) {
						return false;
					}
					File file = new File(dir, filename);
					fos = new FileOutputStream(file);
					//文件写入
					byte[] buff = new byte[1024];
					int len = 0;
					while((len = source.read(buff)) != -1){
						fos.write(buff, 0, len);
					}
					fos.flush();
					// Closed here and again in the finally block; the second close has no effect.
					fos.close();
					result = true;
				} catch (Exception e) {
					Logger.d(TAG, "save inputstream error: " + e);
				}finally{
					try{
						if(fos != null){
							fos.close();
						}
					}catch(Exception ex){
					}
				}
			}
		}
		return result;
	}
	
	/**
     *根据指定的dst_width、dst_height生成缩放Bitmap
     * 
     * @param bm
     *            要缩放的Bitmap
     * @param dst_width
     *            图像可接受的最大宽度
     * @param dst_height
     *            图像可接受的最大高度
     * @return 处理后的Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap bm, int dst_width, int dst_height)
    {
        int src_width, src_height;
        float prop;
        Bitmap newbitmap = bm;
        boolean newcreate = false;

        // bm must be non-null.
        src_width = bm.getWidth();
        src_height = bm.getHeight();
        // A bitmap already inside both bounds is returned as the same instance, not a copy.
        if(src_width <= dst_width && src_height <= dst_height)
        {
            dst_width = src_width;
            dst_height = src_height;
        }
        else
        {
            newcreate = true;
            // Fit the side that must shrink more, so both stay inside the bounds. For example,
            // 800x400 into 200x200 fits the width: prop 0.25, so 200x100.
            if((float)dst_width/src_width < (float)dst_height/src_height)
            {
                prop = (float)dst_width/src_width;
                dst_height = (int)(src_height * prop);
            }
            else
            {
                // Otherwise fit the height. For example, 300x600 into 200x200 gives prop 1/3, so
                // 100x200, and 800x400 into 200x50 gives prop 1/8, so 100x50.
                prop = (float)dst_height/src_height;
                dst_width = (int)(src_width * prop);
            }
        }
        if(newcreate)
            newbitmap = Bitmap.createScaledBitmap(bm, dst_width, dst_height, true);

        return newbitmap;
    }
}
