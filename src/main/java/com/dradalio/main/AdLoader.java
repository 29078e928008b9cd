/*
 * Downloads ad images into a CacheDatabase entry keyed by the URL's last path segment, resumes
 * partial entries with an HTTP Range request, and decodes the cached bytes into a Bitmap.
 * getimageAd sets url, fileName and cancelled, so it must run before getAd and downloadToCache on
 * the shared instance, which read those fields. Each chunk read rewrites the whole entry, flagged
 * 1 when complete and 0 while partial, so an interrupted download leaves a prefix to resume.
 * Destroy stops the read loops through cancelled, and sendRequest hands fetching to HttpFetchTask,
 * which fills responseContent on its own thread.
 */
package com.dradalio.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class AdLoader implements IMyAD {
	/**
	 * Created lazily by getInstance, so every caller shares the fields below, including fileName
	 * and url.
	 */
	private static AdLoader instance = null;
	/**
	 * Written by HttpFetchTask's background thread, and only when a fetch succeeds, so it keeps
	 * the last successful body.
	 */
	String responseContent = null;
	String charset = "utf-8";
	private String url;// Request a Address
	private int bytesRead = 0;// accumulation
	private String fileName;// Save the filename
	private int contentLength;// Ad document size
	/**
	 * 0 lets the download loops run, and any other value stops them before the next chunk is read.
	 */
	private int cancelled = 0;// Cancel download
	private CacheDatabase database = null;
	private CacheDatabase imageDatabase = null;
	private URL requestUrl = null;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;

	static synchronized AdLoader getInstance() {
		if (instance == null) {
			instance = new AdLoader();
		}
		return instance;
	}

	@Override
	public final Bitmap getAd(String surl, Context context) {
		// Reset so a failed connect leaves 0 and takes the null-return branch below.
		contentLength = 0;
		try {
			requestUrl = new URL(surl);
			// networkType 2 and 8 route through fixed HTTP proxies, and any other value connects
			// directly.
			if (SdkConfig.device.networkType == 2) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.172", 80));
				connection = (HttpURLConnection) requestUrl
						.openConnection(proxy);
			} else if (SdkConfig.device.networkType == 8) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				connection = (HttpURLConnection) requestUrl
						.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) requestUrl.openConnection();
			}
			connection.setConnectTimeout(5000);
			connection.connect();
			// -1 when the server sends no length, which is handled like an empty reply.
			contentLength = connection.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (contentLength == -1 | contentLength == 0) {
			AdStatus.state = 0;
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		} else {
			if (AdUtils.getStoragePath() == "null") {
				database = new CacheDatabase(context);
				// A cached entry whose length differs from the server's length, including none at
				// all, is fetched or resumed.
				if (database.getLength(fileName) != contentLength) {
					// Download into the cache database
					downloadToCache();
				}
				// Reopen the cache and check whether the download completed
				database = new CacheDatabase(context);
				// Only an entry exactly as long as the server's reply is decoded, and anything
				// shorter falls through to return null.
				if (database.getLength(fileName) == contentLength) {
					// Release the network connection
					connection.disconnect();
					// Read from the cache file
					byte[] bytesByID = database.getData(fileName);
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytesByID, 0,
							bytesByID.length);
					database.close();
					return bitmap;
				}
			} else {
				File dbFile = new File(AdUtils.getStoragePath() + "/JuZiAD" + "/JuZiAD.db");
				database = new CacheDatabase(context, dbFile);
				if (database.getLength(fileName) != contentLength) {
					downloadToCache();
				}
				database = new CacheDatabase(context, dbFile);
				if (database.getLength(fileName) == contentLength) {
					connection.disconnect();
					byte[] bytesByID = database.getData(fileName);
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytesByID, 0,
							bytesByID.length);
					database.close();
					return bitmap;

				}
			}
			database.close();
		}
		return null;
	}

	/**
	 * Chooses a full download on the open connection or a ranged resume on a new one, from the
	 * cached length.
	 */
	private void downloadToCache() {
		HttpURLConnection rangeConnection = null;
		int cachedLength = database.getLength(this.fileName);
		// check the exist of cache files and integrity
		if (cachedLength == 0 || cachedLength >= contentLength) {
			try {
				inputStream = connection.getInputStream();
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				int count = 0;
				// Each read is capped at the bytes still missing, so with 10000 expected and 8192
				// received, at most 1808 are read.
				while (cancelled == 0
						&& count < contentLength
						&& (bytesRead = inputStream.read(buffer, 0,
								Math.min(buffer.length, contentLength - count))) != -1) {
					received.write(buffer, 0, bytesRead);
					count += bytesRead;
					// Copy the bytes received so far
					byte[] bytes = received.toByteArray();

					// write data to file
					if (bytes.length == contentLength) {
						// Determine whether there is, no such operation if not
						if (database.getData(this.fileName) == null) {
							database.save(fileName, bytes.length,
									bytes, 1);
						} else {// 在时覆盖存储
							database.delete(this.fileName);
							database.save(fileName, bytes.length,
									bytes, 1);
						}
					} else {
						if (database.getData(this.fileName) == null) {
							database.save(fileName, bytes.length,
									bytes, 0);
						} else {
							database.delete(this.fileName);
							database.save(fileName, bytes.length,
									bytes, 0);
						}
					}
				}
				inputStream.close();
			} catch (Exception e) {
				// the cache keeps what was saved so far
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} else {
			try {
				// Uses the url field, which getimageAd sets, not the URL passed to getAd.
				URL rangeUrl = new URL(url);
				if (SdkConfig.device.networkType == 2) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.172", 80));
					rangeConnection = (HttpURLConnection) rangeUrl
							.openConnection(proxy);
				} else if (SdkConfig.device.networkType == 8) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.200", 80));
					rangeConnection = (HttpURLConnection) rangeUrl
							.openConnection(proxy);
				} else {
					rangeConnection = (HttpURLConnection) rangeUrl.openConnection();
				}
				rangeConnection.setConnectTimeout(5000);
				// For example, 3000 cached bytes of 10000 give "bytes=3000-10000". A 206 reply is
				// appended after the cached prefix; any other reply is the whole file from byte 0.
				rangeConnection.setRequestProperty("RANGE", "bytes=" + cachedLength + "-"
						+ contentLength);
				inputStream = rangeConnection.getInputStream();
				byte[] buffer = new byte[4096];
				byte[] cached = database.getData(fileName);
				ByteArrayOutputStream merged = new ByteArrayOutputStream();
				// A 206 reply continues after the cached prefix, and any other reply starts the
				// merge from byte 0 and drops the cache.
				int length = rangeConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
						? Math.min(cached.length, contentLength) : 0;
				merged.write(cached, 0, length);
				while (cancelled == 0
						&& length < contentLength
						&& (bytesRead = inputStream.read(buffer, 0,
								Math.min(buffer.length, contentLength - length))) != -1) {
					merged.write(buffer, 0, bytesRead);
					length += bytesRead;

					// Save the merged bytes, marked complete once the whole file is there
					byte[] bytes = merged.toByteArray();
					if (bytes.length == contentLength) {
						database.delete(fileName);
						database.save(fileName, bytes.length, bytes, 1);
					} else {
						database.delete(fileName);
						database.save(fileName, bytes.length, bytes, 0);
					}
				}
				inputStream.close();
			} catch (Exception e) {
				// the cache keeps what was saved so far
			} finally {
				// The connection opened by getAd is not read in this branch and is released here.
				if (connection != null) {
					connection.disconnect();
				}
				if (rangeConnection != null) {
					rangeConnection.disconnect();
				}
			}
		}
		// Closed on every path, which is why getAd reopens the database afterwards.
		database.close();
	}

	@Override
	public final void Destroy() {
		// Read between chunks, so the current read finishes and the entry saved so far stays
		// flagged 0.
		cancelled = 1;
	}

	/** 优先从缓存读取图片，否则下载 */
	@Override
	public final Bitmap getimageAd(String surl, Context context) {
		// Cleared so an earlier Destroy does not stop this download.
		cancelled = 0;
		url = surl;
		if (surl != null) {
			// For example, a URL ending in "ads/banner.png" gives "banner.png", and one with no
			// slash is used whole. A null URL leaves the previous fileName.
			fileName = surl.substring(surl.lastIndexOf("/") + 1);
		}
		if (AdUtils.getStoragePath() != "null") {
			File dbFile = new File(AdUtils.getStoragePath() + "/JuZiAD" + "/JuZiAD.db");
			imageDatabase = new CacheDatabase(context, dbFile);
			int state = imageDatabase.getState(fileName);
			// State 1 is the flag downloadToCache saves once the entry reaches the full length.
			if (state == 1) {
				byte[] cached = imageDatabase.getData(fileName);
				imageDatabase.close();
				Bitmap bitmap = BitmapFactory.decodeByteArray(cached, 0,
						cached.length);
				return bitmap;
			} else {
				imageDatabase.close();
				// download picture file from ad server and save to cache file
				return AdProvider.getInstance().getAd(
						url, context);
			}
		} else {
			return AdProvider.getInstance().getAd(url, context);
		}
	}

	/** Starts the request on a background thread and returns the last stored response */
	@Override
	public final String sendRequest(String surl) {
		url = surl;
		// The request runs on its own thread, so the value returned below is from an earlier
		// fetch, or null before any fetch finishes.
		Thread connect = new Thread(new HttpFetchTask(this, surl));
		connect.start();
		return responseContent;
	}

	@Override
	public final void setAdListener(Context context, String formOf,
			String appName, String responseURL) {
		// Without a target URL nothing is launched.
		if (responseURL != null) {
			Intent intent = new Intent();
			intent.setPackage(null);
			intent.setClass(context, WebActivity.class);
			Bundle bundle = new Bundle();
			// Needed when context is not an Activity, since starting an activity from any other
			// context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bundle.putString("responseURL", responseURL);
			intent.putExtras(bundle);
			try {
				context.startActivity(intent);
				// The banner is shown only for an Activity context, and a failed launch is printed
				// and ignored.
				if (AppConnect.instance != null
						&& (context instanceof Activity)) {
					AppConnect.instance.setBannerShow(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
