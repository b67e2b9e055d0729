package shared.MobileVoip;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public class ServiceLocator {
	
	private static Context _context = null;
	
	/**
	 * Holds one context for the whole process, and each call replaces the previous one.
	 */
	public static void SetDependency(Context context){
		_context = context;
	}
	
	
	//Method that queries the device for the current API version 
	private static int currentApi = 0;
	public static boolean supportsApiLevel(int iRequiredApiLevel){
		int iDeviceApiLevel = getApiLevel();
		
		return iDeviceApiLevel >= iRequiredApiLevel;
	}
	
	public static int getApiLevel() {
		// Cached after the first successful read. Zero means not read yet or unreadable, in which
		// case it is read again on the next call.
		if (currentApi > 0) return currentApi;
		
        // The string field is checked first, and "3" is returned without reflection.
        if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
            currentApi = 3;
            return currentApi;
        }

        // Read SDK_INT via reflection, without a hard dependency on the field
        int v = 0;
        try {
            Field SDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
            Object SDK_INT_value = SDK_INT.get(null);
            v = (Integer) SDK_INT_value;
        } catch (Exception e) {
            // SDK_INT is not available ...
        }
        currentApi = v;
        return currentApi;
    }

}
