/*
 * Callback interface for starting and stopping microphone and speaker, audio method switches and
 * playout quality values.
 */
package GarleLin.Media;

public interface IMedia
{

  void IMediaStartMicrophoneAndSpeaker(int iSamplesPerSecond, int iChannels, boolean bForCallOut);
  void IMediaStopMicrophoneAndSpeaker();
  void IMediaAudioMethodSwitched();
  void IMediaStreamPlayoutQuality(int iQualityMeterValue);

}
