package GarleLin.Sms;

/**
 * This class handles SMS.
 */
public class Sms
{
    private static Sms m_cInstance = null;

    /**
     * Returns the single instance, creating it on first use.
     *
     * @return Sms The instance of itself.
     */
    public static Sms getInstance()
    {
        // Unlike Phone2PhoneControl, creating the instance runs no native Init, and the
        // constructor does nothing.
        if (m_cInstance == null)
            m_cInstance = new Sms();

        return m_cInstance;
    }

    private Sms()
    {
    }

    public native boolean IsSmsAllowed();

    public native int SendSms(int[] piSystemReference, String sRecipientNumber, String sMessage);

    public native void SmsInfo(String sMsgRef, int[] aiMaxSmsLength, int[] aiEnterpriseLimit, int[] aiDailyLimit, int[] aiWeeklyLimit);
}
