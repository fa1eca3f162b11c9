/*
 * Bridges Unity script calls to the platform SDK and sends results back to a Unity game object.
 * Callers run start() once to attach a headless fragment, then set the static argVal fields,
 * invoke a method on instance, and read intRetVal or stringRetVal for results that come back at
 * once. Results that arrive later, from GetOwnedToys, Claim and GetStatus, come in through the
 * EventHandler callbacks, which forward JSON or plain strings with UnitySendMessage. The QR path
 * launches ScanActivity for a result, and onActivityResult reports the scanned code as BT_SawQR
 * before claiming it.
 */
package com.welvolix.unityplugin;

import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.welvolix.platform.Claim;
import com.welvolix.platform.Core;
import com.welvolix.platform.GetOwnedToys;
import com.welvolix.platform.GetStatus;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements GetOwnedToys.EventHandler, Claim.EventHandler, GetStatus.EventHandler {
	private static final String TAG = "WelvoLix_" + MainFragment.class.getSimpleName();
	
	// name of the Unity game object that receives the messages
	private static String unityObjectName = "WelvoLix";

	// --------------------------------
	// ----------- return values to Unity code
	// ------------------------------

	public static int intRetVal = -1;
	/**
	 * stringRetVal is written only by getCachedToy, and intRetVal, which starts at -1, only by
	 * getCachedToyCount.
	 */
	public static String stringRetVal = "";

	// -------------------------------------
	// ----------- parameter values from Unity code
	// ---------------------------------
	
	public static String argVal0 = "";
	/**
	 * argVal0 carries the main argument of each call: the orientation hint for scanQRandClaim, the
	 * first parameter of getOwnedToys, the toy code for claimToy and the index for getCachedToy;
	 * only initCore reads all four.
	 */
	public static String argVal1 = "";
	public static String argVal2 = "";
	public static String argVal3 = "";
	

	/**
	 * Holds the fragment that start() attached, so callers have an object to invoke the non-static
	 * methods on.
	 */
	public static MainFragment instance;

	// -------------------------------------
	// ------------ Actual Unity code -------------------------
	// ------------------------------------

	public static void start() {
		Log.i(TAG, "MainFragment Start!");
		// The fragment has no view; it is attached to Unity's current activity so that
		// startActivityForResult and onActivityResult work through it. commit() only schedules the
		// transaction, so attachment completes after start() returns.
		instance = new MainFragment();
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
				.add(instance, "MainFragment").commit();

	}
	
	/**
	 * Request code 11 is what onActivityResult checks to recognise this scan. The outcome reaches
	 * Unity later as BT_SawQR, not through the return fields.
	 */
	public void scanQRandClaim() {
		Log.i(TAG, "scanQRandClaim()");
		reportArgVals();

		Intent intent = new Intent(UnityPlayer.currentActivity,ScanActivity.class);
		intent.putExtra("op", "scanQRandClaim");
		intent.putExtra("orient", argVal0);
		startActivityForResult(intent, 11);		
	}
	
	
	 void reportArgVals() {

		Log.i(TAG, "argVal0 = " + argVal0);
		Log.i(TAG, "argVal1 = " + argVal1);
		Log.i(TAG, "argVal2 = " + argVal2);
		Log.i(TAG, "argVal3 = " + argVal3);
	}
	 
	 void reportRetVals() {
		Log.i(TAG, "intRetVal = " + Integer.toString(intRetVal));
		Log.i(TAG, "stringRetVal = " + stringRetVal);
	}
	
	/**
	 * Core.init gets all four arguments plus the Unity activity before the status request; the
	 * status callbacks below are empty, so Unity receives no message from this call.
	 */
	public void initCore() {
        Log.i(TAG, "initCore()");
        reportArgVals();

        Core.init(argVal0, argVal1, argVal2, argVal3 ,UnityPlayer.currentActivity);

        // check status to ensure the network is working,
        // and also if there is any SDK related info to
        // deal with:
        GetStatus.getStatus(this);
	}


	/**
	 * Results arrive later through the GetOwnedToys_Event_* callbacks as
	 * BT_GetOwnedToys_Succeeded, BT_GetOwnedToys_Failed or BT_Error.
	 */
	public void getOwnedToys() {
		Log.i(TAG, "getOwnedToys()");
		reportArgVals();
		GetOwnedToys.getOwnedToys(argVal0, this);
	}


	/**
	 * argVal0 is passed as the toy code; the outcome comes back through the Claim_Event_*
	 * callbacks.
	 */
	public void claimToy() {
		Log.i(TAG, "claimToy()");
		reportArgVals();
		Claim.claimToy(argVal0,this);
	}

	
	public void getCachedToyCount() {
		Log.i(TAG, "getCachedToyCount()");

		// Reads no arguments; the count is returned synchronously in intRetVal.
		intRetVal = GetOwnedToys.getCachedToyCount();
		
		reportRetVals();
	}


	public void getCachedToy() {
		Log.i(TAG, "getCachedToy()");
		reportArgVals();
		
		// argVal0 must hold a decimal index, e.g. "2" gives index 2; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		int index = Integer.parseInt(argVal0);
		GetOwnedToys.Toy theToy = GetOwnedToys.getCachedToy(index);
		// The toy goes back as a JSON string in stringRetVal, which the caller reads after the
		// call returns.
		stringRetVal = theToy.asJSONString();
		reportRetVals();
		
	}

	// ------------------------------------
	// -----------------------------------
	// ---------------------------------
	// A B O V E :   U N I T Y  calls / interface
	// B E L O W : Android only, start scan activity, set intent, return back

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "Request code = " + Integer.toString(requestCode));
		Log.i(TAG, "Result code = " + Integer.toString(resultCode));

		// A null Intent is what ScanActivity produces on cancel, since onCancelClick sets only a
		// result code; Unity then receives an empty BT_SawQR.
		if (data == null) {
			Log.i(TAG, "Intent data is null");
			Log.i(TAG, "Sending empty value to BT_SawQR");
			UnityPlayer.UnitySendMessage(unityObjectName, "BT_SawQR", "");
			return;
		}

		String op = data.getStringExtra("op");
		// Without op the result cannot be routed, so Unity gets no message at all.
		if (op == null) {
			Log.e(TAG, "Where's my op?");
			return;
		}

		if (op.equals("scanQRandClaim")) {
			
			// did we close the camera with a QR??
			if (requestCode == 11) {
				// RESULT_CODE_OK equals Activity.RESULT_OK (-1) and is set by
				// ScanActivity.handleResult together with the code extra.
				if (resultCode == ScanActivity.RESULT_CODE_OK) {
					String code = data.getStringExtra(ScanActivity.RESULT_KEY_CODE);
					Log.i(TAG, "Calling Unity sawQR");
					UnityPlayer.UnitySendMessage(unityObjectName, "BT_SawQR", code);

					// After reporting the raw code to Unity, the fragment claims it itself; the
					// claim outcome then arrives through the Claim_Event_* callbacks.
					Claim.claimToy(code, this);
				} else {
					// no QR code was sent...
					Log.i(TAG, "Calling Unity sawQR - none");
					UnityPlayer.UnitySendMessage(unityObjectName, "BT_SawQR", "");
				}

			} else {
				Log.i(TAG, "Request code=" + Integer.toString(requestCode));
			}

		}



	}

    @Override
	public void GetOwnedToys_Event_Error(String errInfo) {
		Log.e(TAG, "Calling Unity BT_Error");
		UnityPlayer.UnitySendMessage(unityObjectName, "BT_Error", errInfo);		
	}

	@Override
	public void GetOwnedToys_Event_Succeeded(String ownerID, JSONArray list) {
		// Sends the whole owned-toy list to Unity as JSON array text.
		UnityPlayer.UnitySendMessage(unityObjectName, "BT_GetOwnedToys_Succeeded", list.toString());
		
	}

	@Override
	public void GetOwnedToys_Event_Failed(String ownerID, int httpResultCode, String info) {
		// Packs the failure into one JSON object so Unity gets a single string, e.g. owner "abc",
		// code 404 and info "not found" give keys ownerID "abc", resultCode 404 and message "not
		// found".
		JSONObject resultOb = new JSONObject();

		try {
			resultOb.put("ownerID", ownerID);
			resultOb.put("resultCode", httpResultCode);
			resultOb.put("message", info);

			UnityPlayer.UnitySendMessage(unityObjectName, "BT_GetOwnedToys_Failed", resultOb.toString());
		} catch (JSONException e) {
			// If building the JSON fails, Unity gets a generic BT_Error instead of
			// BT_GetOwnedToys_Failed.
			UnityPlayer.UnitySendMessage(unityObjectName, "BT_Error", "Plugin error");
		}
	}


    @Override
    public void Claim_Event_Error(String errInfo) {
        Log.e(TAG, "Calling Unity BT_Error");
        UnityPlayer.UnitySendMessage(unityObjectName, "BT_Error", errInfo);
    }

    @Override
    public void Claim_Event_Succeeded(String toyCode, JSONObject info) {
        Log.e(TAG, "Calling Unity BT_ClaimToy_Success");
        UnityPlayer.UnitySendMessage(unityObjectName, "BT_ClaimToy_Success", info.toString());

    }

    @Override
    public void Claim_Event_Failed(String toyCode, int httpResultCode, String info) {
        Log.e(TAG, "Calling Unity BT_ClaimToy_Failed");

        // Same shape as the owned-toys failure, with toyCode in place of ownerID.
        JSONObject resultOb = new JSONObject();

        try {
            resultOb.put("toyCode", toyCode);
            resultOb.put("resultCode", httpResultCode);
            resultOb.put("message", info);

            UnityPlayer.UnitySendMessage(unityObjectName, "BT_ClaimToy_Failed", resultOb.toString());
        } catch (JSONException e) {
            UnityPlayer.UnitySendMessage(unityObjectName, "BT_Error", "Plugin error");
        }
    }

	// Unity doesnt care about status...
	@Override
	public void GetStatus_Event_Error(String errInfo) {
	}

	@Override
	public void GetStatus_Event_Succeeded(JSONObject info) {
	}

    @Override
    public void GetStatus_Event_Failed(int httpResultCode, String info) {
    }

}
