/*
 * Saves an echo-canceller trace to external storage as raw 16-bit PCM, but only while saveSound is
 * true. A lazily created singleton serves both steps. PrepareSave asks Media to cap its trace
 * buffer at secondsToSave, and SaveOutput later drains every buffered frame to a file. Each step
 * runs only when external storage is mounted writable, and each holds the CLock lock around its
 * Media calls.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EchoCancelerSoundSave 
{
	private static EchoCancelerSoundSave instance = null;

	// Change for save echo!!!
	private boolean saveSound = false;

	/**
	 * Passed unchanged to SetEchoCancellerTraceMaxBufferSize in PrepareSave.
	 */
	private int secondsToSave = 60;
	
	public static EchoCancelerSoundSave getInstance()
	{
		// Creates the instance on the first call; every later call returns that same object.
		if (instance == null)
			instance = new EchoCancelerSoundSave();
		
		return instance;
	}	
	
	public void PrepareSave()
	{
		if(!saveSound)
		return;

		String state = Environment.getExternalStorageState();	
		// Does nothing unless the storage state is MEDIA_MOUNTED, so the buffer size is left
		// unchanged when storage is missing or read-only.
		if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
	        CLock.getInstance().myLock();
	        Media.getInstance().SetEchoCancellerTraceMaxBufferSize(secondsToSave);
	        CLock.getInstance().myUnlock();			
		}
	}
	
	public void SaveOutput()
	{
		if(!saveSound)
		return;

		String state = Environment.getExternalStorageState();	
		if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
	        CLock.getInstance().myLock();
	        SaveToFile();
	        CLock.getInstance().myUnlock();			
		}
	}		
	
	private void SaveToFile()
	{	
		File path = Environment.getExternalStorageDirectory();
		// FileOutputStream opens without append, so each save truncates any earlier trace in this
		// file.
		File file = new File(path, "echo_spkmic.pcm");
		
		try 
		{	
		    FileOutputStream os = new FileOutputStream(file);
		    
		    int samplesPerFrame = Media.getInstance().GetEchoCancellerSamplesPerFrame();	    
		    short[] in = new short[samplesPerFrame];
		    short[] out = new short[samplesPerFrame];
		    
		    // Each sample index yields four bytes, two for input and two for output, so 160
		    // samples per frame need 640 bytes.
		    byte[] store = new byte[samplesPerFrame << 2];
		    
		    // Keeps going while Media reports another frame, filling in and out on each pass.
		    while (Media.getInstance().GetEchoCancellerTraceFrame(in, out))
		    {	
		    	int p = 0;
		    	
		    	for (int i=0; i< samplesPerFrame; i++)
		    	{
		    		// Add input
		    		store[p++] = (byte)in[i];
		    		// Low byte first, then high byte; for example 0x1234 becomes 0x34, 0x12, so
		    		// the file holds interleaved little-endian input/output sample pairs.
		    		store[p++] = (byte)((in[i] & 0xff00) >> 8);
		    		
		    		// Add output
		    		store[p++] = (byte)out[i];
		    		store[p++] = (byte)((out[i] & 0xff00) >> 8);		    		
		    	}
		    	
				os.write(store);
		    }		    
	
		    os.close();				
		}
		catch (IOException e) 
		{
			// The IOException is caught here, so SaveOutput still reaches its unlock after a
			// failed write.
			System.out.println("Error storing EC output:" + e.getMessage());
		}
	}
}
