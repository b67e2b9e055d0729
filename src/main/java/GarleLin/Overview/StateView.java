/*
 * Shared eagerly created object whose native methods return snapshots as plain holder objects:
 * groups of key-value pairs, and timestamped changes each naming a group, key and value.
 */
package GarleLin.Overview;

import java.util.Date;

public class StateView
{
  public static StateView instance = new StateView();

  public static class Group
  {
    public String name;
    public KeyValue[] keyValues;

    public Group(String n, KeyValue[] kv)
    { name = n; keyValues = kv;}
  }
  public static class KeyValue
  {
    public String key;
    public String value;

    public KeyValue(String k, String v)
    {  key = k; value = v;}
  }
  /**
   * Holds one change flat, with its own group name, key and value, rather than nesting a KeyValue
   * inside a Group.
   */
  public static class StateChange
  {
    public Date pointOfTime;
    public String groupName;
    public String key;
    public String value;

    public StateChange(Date t, String g, String k, String v)
    {
      pointOfTime = t;
      groupName = g;
      key = k;
      value = v;
    }
  }

  public native StateChange[] GetStateChanges(int seconds);
  public native Group[] GetGroups();
}
