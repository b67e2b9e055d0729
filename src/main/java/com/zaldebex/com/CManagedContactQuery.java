/*
 * Picks one contacts-access implementation by platform level and hands it out as a shared
 * instance. Callers read column names and a URI from it to build their own queries. They must call
 * setDependency with a Context before the photo and observer methods, because both shown
 * subclasses dereference that Context there. UniqueContactIds tells callers whether the ids are
 * unique.
 */
package com.zaldebex.com;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

public abstract class CManagedContactQuery {
	
	private static CManagedContactQuery cInstance = null;
	
	abstract public Uri getUri();
	
	abstract public String getName();
	
	abstract public String getNumber();
	
	abstract public String getId();
	
	abstract public String getType();
	
	abstract public String getFavorite();
	
	abstract public String getTypeLabel(int i,Context mcontext);
	
	abstract public void setDependency(Context context);
	
	abstract public Bitmap loadContactPhoto(String sId);
	
	abstract public Bitmap loadLargeContactPhoto(String sId);	
	
	abstract public void registerContentObserver(ContentObserver observer);
	
	public boolean UniqueContactIds(){
		return true;
	}

	/**
	 * The creation is lazy and unsynchronized. A failed reflective load is wrapped in
	 * IllegalStateException and leaves cInstance null, so the next call tries again.
	 */
	public static CManagedContactQuery getInstance() {
		if (cInstance == null) {
			String sClassName;
			
			int iSDKVer = android.os.Build.VERSION.SDK_INT;			
			if (iSDKVer <= android.os.Build.VERSION_CODES.DONUT ) {
				//now is less than or equal to 1.6
				sClassName = "com.zaldebex.com.CManagedContactQueryOld";
			} else {
				sClassName = "com.zaldebex.com.CManagedContactQueryNew";
			}
			try {
				Class<? extends CManagedContactQuery> cClassname;
				cClassname = Class.forName( sClassName).asSubclass(CManagedContactQuery.class);
					
				cInstance = (CManagedContactQuery)cClassname.newInstance();
	
			} catch (Exception e) {
					throw new IllegalStateException(e);
			} 
		}
		
		return cInstance;
	}
	
}
