package shared.MobileVoip;

/**
 * Recycable interface
 * A class implementing this interface can be reused by the Recycler object in order to provide object reuse to decrease
 * object creating and garbage collected
 *
 */
public interface Recycable
{
	/**
	 * Reinitialization interface method. The implementing class should perform all steps to clear the object to an initial state.
	 * This method is called by the Recycler object to prepare the object when a Get event happens.
	 * 
	 * @param params Optional parameters, which will be passed to the reinitializing method
	 */
	public void Recycle(Object ... params);
}
