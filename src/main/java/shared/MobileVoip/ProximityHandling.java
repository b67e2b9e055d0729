/*
 * Decides from one proximity sensor event whether to hide the screen, show it or ignore the
 * reading. Min and max readings are kept in static fields across all calls, so each decision
 * depends on every earlier event.
 */
package shared.MobileVoip;

import android.hardware.SensorEvent;

import shared.Media.DeviceSpecific;

public class ProximityHandling {
    public enum EHideResult
    {
        Ignore,
        Hide,
        Show,
    }

    /**
     * Process-wide state shared by every caller, never reset, so the learned range only widens.
     */
    static float _fMinSeen = Float.POSITIVE_INFINITY;
    static float _fMaxSeen = 0;

    public static EHideResult HideMe(SensorEvent sEv){
        // A range of 5 gives a cap of 500; readings above it are ignored, and a negative cap or
        // one over 10000 is set to 10000.
        float maxAcceptedValue = sEv.sensor.getMaximumRange() * 100;
        if (maxAcceptedValue < 0 || maxAcceptedValue > 10000)
            maxAcceptedValue = 10000;
        if(sEv.values[0] > maxAcceptedValue)
            return EHideResult.Ignore;

        EHideResult erRet = EHideResult.Show;
        // Sensors with a maximum range of 1 report only near/far
        if(sEv.sensor.getMaximumRange() <= 1.01 && sEv.sensor.getMaximumRange() >= 0.99)
        {
            // The device-specific check swaps which side of the 0.99 cut counts as near.
            if(DeviceSpecific.Instance().invertProximitySensorValues(sEv))
                erRet = sEv.values[0] >= 0.99 ? EHideResult.Hide : EHideResult.Show;
            else
                erRet = sEv.values[0] >= 0.99 ? EHideResult.Show : EHideResult.Hide;
        }
        else
        {
            if (sEv.values[0] > _fMaxSeen)
                _fMaxSeen = sEv.values[0];
            if (sEv.values[0] < _fMinSeen)
                _fMinSeen = sEv.values[0];

            // The threshold is the midpoint of readings seen so far; with min 0 and max 8 it is 4,
            // so a reading of 3 hides. On the first event min equals max, so it shows.
            erRet = sEv.values[0] >= (_fMaxSeen + _fMinSeen) / 2 ? EHideResult.Show : EHideResult.Hide;
        }


        return erRet;
    }

}
