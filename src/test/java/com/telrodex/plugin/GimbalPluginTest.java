/*
 * Drives the app under Robolectric by calling the web view's prompt handler directly, as the page
 * would. An init prompt yields the bridge secret. Every later call and poll must carry that
 * secret. Reflection reaches the plugin and the SDK's listener-to-handler maps, and the tests feed
 * places and sightings straight into those handlers. After each feed, the main looper is idled so
 * that posted callbacks queue their JavaScript before the next poll reads it.
 */
package com.telrodex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alveto.Astromobile17.MainActivity;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.PlaceManager;
import com.gimbal.internal.location.services.InternalPlaceEvent;
import com.gimbal.internal.location.services.c;
import com.gimbal.internal.places.InternalPlace;
import com.gimbal.proximity.core.sighting.Sighting;
import com.gimbal.proximity.core.sighting.h;
import com.gimbal.proximity.impl.TransmitterInternal;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app under Robolectric and plays the page's side of Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class GimbalPluginTest {

	private static final String PAGE = "file:///android_asset/www/index.html";

	private MainActivity activity;
	private WebView webView;
	private String secret;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(100);
		secret = prompt("", "gap_init:0");
	}

	@Test
	public void startLoadsThePageAndStartsGimbalOnce() throws Exception {
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Each reply is prefixed with its own length: "S01 GimbalPlugin1 sOK" is 21 characters.
		assertEquals("21 S01 GimbalPlugin1 sOK", call("start"));
		assertTrue(PlaceManager.getInstance().isMonitoring());
		// A second start, as after a reload, leaves one listener each.
		Object placeListener = field(plugin(), GimbalPlugin.class, "placeEventListener");
		assertEquals("21 S01 GimbalPlugin1 sOK", call("start"));
		// The first start's listener has no handler left, so the second start replaced it instead
		// of adding a second one.
		assertNull(handlerOf(PlaceManager.getInstance(), PlaceManager.class, placeListener));
		sight((h) field(field(plugin(), GimbalPlugin.class, "beaconManager"), BeaconManager.class, "beaconProcessor"), "Door");
		// Exactly one message arrives (J plus 31 characters), so the beacon listener was not
		// doubled either.
		assertEquals("32 JreceivedSighting('Door','-60');", poll());
	}

	@Test
	public void visitsReachThePageEscaped() throws Exception {
		call("start");
		GimbalPlugin plugin = plugin();
		c handler = (c) handlerOf(PlaceManager.getInstance(), PlaceManager.class, field(plugin, GimbalPlugin.class, "placeEventListener"));
		InternalPlace place = new InternalPlace();
		place.setName("Lobby 'A'\\\n\r");
		place.setEntryTimeMillis(1000L);
		place.setExitTimeMillis(2000L);
		InternalPlaceEvent event = new InternalPlaceEvent();
		event.setInternalPlace(place);
		handler.a(event);
		handler.c(event);
		// Lets the callbacks posted to the main thread run, so their messages are queued before
		// polling.
		ShadowLooper.idleMainLooper();
		// Both messages come back in one poll, each with its length prefix. The quotes, backslash,
		// newline and carriage return in the name all arrive escaped.
		assertEquals("42 JonVisitStart('Lobby \\'A\\'\\\\\\n\\r','1000');40 JonVisitEnd('Lobby \\'A\\'\\\\\\n\\r','2000');", poll());
	}

	@Test
	public void beaconSightingsReachThePage() throws Exception {
		call("start");
		GimbalPlugin plugin = plugin();
		h handler = (h) handlerOf(field(plugin, GimbalPlugin.class, "beaconManager"), BeaconManager.class, field(plugin, GimbalPlugin.class, "beaconSightingListener"));
		sight(handler, "Door 'B'");
		assertEquals("38 JreceivedSighting('Door \\'B\\'','-60');", poll());
	}

	@Test
	public void unknownActionsAnswerInvalidAction() {
		// Rejection needs no prior start, and an empty action fails the same way.
		assertEquals("33 F07 GimbalPlugin1 sInvalid action", call("stop"));
		assertEquals("33 F07 GimbalPlugin1 sInvalid action", call(""));
	}

	private String call(String action) {
		// The default value carries the secret, service, action and callback id as a JSON array,
		// and the message carries the empty argument list.
		return prompt("[]", "gap:[" + secret + ",\"GimbalPlugin\",\"" + action + "\",\"GimbalPlugin1\"]");
	}

	private GimbalPlugin plugin() throws ReflectiveOperationException {
		// The plugin instance is only reachable through the private appView field declared on
		// CordovaActivity.
		return (GimbalPlugin) ((CordovaWebView) field(activity, CordovaActivity.class, "appView")).getPluginManager().getPlugin("GimbalPlugin");
	}

	private String poll() {
		return prompt("", "gap_poll:" + secret);
	}

	private String prompt(String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(r -> { });
		// Stands in for the page calling prompt(). The bridge answers by setting the result's
		// string.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
		return result.getStringResult();
	}

	// Hands the SDK one sighting of a beacon with the given name, at RSSI -60.
	private static void sight(h handler, String name) {
		Sighting sighting = new Sighting();
		sighting.setRssi(-60);
		sighting.setDate(new Date(3000L));
		TransmitterInternal beacon = new TransmitterInternal();
		beacon.setName(name);
		beacon.setIdentifier("door");
		handler.a(sighting, beacon);
		ShadowLooper.idleMainLooper();
	}

	private static Object handlerOf(Object manager, Class<?> type, Object listener) throws ReflectiveOperationException {
		// Yields null when the listener is not registered.
		return ((Map<?, ?>) field(manager, type, "handlerListenerMap")).get(listener);
	}

	private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
		// getDeclaredField does not search superclasses, so callers pass the class that declares
		// the field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
