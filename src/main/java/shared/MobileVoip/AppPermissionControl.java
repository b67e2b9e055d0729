/*
 * Answers permission checks from string resources: each Permission gives a resource id, and it is
 * allowed only when that string equals "true", ignoring case.
 */
package shared.MobileVoip;

import android.content.Context;

public class AppPermissionControl implements PermissionControl
{
    private Context mContext;

    public AppPermissionControl(Context context)
    {
        mContext = context;
    }
    
    @Override
    public boolean isAllowed(Permission permission)
    {
        String permissionStringValue = mContext.getResources().getString(permission.toResourceId());
        return permissionStringValue.compareToIgnoreCase("true") == 0;
    }
}
