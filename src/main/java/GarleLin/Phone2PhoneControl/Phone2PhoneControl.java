/*
 * Singleton bridge to native phone-to-phone call control, created and natively initialised on
 * first use. Native methods start, end and query calls by system reference. SetCallInformation
 * stores a call snapshot, and GetInformation hands that snapshot back only when the native query
 * succeeds.
 */
package GarleLin.Phone2PhoneControl;

import shared.MobileVoip.Debug;

public class Phone2PhoneControl
{
    private static Phone2PhoneControl m_cInstance = null;

    /**
     * Returns the single instance, creating and initialising it on first use.
     *
     * @return Phone2PhoneControl The instance of itself.
     */
    public static Phone2PhoneControl getInstance()
    {
        // Init runs only once, straight after construction, on the first call.
        if (m_cInstance == null)
        {
            m_cInstance = new Phone2PhoneControl();
            m_cInstance.Init();
        }

        return m_cInstance;
    }

    /**
     * Shared snapshot written by SetCallInformation and read by GetInformation; it stays null
     * until the first store.
     */
    private IPhone2PhoneControl.CallInformation lastCallInformation = null;

    private Phone2PhoneControl()
    {
    }

    /**
     * Acquire current billing information.
     *
     * @return null if the information is not available otherwise the current billing information.
     */
    public IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference)
    {
        int iResult = GetCallInformation(iSystemReference);
        Debug.Trace(this, "GetCallInformation result=%d, iSystemReference=%d", iResult, iSystemReference);
        // Only a native result of 0 returns the stored snapshot, which may still be null or not
        // belong to iSystemReference; any other value, such as 1, returns null.
        return (iResult == 0) ? lastCallInformation : null;
    }

    public native void Init();

    private native int GetCallInformation(int iSystemReference);

    public native boolean IsPhone2PhoneAllowed();

    public native int EndCall(int iSystemReference);

    public native int StartCall(int[] piSystemReference, String sANumber, String sBNumber);

    public void SetCallInformation(String ANr, int AState, int AConnectedSecs, boolean AChargeValid, long ASetupCharge, long ATariff, int AInterval,
                                    String BNr, int BState, int BConnectedSecs, boolean BChargeValid, long BSetupCharge, long BTariff, int BInterval)
    {
        Debug.Trace(this, "ANr=%s, AState=%d, AConnectedSecs=%d, BNr=%s, BState=%d, BConnectedSecs=%d", ANr, AState, AConnectedSecs, BNr, BState, BConnectedSecs);
        // A state outside 0 to 3 makes PhoneState.parse throw InvalidParameterException, which
        // keeps the previous snapshot.
        lastCallInformation = new IPhone2PhoneControl.CallInformation(ANr, AState, AConnectedSecs, AChargeValid, ASetupCharge, ATariff, AInterval, BNr, BState, BConnectedSecs, BChargeValid, BSetupCharge, BTariff, BInterval);
    }
}
