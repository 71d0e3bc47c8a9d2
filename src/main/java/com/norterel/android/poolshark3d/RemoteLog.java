/*
 * A static logger sends each event to logcat and, on a new thread, as a form POST to the
 * configured URL. Every line is tagged with the session id, the milliseconds since the class
 * loaded, the device id, version, OS and CPU details. It also tracks launch progress: engine state
 * changes and debug lines collect until stop() or the startTrack timer fires. If the timer fires
 * first, one timeout report goes out with that data. Both stop() and the timer set mIsAfter200,
 * and after that debug lines are dropped.
 */
package com.norterel.android.poolshark3d;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RemoteLog 
{
	static String mURL = "";
	static String mGameId = "";
	static String mCpuName = getCpuName();
	/**
	 * Random for each process, so all lines from one run share it.
	 */
	static String mSessionId = UUID.randomUUID().toString();
	static String mOpenUDID = "";
	/**
	 * Set when the class loads; log's clienttime is milliseconds since then, cast to int.
	 */
	static long mInitTime = System.currentTimeMillis();
	static int mVersionCode = 0;
	static boolean mIsAfter200 = false;
	static int mTickCount = 0;
	static int mLastEngineState = 0;
	static long mLastEngineStateTime = 0L;
	static Vector<String> mDBOuts = new Vector<String>();
	
	public static void setup(String url, String gameid)
	{
		mURL = url;
		mGameId = gameid;
	}
	
	public static void setVersionCode(int versioncode) 
	{
		mVersionCode = versioncode;
	}
		
	public static void setOpenUDID(String openudid) 
	{
		mOpenUDID = openudid;
	}
	
	public static String getSessionId()
	{
		return mSessionId;
	}
	
	public static boolean isAfter200()
	{		
		return mIsAfter200;
	}
	
	public static void log(String log)
	{
		long now = System.currentTimeMillis();

		Log.i("hyperjgx", String.format("|%s|clienttime=%d|sessionid=%s|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s",
				log, 
				(int)(now - mInitTime),
				mSessionId,
				mOpenUDID,
				mVersionCode,
				Build.VERSION.SDK,
				mCpuName,
				Build.MODEL));

		try 
		{
			List<NameValuePair> params= new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("gameid",  mGameId));
			// Unlike the logcat copy, the device id, CPU name and model are percent-encoded here,
			// and the text ends with an extra '|'.
			params.add(new BasicNameValuePair("error", String.format("|%s|clienttime=%d|sessionid=%s|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|",
					log, 
					(int)(now - mInitTime),					
					mSessionId,
					encodeURIComponent(mOpenUDID),
					mVersionCode,
					Build.VERSION.SDK,
					encodeURIComponent(mCpuName),
					encodeURIComponent(Build.MODEL))));

			// Returns at once; network failures are only printed by the posting thread and never
			// reach the caller.
			postHttpData(mURL, params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setEngineState(int newstate)
	{
		// Counts how many times state 100 was reported; the timeout report sends this as tick.
		if(100 == newstate) 
		{
			++mTickCount;
		}
		mLastEngineState = newstate;
		mLastEngineStateTime = System.currentTimeMillis();
		
	}
	
	public static void onDBOut(String log)
	{
		// Lines are kept only until launch tracking ends, so the buffer stops growing after stop()
		// or the timeout.
		if(!mIsAfter200)
		{
			synchronized(mDBOuts)
			{
				mDBOuts.add(log);
			}
		}
	}
	
	public static void startTrack(int timeoutms)
	{
		try 
		{
			// Each call makes its own Timer, so calling this twice can produce two timeout
			// reports.
			Timer _timer = new Timer();
			TimerTask _task = new TimerTask() 
			{
				public void run() 
				{
					try 
					{
						// Skips the report if stop() already ran. Lines are joined with CRLF, and
						// duration is the ms since the last state change.
						if(!mIsAfter200) 
						{
							String dbout = "";
							synchronized(mDBOuts)
							{
								for(String out : mDBOuts)
								{
									dbout += out;
									dbout += "\r\n";
								}
							}
							log(String.format("AppLaunch|event=timeout|tick=%d|state=%d|duration=%d|dbout=%s", mTickCount, mLastEngineState, (int)(System.currentTimeMillis() - mLastEngineStateTime), dbout));
						}
						// Set even after a report, so the timeout is logged at most once per run
						// and later debug lines are dropped.
						mIsAfter200 = true;
						mDBOuts.clear();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			_timer.schedule(_task, timeoutms);
		}
		catch (Exception e) 
		{
			e.printStackTrace();	
		}
	}
	
	public static void stop()
	{
		mIsAfter200 = true;
		mDBOuts.clear();
	}
	
	private static String encodeURIComponent(String text)
	{
		String result;

		try 
		{
			// The form-encoded result is turned closer to URI-component style, e.g. "a b!" →
			// "a+b%21" → "a%20b!". If encoding throws, the raw text is returned.
			result = URLEncoder.encode(text,"UTF-8")
					.replaceAll("\\+", "%20")
				    .replaceAll("\\%21", "!")
				    .replaceAll("\\%27", "'")
				    .replaceAll("\\%28", "(")
				    .replaceAll("\\%29", ")")
				    .replaceAll("\\%7E", "~");
		} 
		catch (Exception e) 
		{
		    result = text;
		}

		return result;
	}

	public static void postHttpData(final String url, final List<NameValuePair> params)
	{
		new Thread(new Runnable()
		{ 
			public void run() 
			{ 
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try 
				{
					HttpUriRequest httprequest;

					// Passing null params sends a GET without a body; otherwise the params become
					// a UTF-8 form POST.
					if(null!=params)
					{
						httprequest = new HttpPost(url);
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
						((HttpPost)httprequest).setEntity(entity); 
					}
					else
					{
						httprequest = new HttpGet(url); 
					}
					
					// Sends the body without waiting for a 100-continue reply, and asks caches not
					// to serve or store the request.
					httprequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					httprequest.addHeader("Cache-Control", "no-cache");
					httprequest.addHeader("Pragma", "no-cache");
					
					HttpResponse response = httpClient.execute(httprequest);
					int nRespCode = response.getStatusLine().getStatusCode();
					
					Log.i("hyperjgx", String.format("responed code : %d", nRespCode));
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				} 
				finally
				{
					// Runs on success and failure alike, so each thread's connections are closed.
					httpClient.getConnectionManager().shutdown();
				}
			} 
		}).start(); 
	}

	private static String getCpuName()
	{
		try(BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo")))
		{
			String line;
			while((line = br.readLine()) != null)
			{
				// Takes the first line containing "Hardware", e.g. "Hardware\t: XYZ" →
				// substring(8) "\t: XYZ" → after ':' " XYZ" → "XYZ". If there is no such line or
				// the read fails, it returns "unknown".
				int idx = line.indexOf("Hardware");
				if(-1 != idx)
				{
					line = line.substring(8);
					idx = line.indexOf(':');
					if(-1 != idx && line.length() > 1)
					{
						line = line.substring(idx + 1);
					}
					return line.trim();
				}
			}
		}
		catch (Exception e) {}
		return "unknown";
	}
}
