package com.ss.android.newmedia;

import com.ss.android.common.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SSProxySelector extends ProxySelector {

	List<Proxy> mNoneList = new ArrayList<Proxy>();
	List<Proxy> mList = new ArrayList<Proxy>();
	Proxy mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("dev.proxy.example", 8001));

	public SSProxySelector() {
		mNoneList.add(Proxy.NO_PROXY);
		mList.add(mProxy);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress addr, IOException ioe) {
		// ignore
	}

	/**
	 * URIs that begin with the two http prefixes go through the fixed HTTP proxy. Everything else,
	 * https included, connects directly.
	 */
	@Override
	public List<Proxy> select(URI uri) {
		Logger.v("SSProxySelector", "select uri: " + uri);
		if (uri == null) {
			throw new IllegalArgumentException("uri can not be null");
		}

		String str = uri.toString();
		if (str.startsWith("http://i.notify.example") || str.startsWith("http://api.notify.example")) {
			return mList;
		} else {
			return mNoneList;
		}
	}

}
