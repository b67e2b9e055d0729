/*
 * Adds a Cancel operation to the wake-up contract it extends.
 */
package shared.MobileVoip;

import GarleLin.WakeUp.IWakeUp;

public interface PushControl extends IWakeUp
{
	void Cancel();
}
