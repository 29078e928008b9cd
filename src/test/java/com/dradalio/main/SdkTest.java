/*
 * Drives the SDK the way a host app does, through AppConnect and the loader from AdProvider,
 * against a local HTTP server on 127.0.0.1. That server serves files from a temporary folder,
 * answers the /adva and /idva routes, and logs each request's path together with any Range header.
 * setUp points both server URLs at it, so every SDK request lands there. Results are read from the
 * cache databases, server.requests and server.sent, AdStatus.state, and Robolectric shadows for
 * started activities, dialogs and toasts. Some tests start their own HttpServer to control a
 * single reply.
 */
package com.dradalio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** The SDK through AppConnect and AdProvider, as a host app calls them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/**
	 * The server keys balances and logged bodies by this IMEI, so server.sent(IMEI) and setBalance
	 * only match if the SDK sends this exact value.
	 */
	private static final String IMEI = "860000000000001";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	private String base;
	private Application app;
	private Activity activity;
	private AppConnect sdk;
	private byte[] png;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which base then reads back through port().
		server = new StandInServer(0, folder.getRoot());
		base = "http://127.0.0.1:" + server.port();
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		AppConnect.instance = null;
		sdk = AppConnect.getInstance(app);
		// The URLs are overwritten after getInstance, because the constructor sets them from
		// manifest meta-data; setting them earlier would be undone.
		SdkConfig.adServerUrl = base;
		SdkConfig.dataServerUrl = base;
		// A real Activity is used where the SDK shows dialogs or starts pages, so that
		// shadowOf(activity) sees the started intents.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// noise, so that the PNG spans several 4096-byte chunks
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// The fixed seed makes the image the same on every run. Random pixels barely compress, so
		// the 64×48 RGB image (9216 bytes of pixels) gives a PNG larger than both the 5000-byte
		// partial copy and one 4096-byte chunk.
		Random random = new Random(1);
		for (int i = 0; i < 64 * 48; i++) {
			image.setRGB(i % 64, i / 64, random.nextInt());
		}
		ImageIO.write(image, "png", new File(folder.getRoot(), "a1.png"));
		// The exact file bytes, compared later against what the cache holds.
		png = Files.readAllBytes(new File(folder.getRoot(), "a1.png").toPath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private CacheDatabase externalCache() {
		// The file the tests expect the loader to use when storage is mounted:
		// <storage>/JuZiAD/JuZiAD.db.
		return new CacheDatabase(app, new File(AdUtils.getStoragePath() + "/JuZiAD/JuZiAD.db"));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls for at most 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The final check turns a timeout into a test failure.
		assertTrue(done.getAsBoolean());
	}

	// Ad image download and cache
	@Test
	public void imageIsDownloadedCachedAndThenServedFromCache() {
		// AdUtils.getStoragePath returns a real path only in this mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap bitmap = AdProvider.getInstance().getimageAd(base + "/a1.png", app);
		assertEquals(64, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
		// State 1 marks a complete copy, and the stored length equals the whole PNG.
		assertEquals(1, externalCache().getState("a1.png"));
		assertEquals(png.length, externalCache().getLength("a1.png"));

		assertEquals(48, AdProvider.getInstance().getimageAd(base + "/a1.png", app).getHeight());
		// The second call is answered from the cache, so the server logs only the first download.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void withoutExternalStorageTheAppsOwnDatabaseIsUsed() {
		// In the removed state, getStoragePath returns the literal "null". The test then expects
		// the file in the app's own database.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNotNull(AdProvider.getInstance().getimageAd(base + "/a1.png", app));
		CacheDatabase own = new CacheDatabase(app);
		assertTrue(Arrays.equals(png, own.getData("a1.png")));
		assertEquals(1, own.getState("a1.png"));
	}

	@Test
	public void partialCopyIsResumedWithOneRangeRequest() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Seeds an incomplete row (state 0) holding the first 5000 bytes, so the loader should
		// resume rather than start over.
		externalCache().save("a1.png", 5000, Arrays.copyOf(png, 5000), 0);

		assertEquals(64, AdProvider.getInstance().getimageAd(base + "/a1.png", app).getWidth());
		// The second of exactly two logged requests must ask for bytes from 5000 up to png.length.
		// The server clamps that end to png.length − 1 and answers 206 with only the tail.
		assertEquals("/a1.png bytes=5000-" + png.length, server.requests.get(1));
		assertEquals(2, server.requests.size());
		// The cache must then hold the whole file, with the 5000-byte prefix and the tail joined
		// without a gap or overlap.
		assertTrue(Arrays.equals(png, externalCache().getData("a1.png")));

		// a server that ignores the range answers 200 with the whole file
		externalCache().delete("a1.png");
		// The row is deleted first, because save inserts and name is the primary key.
		externalCache().save("a1.png", 5000, Arrays.copyOf(png, 5000), 0);
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This server ignores Range and always answers 200 with the full file. The cache must end
		// with exactly png, not the prefix followed by a second full copy.
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		whole.start();
		try {
			assertNotNull(AdProvider.getInstance().getimageAd(
					"http://127.0.0.1:" + whole.getAddress().getPort() + "/a1.png", app));
		} finally {
			whole.stop(0);
		}
		assertTrue(Arrays.equals(png, externalCache().getData("a1.png")));
	}

	@Test
	public void emptyOrUnreachableImageGivesNullAndStateZero() throws Exception {
		// A zero-byte file is sent as a 200 with no body.
		new File(folder.getRoot(), "empty.png").createNewFile();
		// Presetting 5 proves that the call writes 0, rather than leaving an old value in place.
		AdStatus.state = 5;
		assertNull(AdProvider.getInstance().getimageAd(base + "/empty.png", app));
		assertEquals(0, AdStatus.state);
		// With the server stopped, the connection fails, and the result must again be null with
		// state 0.
		server.stop();
		AdStatus.state = 5;
		assertNull(AdProvider.getInstance().getimageAd(base + "/a1.png", app));
		assertEquals(0, AdStatus.state);
	}

	// A download stops before its next chunk once released
	@Test
	public void releaseStopsTheRunningDownload() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sends the first 4096 bytes and flushes, then calls release from the server
		// thread while the client is still reading, then sends the rest.
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			OutputStream out = exchange.getResponseBody();
			out.write(png, 0, 4096);
			out.flush();
			AdProvider.release();
			out.write(png, 4096, png.length - 4096);
			out.close();
		});
		slow.start();
		try {
			assertNull(AdProvider.getInstance().getimageAd(
					"http://127.0.0.1:" + slow.getAddress().getPort() + "/a1.png", app));
		} finally {
			slow.stop(0);
		}
		CacheDatabase own = new CacheDatabase(app);
		// The bound allows two 4096-byte chunks to be stored. State 0 shows the copy was never
		// marked complete.
		assertTrue(own.getLength("a1.png") <= 8192);
		assertEquals(0, own.getState("a1.png"));
	}

	// Background request
	@Test
	public void sendRequestReturnsTheEarlierResponse() throws Exception {
		Files.write(new File(folder.getRoot(), "first.txt").toPath(), "first\n".getBytes());
		// responseContent is the loader field that the background request fills; clearing it makes
		// the first call's return value predictable.
		AdLoader.getInstance().responseContent = null;
		// sendRequest returns the value stored earlier, null here, while the fetch runs in the
		// background.
		assertNull(AdProvider.getInstance().sendRequest(base + "/first.txt"));
		waitFor(() -> AdLoader.getInstance().responseContent != null);
		// Although this URL is missing, the call returns the earlier reply, with its trailing
		// newline gone.
		assertEquals("first", AdProvider.getInstance().sendRequest(base + "/missing.txt"));
	}

	// Ad click-through
	@Test
	public void adClickOpensPageAndRecordsBanner() throws Exception {
		// the collector finalizing an instance let go earlier must not let the current one go
		AppConnect.instance = null;
		AppConnect.getInstance(app);
		SdkConfig.dataServerUrl = base;
		// sdk is the instance made in setUp and is no longer the singleton, so finalizing it must
		// leave the new one in place.
		sdk.finalize();
		// A non-null URL starts WebActivity with it in the "responseURL" extra. The test builds
		// that activity from the same intent.
		AdProvider.getInstance().setAdListener(activity, "banner", "app", base + "/ad.html");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// The WebView is the only child of android.R.id.content, because setContentView placed it
		// there.
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/ad.html", shadowOf(view).getLastLoadedUrl());
		// The banner record is sent on a background thread, so the test polls until the server has
		// logged it under IMEI.
		waitFor(() -> !server.sent(IMEI).isEmpty());
		assertTrue(server.sent(IMEI).get(0).contains("\"action_id\":\"bannershow\""));

		// A null URL must not start any activity.
		AdProvider.getInstance().setAdListener(activity, "banner", "app", null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// User info
	@Test
	public void userInfoComesFromTheServerOrReportsNoLink() throws Exception {
		// The server echoes the imei it decoded, which shows the SDK sent the configured device
		// ID.
		assertEquals(IMEI, new JSONObject(sdk.fetchUserInfo()).getString("imei"));

		// An IMEI with no balance set reads as 0.
		assertEquals(0, new JSONObject(sdk.fetchUserInfoWithDialog(activity)).getInt("balance"));
		// shown and closed on the calling thread, which created the dialog
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// Running the main looper's queue is what shows the spinner; after that it must already be
		// dismissed.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog spinner = ShadowDialog.getShownDialogs().get(0);
		assertTrue(spinner instanceof ProgressDialog);
		assertFalse(spinner.isShowing());

		// With no active network, the call must return "Error:linkexceptional".
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("Error:linkexceptional", sdk.fetchUserInfo());
	}

	// Purchase
	@Test
	public void purchaseWithoutBalanceOffersRecharge() {
		// A balance of 0 is below 5, so the server answers "Lackofbalance".
		assertEquals("Lackofbalance", sdk.rechargeWithDialog(activity, 5, "u"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		// After the looper runs, a toast and an AlertDialog are shown, while the earlier spinner
		// is closed.
		AlertDialog balance = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(balance.isShowing());
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void purchaseTakesMoneyAndALaterFailureIsNoSuccess() throws Exception {
		// An amount of 0 returns null, and no request is logged.
		assertNull(sdk.recharge(0, "u"));
		assertTrue(server.requests.isEmpty());

		// Worked case: a balance of 10 minus a payment of 4 leaves the 6 read back below.
		server.setBalance(IMEI, 10);
		assertEquals("Success", sdk.rechargeWithDialog(activity, 4, "u"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(6, new JSONObject(sdk.fetchUserInfo()).getInt("balance"));

		server.stop();
		// With the server gone, the result is "linkexceptional", without the "Error:" prefix that
		// fetchUserInfo adds, and a different toast follows.
		assertEquals("linkexceptional", sdk.rechargeWithDialog(activity, 4, "u"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
	}

	// Goods, SMS and actions reach the server
	@Test
	public void goodsSmsAndActionsReachTheServer() throws Exception {
		// usrdate is a global static, so the finally block resets it for the other tests.
		AppConnect.usrdate = "host";
		try {
			// The server answers these routes by echoing the decoded body, so the reply shows the
			// sent goods under data.goods.
			String goods = sdk.saveGoods(new JSONArray("[{\"id\":7,\"count\":2}]"));
			assertEquals(7, new JSONObject(goods).getJSONObject("data").getJSONArray("goods")
					.getJSONObject(0).getInt("id"));
			assertEquals("host", new JSONObject(sdk.sendSms()).getJSONObject("data").getString("usrdata"));
			sdk.recordAction("open");
		} finally {
			AppConnect.usrdate = null;
		}
		// Three bodies are logged under IMEI, in call order: goods, SMS, action.
		assertEquals(3, server.sent(IMEI).size());
		assertTrue(server.sent(IMEI).get(2).contains("\"action_id\":\"open\""));
		// The regex keeps only each route prefix and drops the Base64 payload, so the list shows
		// the three routes in call order.
		assertEquals("[/idva/svgoodsdk/, /idva/sms/, /idva/usraction/]",
				server.requests.toString().replaceAll("/idva/(\\w+/)[^,\\]]*", "/idva/$1"));
	}

	// The Alipay page
	@Test
	public void alipayPageNamesTheAmountUnpaid() throws Exception {
		// showAlipay starts its page from the application context, so shadowOf(app), not the
		// Activity, records the intent.
		sdk.showAlipay("2.50");
		String url = shadowOf(app).getNextStartedActivity().getStringExtra("responseURL");
		String payload = url.substring((base + "/idva/alipay/").length());
		assertEquals("2.50", new JSONObject(new String(Base64.decode(payload)))
				.getJSONObject("data").getString("money"));
		// Fetching the same URL returns the server's page, which names the amount and shows it as
		// unpaid, since no balance has changed.
		String page = AdServiceClient.httpGet(url);
		assertTrue(page.contains("2.50"));
		assertTrue(page.contains("unpaid"));
	}
}
