/*
 * Runnable started by AdLoader.sendRequest on its own thread that GETs a URL and stores the body
 * in the owner's responseContent. networkType 2 and 8 route through fixed HTTP proxies. Failures
 * are printed and leave responseContent unchanged.
 */
package com.dradalio.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class HttpFetchTask implements Runnable {
	private final String url;
	private AdLoader owner;

	HttpFetchTask(AdLoader owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void run() {
		HttpURLConnection connection = null;
		try {
			URL requestUrl = new URL(url);
			if (SdkConfig.device.networkType == 2) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.172", 80));
				connection = (HttpURLConnection) requestUrl.openConnection(proxy);
			} else if (SdkConfig.device.networkType == 8) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				connection = (HttpURLConnection) requestUrl.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) requestUrl.openConnection();
			}
			connection.setConnectTimeout(5000);
			connection.connect();
			InputStream is = connection.getInputStream();
			// Decodes with the owner's charset field, which starts as "utf-8".
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					owner.charset));
			String line = br.readLine();
			StringBuffer sb = new StringBuffer();
			// Line breaks are dropped, so a body of "a\nb" is stored as "ab".
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			// Assigned without synchronization from this thread, and read by sendRequest on the
			// caller's thread.
			owner.responseContent = sb.toString();
			br.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
