/*
 * Maps the abstract contact queries onto the ContactsContract phone-data table. The column getters
 * return ContactsContract constant names, and getTypeLabel turns a Phone type code into a
 * localized string resource. The photo loaders read from a contact's URI through the
 * ContentResolver of the Context given to setDependency. setDependency must run before either
 * photo loader or registerContentObserver, since those dereference that Context.
 */
package com.zaldebex.com;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CManagedContactQueryNew extends CManagedContactQuery {

	private Context context;
	
	/**
	 * This field is static and is overwritten with the caller's Context on each getTypeLabel call;
	 * the rest of the class uses the instance field instead.
	 */
	private static Context mContext;

	@Override
	public Uri getUri() {
		return android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	@Override
	public String getName() {
		// PhoneLookup.DISPLAY_NAME names the display_name column, which the Phone content URI also
		// exposes.
		return android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME;
	}

	@Override
	public String getNumber() {
		return android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
	}

	@Override
	public String getId() {
		// Returns CONTACT_ID rather than the phone row id, so rows for several numbers of one
		// contact share it.
		return android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}
	
	@Override
	public String getFavorite() {
		return android.provider.ContactsContract.Contacts.STARRED;
	}

	@Override
	public String getType() {
		// The TYPE column holds the integer code that getTypeLabel translates.
		return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE;
	}

	@Override
	public String getTypeLabel(int i,Context mcontext) {
		mContext = mcontext;
		String type;
		// Codes not listed here, such as a custom type, fall to the default and get the
		// unspecified label.
		switch(i) {
		case Phone.TYPE_ASSISTANT:
			type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_ASSISTANT);
		    break;
		  case Phone.TYPE_FAX_HOME :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_FAX_HOME);
		    break;
		  case Phone.TYPE_FAX_WORK:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_FAX_WORK);
		    break;
		  case Phone.TYPE_HOME :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_HOME);
		    break;
		  case Phone.TYPE_MOBILE :
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MOBILE);
		    break;
		  case Phone.TYPE_MMS:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MMS);
		    break;
		  case Phone.TYPE_OTHER:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_OTHER);
		    break;
		  case Phone.TYPE_PAGER:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_PAGER);
		    break;
		  case Phone.TYPE_WORK:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK);
		    break;
		  case Phone.TYPE_WORK_MOBILE:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK_MOBILE);
		    break;
		  case Phone.TYPE_WORK_PAGER:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK_PAGER);
		    break;
		  case Phone.TYPE_CALLBACK:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_CALLBACK);
		    break;
		  case Phone.TYPE_CAR:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_CAR);
		    break;
		  case Phone.TYPE_COMPANY_MAIN:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_COMPANY_MAIN);
		    break;
		  case Phone.TYPE_ISDN:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_ISDN);
		    break;
		  case Phone.TYPE_MAIN:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MAIN);
		    break;
		  case Phone.TYPE_OTHER_FAX:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_OTHER_FAX);
		    break;
		  case Phone.TYPE_RADIO:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_RADIO);
		    break;
		  case Phone.TYPE_TELEX:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_TELEX);
		    break;
		  case Phone.TYPE_TTY_TDD:
			  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_TTY_TDD);
		    break;
			  default:
				  type = mContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
		  }
		return type;
	}

	@Override
	public void setDependency(Context context) {
		this.context = context;
	}

	@Override
	public Bitmap loadContactPhoto(String sId) {

		// sId is parsed as a decimal contact id. A non-numeric id, a missing Context or a decode
		// failure is logged and yields null.
		Bitmap contactpic = null;

		try {
			long photoid = Long.parseLong(sId);
			contactpic = loadContactPhoto(context.getContentResolver(), photoid );
		} catch (Throwable t) {
			Log.e("mobilevoip", "", t);
		}
		return contactpic;
	}

	/**
	 * Appends id to Contacts.CONTENT_URI and decodes the thumbnail stream; a contact with no photo
	 * yields null instead of a bitmap.
	 */
	private Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}

	@Override
	public Bitmap loadLargeContactPhoto(String sId) {
		// Opens the contact's full-size display photo and scales it to 256 by 256 without
		// filtering. Any exception is swallowed and null is returned.
		Bitmap bitmap2 = null;
		try {
			// new Long(sId) throws NumberFormatException for a non-numeric id, which the catch
			// below absorbs.
			InputStream input = openDisplayPhoto(new Long(sId));

			if (input!=null){
				// Decode contact foto with downscaling
				bitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), 256, 256, false);	
				
			}
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
	
		return bitmap2;
	
	}
	
	//android api 2.0
	private InputStream openDisplayPhoto( long contactId ) {
	    // Returns null below API level ECLAIR, or when the provider cannot open the file, so
	    // callers must check for null.
	    FileInputStream fis = null;

	    int iSDKVer = android.os.Build.VERSION.SDK_INT;
	    if (iSDKVer >= android.os.Build.VERSION_CODES.ECLAIR) {
	        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

	        // display_photo is the sub-path from which the contacts provider serves the full-size
	        // photo.
	        Uri photoUri = Uri.withAppendedPath(contactUri, "display_photo");
	        try {
	            AssetFileDescriptor fd =
	                context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
	            fis = fd.createInputStream();
	        } catch (IOException e) {
	            return null;
	        }
	    }
	    return fis;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Watches RawContacts and, with notifyForDescendants true, every URI beneath it, so edits
		// to any raw contact reach the observer.
		context.getContentResolver().registerContentObserver(
				RawContacts.CONTENT_URI, true, observer);

	}
	
}
