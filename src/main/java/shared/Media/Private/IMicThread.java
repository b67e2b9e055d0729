package shared.Media.Private;

/* --------------------------------------------------------------------------- */
/* IMicThread */

/*  Interface class that provides the function IMicThread_Stopped().
 *  The class CMicThread will call IMicThread_Stopped() when the
 *  microphone thread ends. The call is asynchronously. */

/* --------------------------------------------------------------------------- */
public interface IMicThread
{
	/**
	 * Called from the microphone thread as it ends, with CLock held, unless Cancel cleared the
	 * interface.
	 */
	void IMicThread_Stopped();
}
