package shared.Media.Private;

/* --------------------------------------------------------------------------- */
/* ISpeakerThread */

/* */
/* Interface class with the function ISpeakerThread_Stopped(boolean bError). */
/* The class CSpeakerThread will call ISpeakerThread_Stopped() when the */
/* speaker thread ends, telling whether an error occurred. The call is */
/* asynchronously. */
/* */
/* --------------------------------------------------------------------------- */
public interface ISpeakerThread
{
	// this is called by the SpeakerThread before it exits
	void ISpeakerThread_Stopped(boolean bError);
}
