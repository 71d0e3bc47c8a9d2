// Stand-in for Firebase Messaging's RemoteMessage: the message's data fields.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private Map<String, String> mData = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle)
	{
		for(String key : bundle.keySet())
		{
			mData.put(key, bundle.getString(key));
		}
	}

	public Map<String, String> getData()
	{
		return mData;
	}
}
