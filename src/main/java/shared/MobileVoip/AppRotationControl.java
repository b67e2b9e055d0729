/*
 * Allows rotation only on large screens, estimating the physical diagonal from the default
 * display's pixel counts and densities.
 */
package shared.MobileVoip;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class AppRotationControl implements RotationControl {
	
    private Context mContext;

    public AppRotationControl(Context context)
    {
        mContext = context;
    }
    
    @Override
    public boolean RotationAllowed()
    {
            // rotation is only allowed if the screen size is at least 6.5 inch (16,51 cm)
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            // Each side in inches is pixels divided by dots per inch on that axis. For example,
            // 1080 px at 400 dpi is 2.7 in and 2400 px at 400 dpi is 6 in, giving a diagonal of
            // about 6.58 in, which passes.
            double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
            double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            if (screenInches >= 6.5)
            {
                return true;
            }

        return false;
    }
}
