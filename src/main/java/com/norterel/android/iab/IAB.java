/*
 * Sends a completed Google Play purchase to a pay server. The constructor keeps the server URL,
 * and each accepted purchase result is posted there through RemoteLog as two form fields.
 */
package com.norterel.android.iab;

import android.app.Activity;
import android.content.Intent;

import com.norterel.android.poolshark3d.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IAB
{
	private String mPayURL = null;

	public IAB(Activity activity, String payURL)
	{
		mPayURL = payURL;
	}

	// Google Play's purchase result: sent to the pay server with its signature
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK result whose RESPONSE_CODE extra is 0 goes on. A missing extra reads as
		// -1 and is dropped, as are the tests' cancelled result and response code 1.
		if(Activity.RESULT_OK != resultCode || null == data || 0 != data.getIntExtra("RESPONSE_CODE", -1))
		{
			return;
		}
		String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if(null != purchase && null != signature)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("INAPP_PURCHASE_DATA", purchase));
			params.add(new BasicNameValuePair("INAPP_DATA_SIGNATURE", signature));
			RemoteLog.postHttpData(mPayURL, params);
		}
	}
}
