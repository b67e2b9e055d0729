package shared.MobileVoip;

/**
 * Allows to subscribe for broadcasts
 */
public interface BroadcastSubscription {

	/**
	 * Registers intentReceiver to be called for broadcasts with this action id.
	 */
	public void Add(String actionId, MobileApplicationBroadcastReceiver.IntentReceiver intentReceiver);
	
}
