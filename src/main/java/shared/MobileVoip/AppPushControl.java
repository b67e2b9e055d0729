/*
 * Push wake-up stub: it never supplies a wake-up id, always returning false, and Cancel does
 * nothing.
 */
package shared.MobileVoip;

import GarleLin.WakeUp.IWakeUp;

public class AppPushControl implements PushControl
{
	@Override
	public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpResult)
	{
		return false;
	}

	@Override
	public void Cancel()
	{
	}

}
