package shared.MobileVoip;

import android.util.Log;

import java.util.HashMap;
import java.util.Stack;

/**
 * Recycler object.
 * This object is responsible for maintaining a set of objects to be reused.
 *
 */
public class Recycler
{
	/**
	 * One stack per concrete class, shared by every caller and guarded by locking on this map.
	 */
	private static HashMap<Class<? extends Recycable>, Stack<Recycable>> mRecycleStacks = new HashMap<Class<? extends Recycable>, Stack<Recycable>>();
	
	/**
	 * Gets a recycled object or creates a new one.
	 * This method takes a recycled instance of the given class from the recycle list, or creates a new instance if none is available,
	 * and reinitializes it with the given parameters.
	 * 
	 * @param cls Class childs of Recycable
	 * @param params The parameters to be passed to the Recycable.Recycle method
	 * @return The object to be reused, or null if a new instance could not be created
	 */
	public static Object Get(Class<? extends Recycable> cls, Object ... params)
	{
		synchronized(mRecycleStacks)
		{
			Stack<Recycable> stk = mRecycleStacks.get(cls);
			Recycable rc = null;
			
			// A new instance needs a public no-argument constructor. Any failure is logged and
			// null is returned. Recycle runs on new and reused objects alike, so params always
			// apply.
			if(stk == null || stk.isEmpty())
			{
				try
				{
					rc = cls.newInstance();
					rc.Recycle(params);
					Debug.Trace("Recycler.Get - New Instance Created of %s", cls.toString());
				}
				catch(Throwable t)
				{
					Debug.Trace("Recycler.Get - cls=%s caught exception: %s", cls.toString(), t.toString());
					Log.e("MobileVoip", "", t);
					rc = null;
				}
			}
			else
			{
				// Last in, first out: the most recently returned object is handed out first.
				rc = stk.pop();
				rc.Recycle(params);
			}
			
			return rc;
		}
	}
	
	/**
	 * Adds a Recycable to the list of recycle objects.
	 * The object is added to the list kept for its class; the list is created if it does not exist yet.
	 * 
	 * @param rcable Object to be added to the recycable list
	 */
	public static void Recycle(Recycable rcable)
	{
		synchronized(mRecycleStacks)
		{
			// Keyed by runtime class, so Get(cls) only finds objects whose exact class is cls. The
			// same object added twice goes on the stack twice.
			Stack<Recycable> stk = mRecycleStacks.get(rcable.getClass());
			if(stk == null)
			{
				stk = new Stack<Recycable>();
				mRecycleStacks.put(rcable.getClass(), stk);
			}
			stk.add(rcable);
		}
	}
	
	/**
	 * Clears all lists.
	 * This call will clear all maintained objects and prepare the Recycer to a fresh start.
	 */
	public static void FlushAll()
	{
		synchronized(mRecycleStacks)
		{
			mRecycleStacks.clear();
		}
	}


}
