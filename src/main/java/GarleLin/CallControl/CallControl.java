/*
 * Java front for native call control: a lazily created single instance holds the codec numbers and
 * native methods to start a call, end it by call reference and send DTMF digits. Codec values are
 * instance fields, not static, so they are read through getInstance().
 */
package GarleLin.CallControl;

public class CallControl {
	private static CallControl m_cInstance = null;
	
	// the codec types
    public final int Codec_G726=4;    
    public final int Codec_iLBC=7;     
    public final int Codec_Silk_8khz=9;     
    public final int Codec_Silk_12khz=10;   
    public final int Codec_Silk_16khz=11;   
    public final int Codec_AMR_OA_12K2=12;
    public final int Codec_AMR_OA_10K2=13;
    public final int Codec_AMR_OA_7K95=14;
    public final int Codec_AMR_OA_7K4 =15;
    public final int Codec_AMR_OA_6K7=16;    
    public final int Codec_AMR_OA_5K9=17;
    public final int Codec_AMR_OA_5K15=18;
    public final int Codec_AMR_OA_4K75=19;
    public final int Codec_OPUS = 30;
    public final int Codec_AMR_NB_OA = 31;
    public final int Codec_AMR_WB_OA = 33;
    public final int Codec_SILK = 35;  
    /**
     * Private value -1; callers reach it only through the two-argument StartCall.
     */
    private final int Codec_AllSupported = -1;  

	private CallControl() 	{ }
	
	public static CallControl getInstance()
	{
		if (m_cInstance == null)
		  m_cInstance = new CallControl();
		  return m_cInstance;
	}

	public int StartCall(int[] iSystemReference, String sBNummer) {
		// Forwards to the native overload, leaving the codec open to every supported type.
		int iRetVal=StartCall(iSystemReference, sBNummer, Codec_AllSupported);
		return iRetVal;
	}
	public native int StartCall(int[] iSystemReference, String sBNummer, int iCodecType);
	
	public native int EndCall(int iCallReference);
	
	public native int SendDtmf(int iCallReference,String sDtmfDigits);
	
	public native boolean IsVoipCallAllowed();
	

}
