/*
 * Writes trace lines to a timestamped text file on external storage from a dedicated "FileTrace"
 * thread. Trace only appends to the in-memory list and notifies. run opens the file once, then
 * takes lines in arrival order and writes each as UTF-8 followed by CR LF, waiting on this
 * object's monitor while the list is empty. Stop clears isRunning and wakes the thread, which
 * leaves its loop and flushes and closes the file; lines still queued at that point are not
 * written.
 */
package shared.MobileVoip.debug;

import GarleLin.CLock;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import shared.MobileVoip.Debug;

class FileTraceObserver implements ITraceObserver, Runnable {
	
	// constants for new line 	       \r     \n
	private static final byte[] newLine = {0x0D, 0x0A};

	// members
	private final String directory = Environment.getExternalStorageDirectory() + File.separator + "VoipClientApi" + File.separator + "Trace" + File.separator;
	/**
	 * This is only the initial capacity; the list keeps growing while the writer thread falls
	 * behind.
	 */
	private final ArrayList<String> lines = new ArrayList<String>(1000);
	private boolean isRunning = false;
	private Thread thread;
	
	
	// Basic methods 
	
	// constructor
	public FileTraceObserver() {}
	
	@Override
	public void Start() {
		thread = new Thread((Runnable)this);
		thread.setName("FileTrace");
		// Set before the thread starts, so run sees it as true and opens the file.
		isRunning = true;
		thread.start();
	}
	
	@Override
	public synchronized void Stop() {
		isRunning = false;
		this.notify();
	}

	@Override
	public void VccbInitialized() {}


	// Trace buffer

	@Override
	public synchronized void Trace(final String textToBeTraced) {
		lines.add(textToBeTraced);
		this.notify();
	}


	// Trace thread main function

	private String getNewTraceFileName() {
		GregorianCalendar now = new GregorianCalendar();
		return String.format("%s%04d-%02d-%02d_%02d-%02d-%02d.txt", directory, now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH) + 1, now.get(GregorianCalendar.DAY_OF_MONTH), now.get(GregorianCalendar.HOUR_OF_DAY), now.get(GregorianCalendar.MINUTE), now.get(GregorianCalendar.SECOND));
	}

	@Override
	public void run() {
		FileOutputStream traceStream = null;
		int iLinesWritten = 0;
		
		if (isRunning) {
			try {
				String path = getNewTraceFileName();

				CLock.getInstance().myLock();
				Debug.EnterFunction();
				try {
					Debug.Trace("Creating directories for file: %s", path);
				}
				finally {
					Debug.ExitFunction();
					CLock.getInstance().myUnlock();
				}

				File dir = new File(directory);
				File file = new File(path);
				dir.mkdirs();
				traceStream = new FileOutputStream(path);
				Uri.fromFile(file);
			}
			catch (FileNotFoundException e) {
				traceStream = null;

				CLock.getInstance().myLock();
				Debug.EnterFunction();
				try {
					Debug.Trace("Could not create directories: %s", e.getMessage());
				}
				finally {
					Debug.ExitFunction();
					CLock.getInstance().myUnlock();
				}
			}
		}
		

		while (isRunning) {
			try {
				String line;

				// The removal happens under the monitor shared with Trace and Stop, because those
				// run on other threads.
				synchronized (this) {
					line = lines.size() > 0 ? lines.remove(0) : null;
				}
				if (line != null) {
					if (isRunning) {
						byte[] buffer = line.getBytes("UTF-8");
						traceStream.write(buffer);
						traceStream.write(newLine);
						
						// flushes after the first line and then after every 100 lines
						if (iLinesWritten++ % 100 == 0)
							traceStream.flush();
					}
					else
						toString();
				}
				else {
					synchronized (this) {
						// The condition is rechecked under the monitor before waiting, so a notify
						// from Trace or Stop that arrives between the removal above and this block
						// is not missed.
						if (lines.size() == 0 && isRunning)
							wait();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			if (traceStream != null) {
				traceStream.flush();
				traceStream.close();
			}
		}
		catch (IOException e) {}
	}

}
