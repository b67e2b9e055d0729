/*
 * Reads /proc/cpuinfo when the singleton is first created and keeps the feature words from its
 * features or flags line. Feature checks match those words case-insensitively; if the file cannot
 * be read, the list stays null and every check returns false.
 */
package GarleLin.DeviceInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

import shared.MobileVoip.Debug;

public class CDeviceInfo {

	private static CDeviceInfo _myInstance = null;
	/**
	 * When several matching lines exist, as with one block per core, the last one read wins.
	 */
	private String[] _features = null;

	CDeviceInfo()
	{
		readCpuInfo();
	}

	public static CDeviceInfo getInstance()
	{
		if (_myInstance ==null)
			_myInstance = new CDeviceInfo();
		return _myInstance;
		
	}
	
	public boolean HasNeonSupport()
	{
		// An x86 "sse" flag is accepted in place of ARM "neon".
		return HasFeature("neon") || HasFeature("sse");
	}

	public boolean HasVfpSupport()
	{
		return HasFeature("vfp");
	}
	
	void readCpuInfo()
	{
		FileInputStream myfile = null;
		Debug.EnterFunction();
		try {
			myfile = new FileInputStream("/proc/cpuinfo");
			Scanner scanner = new Scanner(myfile);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                Debug.Trace("CPU Info: %s", line);
                AnalyseConfigString(line);
            }
            scanner.close();
            myfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			Debug.ExitFunction();
		}

	}
	
	// Takes the CPU feature list from a "features" or "flags" line
	private void AnalyseConfigString(String sLine)
	{
		// "Features : neon vfp" splits into exactly two parts and is kept; a line with extra
		// colons yields more than two parts and is skipped.
		String[] namevalues = sLine.split(":");
		if (namevalues.length == 2 && (namevalues[0].trim().equalsIgnoreCase("features") || namevalues[0].trim().equalsIgnoreCase("flags")))
			_features = namevalues[1].trim().split(" ");
	}
	
	private boolean HasFeature(String sCompare)
	{
		boolean found = false;
		if (_features != null)
			for (int i = 0;i < _features.length;i++)
			{
				if (_features[i].equalsIgnoreCase(sCompare))
					return true;
			}
		return found;
	}
}
