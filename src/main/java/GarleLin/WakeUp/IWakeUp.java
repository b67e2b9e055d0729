package GarleLin.WakeUp;

public interface IWakeUp{
	
	/**
	 * Out-parameter holder: the callee fills sRegistrationId in place.
	 */
	public static class WakeUpIdentifier
	{
		public String sRegistrationId;
	}
	
	/**
	 * Get wakeup id, filled into the given identifier.
	 * @param cWakeUpIdentifier
	 */
	public boolean IWakeUpGetWakeUpId( WakeUpIdentifier cWakeUpIdentifier);
}
