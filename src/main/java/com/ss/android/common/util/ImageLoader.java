/*
 * Binds images to ImageViews by key: a synchronous local lookup first, otherwise one new thread
 * per request runs the remote load and posts the result to a Handler for the view update. The
 * view's tag holds the key of its latest request, and a result is applied only while the tag still
 * equals that key, so a rebound view doesn't show a stale image. Subclasses supply the two loaders
 * and can observe results through bindImageHook; stop() blocks new binds and drops pending
 * callbacks.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public abstract class ImageLoader<T> {

	class Node {
		public String key;
		public String url;
		public T param;
		public ImageView image;
		public Bitmap bitmap;
		public int default_res;
		public int loading_res;
	}
	
	protected boolean mStoped;
	protected Handler mHandler;
	
	public ImageLoader() {
		mStoped = false;
		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// loader must be created on the UI thread for handleMessage to touch views.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Node node = (Node) msg.obj;
				if (!mStoped){
					onImageLoaded(node.key, node.url, node.param, node.image, node.bitmap, node.default_res, node.loading_res);
				}
			}
			
		};
	}
	
	class ImageThread extends Thread {
		Node mNode;
		
		public ImageThread(Node node) {
			super();
			this.mNode = node;
		}

		@Override
		public void run() {
			// The remote load runs on this background thread; the filled Node is then passed to
			// the Handler's thread.
			mNode.bitmap = loadImageRemote(mNode.key, mNode.url, mNode.param);
			Message msg = mHandler.obtainMessage();
			msg.obj = mNode;
			mHandler.sendMessage(msg);
		}
	}
	
	protected abstract Bitmap loadImageLocal(String key, String url, T param);
	protected abstract Bitmap loadImageRemote(String key, String url, T param);
	
	protected void onImageLoaded(String key, String url, T param, ImageView image, Bitmap bm, int default_res, int loading_res) {
		Object tag = image.getTag();
		// bindImage rewrites the tag on every call, so a mismatch means the view has since been
		// bound to another key.
		boolean compare_tag = (tag != null && key.equals(tag));
		if (bm == null) {
			if (compare_tag && loading_res > 0) {
				image.setImageResource(default_res);
			}
		} else {
			if (compare_tag) {
				image.setImageBitmap(bm);
			}
		}
		bindImageHook(key, url, param, image, bm);
	}
	
	protected void bindImageHook(String key, String url, T param, ImageView image, Bitmap bm) {
		// override in subclass
	}
	
	public void bindImage(String key, String url, T param, ImageView image, int default_res, int loading_res) {
		if (!mStoped) {
			// The tag is set before any loading so a later result can be matched against it.
			image.setTag(key);
			if (key == null) {
				image.setImageResource(default_res);
				bindImageHook(key, url, param, image, null);
			} else {
				Bitmap bm = loadImageLocal(key, url, param);
				if (bm != null) {
					image.setImageBitmap(bm);
					bindImageHook(key, url, param, image, bm);
				} else {
					if (url != null && url.length() > 0) {
						Node node = new Node();
						node.key = key;
						node.url = url;
						node.param = param;
						node.image = image;
						node.default_res = default_res;
						node.loading_res = loading_res;
						if (loading_res > 0) {
							image.setImageResource(loading_res); 
						} else {
							image.setImageResource(default_res);
						}
						new ImageThread(node).start();
					} else {
						image.setImageResource(default_res);
						bindImageHook(key, url, param, image, null);
					}
				}
			}
		}
	}
	
	public void stop() {
		mStoped = true;
	}
}
