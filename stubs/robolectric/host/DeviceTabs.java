/*
 * Stand-in for the device's tab framework under Robolectric (the app's host). Robolectric's own shadows replace
 * TabActivity, TabHost and ActivityGroup with a recorder that starts no tab content, and its Activity shadow keeps
 * the parent, the result and finish() to itself. These shadows let the framework's real TabHost, TabActivity and
 * LocalActivityManager run, and give an embedded child activity its parent, its result and finishFromChild, as on
 * a device.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class DeviceTabs
{
	@ForType(Activity.class)
	interface ActivityDirect
	{
		@Direct
		Activity getParent();

		@Direct
		void setResult(int resultCode, Intent data);
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity
	{
		@RealObject
		private Activity mRealActivity;

		@Implementation
		protected Activity getParent()
		{
			Activity parent = reflector(ActivityDirect.class, mRealActivity).getParent();
			return parent != null ? parent : super.getParent();
		}

		@Implementation
		protected void setResult(int resultCode)
		{
			setResult(resultCode, null);
		}

		@Implementation
		protected void setResult(int resultCode, Intent data)
		{
			super.setResult(resultCode, data);
			reflector(ActivityDirect.class, mRealActivity).setResult(resultCode, data);
		}

		@Implementation
		protected void finish()
		{
			super.finish();
			Activity parent = reflector(ActivityDirect.class, mRealActivity).getParent();
			if (parent != null)
			{
				parent.finishFromChild(mRealActivity);
			}
		}
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow
	{
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow
	{
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow
	{
	}

	/** LocalActivityManager launches through ActivityThread, which asks this of a package manager that Robolectric lacks. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxShadow
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			// Always false here, whatever the intent or context, whereas the framework's own check
			// inspects the intent; so every launch made through LocalActivityManager here is
			// treated as an ordinary activity.
			return false;
		}
	}
}
