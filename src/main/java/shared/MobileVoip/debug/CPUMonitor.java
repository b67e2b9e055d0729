/*
 * Measures processor load by reading the aggregate tick counters from /proc/stat and turning the
 * change between two consecutive readings into a percentage. Each reading is taken by
 * TraceCPULoadInfo, which MyTimerTask runs on the timer thread while holding CLock. Every computed
 * percentage is kept in mCpuMonitoringValues and written to Trace. stop cancels the timer,
 * publishes the start and stop times, the sample count and the average to StateRegister under the
 * "CPU" group, traces the same summary, and empties the list.
 */
package shared.MobileVoip.debug;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.Debug;

public final class CPUMonitor {
	
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CPUMonitor _instance = null;
	
	private ArrayList<Float>	mCpuMonitoringValues = new ArrayList<Float>();
	/**
	 * After stop calls cancel, this Timer rejects any further scheduling, because a cancelled
	 * java.util.Timer cannot be restarted.
	 */
	private Timer				mCpuMonitoringTimer = new Timer();
	
	private CPUMonitor () {}
	
	/**
	 * Cumulative tick counters from one /proc/stat reading; cpu is the sum of every counter except
	 * idle.
	 */
	private class CPULoadInfo {
		long cpu = 0;
		long idle = 0;
	}
	
	public final static CPUMonitor getInstance() {
		if (_instance == null) {
			_instance = new CPUMonitor();
		}
		return _instance;
	}
	
	public final void start( int iSnapShotTimeInSeconds ) {
	}
	
	public final void stop() {
		mCpuMonitoringTimer.cancel();
		// With no samples nothing is reported, which also keeps the average from dividing by zero;
		// for example, samples 20, 30 and 40 sum to 90 and average 30.0.
		if (mCpuMonitoringValues.size() > 0) {
			float fSum 		= 0.0f;
			for (Float value : mCpuMonitoringValues) {
				fSum += value;
			}
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				StateRegister.instance.Set("CPU", "Start", dateFormat.format(startTime));
				StateRegister.instance.Set("CPU", "Stop", dateFormat.format(new Date()));
				StateRegister.instance.Set("CPU", "Values", mCpuMonitoringValues.size());
				StateRegister.instance.Set("CPU", "Average", fSum / mCpuMonitoringValues.size());
				Trace.getInstance().WriteLine("Stop CPUUsage monitoring: Average CPUUsage between %s and %s = {%.1f%%}", dateFormat.format(startTime), dateFormat.format(new Date()), fSum / mCpuMonitoringValues.size() );
				mCpuMonitoringValues.clear();
			}			
			finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				TraceCPULoadInfo();
			}			
			finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	private Date startTime = null;
	
	/**
	 * Holds the reading from the previous tick; it is null before the first reading or after a
	 * failed one, so the next reading only seeds it.
	 */
	private CPULoadInfo mPreviousCPULoadInfo = null;
	private void TraceCPULoadInfo() {
		Debug.EnterFunction();
		try {
			CPULoadInfo mCurrentCPULoadInfo = getCPULoadInfo();
			if ((mCurrentCPULoadInfo != null) && (mPreviousCPULoadInfo != null)) { 
				long cpu  = mCurrentCPULoadInfo.cpu  - mPreviousCPULoadInfo.cpu;
				long total = cpu + mCurrentCPULoadInfo.idle - (mPreviousCPULoadInfo.cpu + mPreviousCPULoadInfo.idle);
				// The load is computed only when total is positive; otherwise the sample list is
				// unchanged, but the previous reading is still replaced below.
				if (total > 0) {
					float fCpuLoad = ((float) cpu) / total * 100;
					mCpuMonitoringValues.add( fCpuLoad );
					Trace.getInstance().WriteLine("CPU Usage = {%.1f%%}", fCpuLoad );
				}
			}
			mPreviousCPULoadInfo = mCurrentCPULoadInfo;
		}			
		finally {
			Debug.ExitFunction();
		}
	}
	
	
	private CPULoadInfo getCPULoadInfo() {
		try {
		    CPULoadInfo cpuLoadInfo = new CPULoadInfo();
		    RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
		    // The aggregate line starts with "cpu" and two spaces, so splitting on single spaces
		    // leaves an empty token at index 1. Counters begin at index 2, index 5 holds idle, and
		    // every other counter from index 2 on is added to cpu.
		    String[] toks = reader.readLine().split(" ");
		    for (int i=0; i<toks.length; ++i) {
		    	if (i == 5)
		    		cpuLoadInfo.idle = Long.parseLong(toks[5]);
		    	else if (i >= 2) {
		    		cpuLoadInfo.cpu += Long.parseLong(toks[i]);
		    	}
		    }
		    reader.close();
		    return cpuLoadInfo;
		}
		catch (Exception e) { 
			return null; 
		}
	}
	
}
