/*
 * Builds the contacts-loading Runnable suited to the running platform. At API level 4 or lower it
 * picks CAsyncContactsThreadOld with just the listener; otherwise it picks CAsyncContactsThread
 * with the listener and a Context. The class is looked up by name and built through reflection,
 * and any failure there is rethrown as an IllegalStateException.
 */
package shared.Data.Private;

import android.content.Context;

import java.lang.reflect.Constructor;

import shared.Data.IAsyncContacts;
import shared.MobileVoip.ServiceLocator;

public class CAsyncContactsThreadFactory
{
      public static Runnable CreateAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext)
      {
  		  String sClass = null;
  		  Object[] aoArguments = null;
  		  Class[] aoArgumentsClass = null;
    	  
  		  if (ServiceLocator.getApiLevel() <= 4){
  			sClass = "shared.Data.Private.CAsyncContactsThreadOld";
  		    aoArguments = new Object[] { itfAsyncContacts };
  		    aoArgumentsClass = new Class[] { IAsyncContacts.class };
  		  }else{
  			sClass = "shared.Data.Private.CAsyncContactsThread";
  		    aoArguments = new Object[] { itfAsyncContacts, cContext };
  		    aoArgumentsClass = new Class[] { IAsyncContacts.class, Context.class };
  		  }
  		  
  		  Runnable cAsyncContactsThread = null;
  		  
  		  try 
		  {	
  			Class cClass = Class.forName(sClass);
			// The parameter types must match a public constructor exactly, so the two arrays above
			// must stay in step with each class's constructor signature.
			Constructor itfConstructor = cClass.getConstructor(aoArgumentsClass);
		    Object itfInstanceObj = itfConstructor.newInstance(aoArguments);
		    cAsyncContactsThread = (Runnable)itfInstanceObj;
		  } 
		  catch (Exception e) 
		  {
			  throw new IllegalStateException(e);
		  }
		  return cAsyncContactsThread;
      }
}
