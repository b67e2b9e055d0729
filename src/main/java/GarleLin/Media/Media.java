package GarleLin.Media;

public class Media
{
  // Einziges Objekt der Klasse Media
  private static Media m_cInstance = null;

  // privater Constructor
  private Media(){}

  public static Media getInstance()
  {
    // Erst jetzt wird das Singleton Media Objekt erzeugt.
    if(m_cInstance == null)
    {
      m_cInstance = new Media();
      // Init runs only when the object is first created. Its return code is ignored, so a failed
      // init goes unnoticed here.
      m_cInstance.Init();
    }
    // m_cInstance ist das einzige Media Objekt.
    return m_cInstance;
  }

  public native int  Init();
  public native int  MicrophoneData(short aiSamples[], int iSamplesToProcess);
  /**
   * The caller allocates aiSamples. The method returns void, so the array is the only way data
   * comes back.
   */
  public native void GetSamplesForPlayer(int iSamples, short aiSamples[]);
  public native void SetMicrophoneGainPercentage(int iPercent);
  public native void MuteMicrophone(boolean bMute);
  public native void JavaAudioStopped();
  public native void SpeakerBufferPlayedEmptyDetected();
  public native void SwitchAudioMethod();

  public native void SetEchoCancellerTraceMaxBufferSize(int iCount);
  public native int  GetEchoCancellerSamplesPerFrame();
  /**
   * Frame data comes back only through the two arrays, and the boolean says whether a frame was
   * delivered.
   */
  public native boolean GetEchoCancellerTraceFrame(short[] iaNearEnd, short[] iaFarEnd);

}
