/*
 * Implements the contact queries against the older People provider used on platform level DONUT
 * and below. The column getters return Contacts.People names, and getTypeLabel covers the smaller
 * Phones type set. Photo loading and observer registration use the Context stored by
 * setDependency, which must be set first. No large photo is offered here.
 */
package com.zaldebex.com;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.Phones;
import android.util.Log;

public class CManagedContactQueryOld extends CManagedContactQuery {
 	
	private Context context;
	
	private static Context mContext;
	
	@Override
	public Uri getUri() {
		return Contacts.People.CONTENT_URI;
	}

	@Override
	public String getName() {
		return Contacts.People.NAME;
	}

	@Override
	public String getNumber() {

		return Contacts.People.NUMBER;
	}

	@Override
	public String getId() {
		return Contacts.People._ID;
	}
	
	@Override
	public String getFavorite() {
		return Contacts.People.STARRED;
	}
	

	@Override
	public boolean UniqueContactIds(){
		return false;
	}

	@Override
	public String getType() {
		return Contacts.People.TYPE;
	}

	@Override
	public String getTypeLabel(int i,Context mcontext) {
		mContext = mcontext;
		String type;
		// Types outside the seven Phones codes listed get the unspecified label.
		switch(i) {
		  case Phones.TYPE_FAX_HOME :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_HOME);
		    break;
		  case Phones.TYPE_FAX_WORK:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_WORK);
		    break;
		  case Phones.TYPE_HOME :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_HOME);
		    break;
		  case Phones.TYPE_MOBILE :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_MOBILE);
		    break;
		  case Phones.TYPE_OTHER:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_OTHER);
		    break;
		  case Phones.TYPE_PAGER:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_PAGER);
		    break;
		  case Phones.TYPE_WORK:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_WORK);
		    break;
			  default:
				  type = mContext.getResources().getString(R.string.CManagedContactQueryOld_UNSPECIFIED);
		  }
		return type;
	}

	@Override
	public void setDependency(Context context) {
		this.context = context;
		
	}

	@Override
	public Bitmap loadContactPhoto(String sId) {
		// A non-numeric id or a missing Context is logged and gives null.
		Bitmap contactpic = null;

		try {
			long photoid = Long.parseLong(sId);
			contactpic = loadContactPhoto( photoid );
		} catch (Throwable t) {
			Log.e("mobilevoip", "", t);
		}
		return contactpic;
	}

	private Bitmap loadContactPhoto(long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);

		// People.loadContactPhoto falls back to the contact_foto_blank drawable when the contact
		// has no photo, so a placeholder comes back rather than null.
		Bitmap conphoto = Contacts.People.loadContactPhoto(context, uri,
				R.drawable.contact_foto_blank, null);
		return conphoto;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Registers on People.CONTENT_URI with descendants included, so changes below any person
		// row also notify the observer.
		context.getContentResolver().registerContentObserver(
				Contacts.People.CONTENT_URI, true, observer);
		
	}

	@Override
	public Bitmap loadLargeContactPhoto(String sId) {
	
		// Always returns null on this provider, so callers get no full-size photo.
		return null;
	}

}
