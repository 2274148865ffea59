/*
 * Passes Gimbal place and beacon events to a Cordova web view. A "start" action registers
 * listeners with the SDK's place and beacon managers and starts both. Each visit start, visit end
 * or beacon sighting then becomes a call to a global JavaScript function, with escaped
 * single-quoted arguments. The listener and manager fields persist between calls, so a repeated
 * start can swap or reuse them.
 */
package com.telrodex.plugin;

import android.util.Log;

import com.gimbal.android.BeaconEventListener;
import com.gimbal.android.BeaconManager;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Gimbal;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GimbalPlugin extends CordovaPlugin {

	private BeaconManager beaconManager;
	private BeaconEventListener beaconSightingListener;
	private PlaceEventListener placeEventListener;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		// Runs on every execute call, whatever the action, before the action is checked.
		Gimbal.setApiKey(this.cordova.getActivity().getApplication(), "YOUR_GIMBAL_API_KEY");
		Log.i("INIT","fdsfdsfdsd");

		if (action.equals("start")) {
			Log.i("INIT@@@","here it goes");

			// Each "start" call removes the place listener of an earlier one before it registers a
			// new one, and builds the beacon manager and its listener only once (the SDK's
			// BeaconManager.removeListener throws when its listener is the only one), so each
			// event is delivered once.
			if (placeEventListener != null) {
				PlaceManager.getInstance().removeListener(placeEventListener);
			}
			placeEventListener = new PlaceEventListener() {
				@Override
				public void onVisitStart(Visit visit) {
					Log.i("Place Enter", visit.getPlace().getName());
					// Name and arrival time both reach JavaScript as quoted strings, e.g.
					// onVisitStart('Lobby','1500').
					String js = String.format("onVisitStart('%s','%s');", escapeJs(visit.getPlace().getName()), String.valueOf(visit.getArrivalTimeInMillis()));
					GimbalPlugin.this.webView.sendJavascript(js);
				}

				@Override
				public void onVisitEnd(Visit visit) {
					Log.i("Place Exit", visit.getPlace().getName());
					String js = String.format("onVisitEnd('%s','%s');", escapeJs(visit.getPlace().getName()), String.valueOf(visit.getDepartureTimeInMillis()));
					GimbalPlugin.this.webView.sendJavascript(js);
				}
			};

			PlaceManager.getInstance().addListener(placeEventListener);
			// Monitoring is started again on each start call, even when it is already running.
			PlaceManager.getInstance().startMonitoring();

			if (beaconManager == null) {
				beaconSightingListener = new BeaconEventListener() {
					@Override
					public void onBeaconSighting(BeaconSighting sighting) {
						Log.i("INFO", sighting.toString());

						// Beacon name and signal strength go to JavaScript as strings, e.g.
						// receivedSighting('Door','-70').
						String js = String.format("receivedSighting('%s','%s');", escapeJs(sighting.getBeacon().getName().toString()), String.valueOf(sighting.getRSSI()));
						GimbalPlugin.this.webView.sendJavascript(js);
					}
				};

				beaconManager = new BeaconManager();

				beaconManager.addListener(beaconSightingListener);
			}

			// Runs on every start, including when the existing manager and listener are reused.
			beaconManager.startListening();

			callbackContext.success();
			return true;
		} else {
			// Returning false lets Cordova report the action as unknown to the JavaScript caller.
			return false;
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String value) {
		if (value == null) {
			// String.format then writes the text null inside the quotes.
			return null;
		}
		// Backslashes are doubled first, so the ones added for quotes and line breaks aren't
		// doubled again; e.g. O'Hare becomes O\'Hare.
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}
}
