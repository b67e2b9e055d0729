/*
 * Stand-in for the native voice engine libGarleLin: its state register (GarleLin.Overview.StateRegister), where the
 * app sets values per group and key, and its view of them (StateView): the groups with their current values, and
 * each change with its time.
 */
package libgarlelin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

@Implements(value = StateRegister.class, isInAndroidSdk = false)
public class ShadowStateRegister
{
	// group to key to value, and every change, oldest first
	private static final Map<String, Map<String, String>> mGroups = new TreeMap<String, Map<String, String>>();
	private static final List<StateView.StateChange> mChanges = new ArrayList<StateView.StateChange>();

	@Implementation
	protected void Set(String sGroup, String sKey, String sValue)
	{
		synchronized (mGroups)
		{
			Map<String, String> keyValues = mGroups.computeIfAbsent(sGroup, g -> new TreeMap<String, String>());
			if (!Objects.equals(sValue, keyValues.put(sKey, sValue)))
			{
				mChanges.add(new StateView.StateChange(new Date(), sGroup, sKey, sValue));
			}
		}
	}

	@Implements(value = StateView.class, isInAndroidSdk = false)
	public static class ShadowStateView
	{
		@Implementation
		protected StateView.StateChange[] GetStateChanges(int seconds)
		{
			Date since = new Date(System.currentTimeMillis() - seconds * 1000L);
			List<StateView.StateChange> changes = new ArrayList<StateView.StateChange>();
			synchronized (mGroups)
			{
				for (StateView.StateChange change : mChanges)
				{
					if (!change.pointOfTime.before(since))
					{
						changes.add(change);
					}
				}
			}
			return changes.toArray(new StateView.StateChange[0]);
		}

		@Implementation
		protected StateView.Group[] GetGroups()
		{
			List<StateView.Group> groups = new ArrayList<StateView.Group>();
			synchronized (mGroups)
			{
				for (Map.Entry<String, Map<String, String>> group : mGroups.entrySet())
				{
					List<StateView.KeyValue> keyValues = new ArrayList<StateView.KeyValue>();
					for (Map.Entry<String, String> keyValue : group.getValue().entrySet())
					{
						keyValues.add(new StateView.KeyValue(keyValue.getKey(), keyValue.getValue()));
					}
					groups.add(new StateView.Group(group.getKey(), keyValues.toArray(new StateView.KeyValue[0])));
				}
			}
			return groups.toArray(new StateView.Group[0]);
		}
	}
}
