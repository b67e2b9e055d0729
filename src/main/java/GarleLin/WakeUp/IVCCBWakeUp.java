package GarleLin.WakeUp;

/**
 * Implemented by the component that receives the wake-up identifier from above.
 */
public interface IVCCBWakeUp {
	
	/**
	 * Set wake up id from upper layer.
	 * @param sWakeUpIdentifier
	 */
	public void SetWakeUpIdentifier(String sWakeUpIdentifier);
}
