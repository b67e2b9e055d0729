/*
 * Picks a ContactEnrichment implementation by class name at runtime, instantiates it, and declares
 * the lifecycle methods every implementation provides.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public abstract class ContactEnrichment {

	public static ContactEnrichment create(Context contxt)
	{
		int sdkVersion = Build.VERSION.SDK_INT;		
		String sClassName = "shared.MobileVoip.DummyContactEnrichment";
		
		// The context must be a MobileApplication or the cast throws ClassCastException. The App
		// class is chosen only when the permission is granted and SDK_INT is at least 5, so SDK 4
		// with the permission still gets the Dummy class.
		boolean isContactEnrichmentAllowed = ((MobileApplication)contxt).mPermissionControl.isAllowed(PermissionControl.Permission.contact_enrichment);		    
		if (isContactEnrichmentAllowed && sdkVersion >= 5)
		{
		    sClassName = "shared.MobileVoip.AppContactEnrichment";
		}
	    
	    Log.i("ContactEnrichment", sClassName);
	    	    
	    try 
	    {
			// asSubclass rejects a class that does not extend ContactEnrichment, and newInstance
			// needs an accessible no-argument constructor. Any failure is rethrown as
			// IllegalStateException.
			Class<? extends ContactEnrichment> clazz = Class.forName(sClassName).asSubclass(ContactEnrichment.class);
			return clazz.newInstance();
		} 
	    catch (Exception e)
		{
	    	throw new IllegalStateException(e);
		}		 
	}
	
	public abstract void Start(Context context);
	public abstract void Cancel();	
	public abstract void Update();
	public abstract void Block();
	public abstract void Unblock();

}
