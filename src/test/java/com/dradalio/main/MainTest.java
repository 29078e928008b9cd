/*
 * Starts the host Main activity under Robolectric and checks three things: its window setup, that
 * starting it fills SdkConfig and opens WebActivity on a recharge URL, and that destroying it
 * clears the AppConnect singleton and sets the ad loader's cancel flag. setUp clears the singleton
 * and fixes the shadow device ID first, so each test gets a newly built AppConnect with a known
 * IMEI.
 */
package com.dradalio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Main starts the SDK and the Alipay page, and lets both go when it leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void setUp() {
		// Without this reset, an instance left by an earlier test would skip the constructor, and
		// SdkConfig would not be refilled.
		AppConnect.instance = null;
		// Set before Main starts, because the AppConnect constructor reads getDeviceId only once.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	@Test
	public void startShowsLayoutSetsUpSdkAndOpensAlipayPage() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertFalse(main.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		RelativeLayout root = main.findViewById(com.kdssa.sdk.R.id.compat_control_corner_material);
		assertTrue(root.getBackground() instanceof BitmapDrawable);
		assertEquals("app1", SdkConfig.appListId);
		assertEquals("market1", SdkConfig.marketListId);
		// The URL has no trailing slash, so "/idva/alipay/" is appended to it directly, giving the
		// prefix checked below.
		assertEquals("http://127.0.0.1:8371", SdkConfig.adServerUrl);
		assertEquals("860000000000001", SdkConfig.device.imei);

		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		String prefix = "http://127.0.0.1:8371/idva/alipay/";
		String url = page.getStringExtra("responseURL");
		assertTrue(url.startsWith(prefix));
		// Stripping the prefix leaves the Base64 payload, which decodes to {"data":{...}}. Money
		// "0.01" is the amount Main asks for.
		JSONObject data = new JSONObject(new String(Base64.decode(url.substring(prefix.length()))))
				.getJSONObject("data");
		assertEquals("0.01", data.getString("money"));
		assertEquals("860000000000001", data.getString("imei"));
	}

	@Test
	public void leaveReleasesSdkThenStopsAdLoader() throws Exception {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		main.destroy();

		// Destroying Main must leave no singleton, so a later start builds a fresh one.
		assertNull(AppConnect.instance);
		// cancelled is private, so it is read by reflection. The test expects 1 after destroy.
		Field cancelled = AdLoader.class.getDeclaredField("cancelled");
		cancelled.setAccessible(true);
		assertEquals(1, cancelled.getInt(AdLoader.getInstance()));
	}
}
