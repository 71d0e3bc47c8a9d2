/*
 * Plays 16-bit PCM audio that native code supplies, on a background thread. The outer object keeps
 * the format settings and at most one current JNIAudioTrack; starting replaces that track and
 * stopping drops it. Each track's thread reads the outer fields when it starts, opens a streaming
 * AudioTrack, and loops. On each pass it fills a buffer through nativeCopyBuffer and writes it out
 * until it is stopped. Pause and resume only set a flag that the loop polls, so call reset before
 * startDevice for the new format to apply to the next thread.
 */
package com.norterel.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio
{
	/**
	 * The only track whose pause, resume and stop calls the outer methods forward; older tracks
	 * are detached, not joined.
	 */
	private JNIAudioTrack mCurAudioTrack = null;
	
	/**
	 * One playback thread. Its flags are volatile because they are set from the caller's thread
	 * and read in run().
	 */
	class JNIAudioTrack implements Runnable
	{
		private volatile boolean bRunning = false;
		private volatile boolean bStopped = false;
		private AudioTrack mAudioTrack = null;
		private volatile boolean bPaused = false;
		
		public void onResume()
		{
			bPaused = false;
		}
		
		public void onPause()
		{
			bPaused = true;
		}
		
		/**
		 * Spawns a fresh thread every call. The track is opened inside run(), so failures there
		 * never reach this caller.
		 */
		public void startDevice()
		{
			bStopped = false;
			new Thread(this).start();
		}
		
		/**
		 * Only sets flags. The thread sees them at its next loop check, after its current copy and
		 * write finish.
		 */
		public void stopDevice()
		{
			bStopped = true;
			bRunning = false;
		}
		
		@Override public void run()
		{
			if(!bStopped)
			{
				int curBuffer = 0;
				// Four arrays are used in rotation (0,1,2,3,0...), so each write gets a different
				// array from the one just filled before.
				int slideCount = 4;
				// Sized once per thread from iBufSize, e.g. 200 samples × 2 channels × 2 bytes =
				// 800 bytes.
				byte[][] buffers = new byte[slideCount][iBufSize];
				int minsize = AudioTrack.getMinBufferSize(iSampleRate, 1 == iIsStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				try
				{
					mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
							iSampleRate, 
							1 == iIsStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, 
							AudioFormat.ENCODING_PCM_16BIT, 
							minsize,
							AudioTrack.MODE_STREAM);
					
					// The volume is set to the maximum after play() starts, on both channels.
					mAudioTrack.play();
					mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume()); 
				}
				catch (Exception e)
				{
					try 
					{
						mAudioTrack.release();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					mAudioTrack = null;
					return;
				}
				
				bRunning = true;
				
	            while(bRunning && !bStopped)
	            {
	            	// While paused the AudioTrack is not paused; the loop just stops feeding it
	            	// and polls every 100 ms.
	            	if(bPaused)
	            	{
		            	try
						{
							 Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
	            		continue;
	            	}
	            	byte[] buffer = buffers[curBuffer];
	            	nativeCopyBuffer(buffer);
	            	curBuffer = (curBuffer + 1) % slideCount;
	            	mAudioTrack.write(buffer, 0,  buffer.length);
	            }
				
		        // Stop and release failures are ignored so the field is still cleared and the
		        // thread ends.
		        try 
          		{
          			mAudioTrack.stop();
				}
          		catch (Exception e){}
	            
		        try 
		        {
		        	mAudioTrack.release();
				}
		        catch (Exception e){}
				mAudioTrack = null;
			}
		}
	}
	
	public void onResume()
	{
		if(null != mCurAudioTrack)
		{
			mCurAudioTrack.onResume();
		}
	}
	
	public void onPause()
	{
		if(null != mCurAudioTrack)
		{
			mCurAudioTrack.onPause();
		}
	}

	public void startDevice()
	{
		// Stops the previous track first, so only the newest thread is referenced here.
		if(null != mCurAudioTrack)
		{
			mCurAudioTrack.stopDevice();
		}
		mCurAudioTrack = new JNIAudioTrack();
		mCurAudioTrack.startDevice();		
	}
	public void stopDevice()
	{
		if(null != mCurAudioTrack)
		{
			mCurAudioTrack.stopDevice();
		}
		mCurAudioTrack = null;
	}
	
	private int iSampleRate = 8000;
	private int iSamplePerBuffer = 200;
	private int iIsStereo = 1;
	/**
	 * Bytes per buffer: samples × channels (isStereo + 1) × 2 bytes for 16-bit PCM; a stereo flag
	 * other than 0 or 1 gives a wrong channel count.
	 */
	private int iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;
	/**
	 * Stops playback first; the new values take effect only when startDevice spawns the next
	 * thread.
	 */
	public void reset(int samplerate, int sampleperbuffer, int isstereo)
	{
		stopDevice();
		iSampleRate = samplerate;
		iSamplePerBuffer = sampleperbuffer;
		iIsStereo = isstereo;
		iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;
	}
	
	/**
	 * Implemented in the jgxcore native library, which the activity loads; it supplies the PCM
	 * bytes written to the track.
	 */
	private native void nativeCopyBuffer(byte[] buffer);
}
