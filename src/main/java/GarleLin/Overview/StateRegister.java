/*
 * Shared eagerly created object that stores string values under a group and key natively and can
 * clear everything, one group or one key.
 */
package GarleLin.Overview;

public class StateRegister
{
  public static StateRegister instance = new StateRegister();
  public native void Set(String sGroup, String sKey, String sValue);

  /**
   * Numeric overloads turn the value into text and pass it to the native string Set, e.g. 5
   * becomes "5" and 1.0 becomes "1.0".
   */
  public void  Set(String sGroup, String sKey, int iValue) { Set(sGroup, sKey, Integer.toString(iValue)); }
  public void  Set(String sGroup, String sKey, double dValue) { Set(sGroup, sKey, Double.toString(dValue)); }
  public void  Set(String sGroup, String sKey, long lValue) { Set(sGroup, sKey, Long.toString(lValue)); }

  public native void ResetAll();
  public native void ResetGroup(String sGroup);
  public native void ResetGroupKey(String sGroup, String sKey);

}
