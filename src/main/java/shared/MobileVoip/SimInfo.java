/*
 * Wraps a TelephonyManager to report SIM presence, roaming, and a number taken from the start of
 * the subscriber id.
 */
package shared.MobileVoip;

import android.telephony.TelephonyManager;

public class SimInfo {

    private TelephonyManager _telMgr;

    public SimInfo(TelephonyManager telMgr) {
        _telMgr = telMgr;
    }

    public boolean isSimPresent() {
        return _telMgr.getSubscriberId() != null;
    }

    public int getIsoCountryCode() {
        int ret = -1;
        String sImsi = _telMgr.getSubscriberId();

        if (sImsi != null && sImsi.length() >= 4) {
            try {
                // Parses the first three digits of the subscriber id, and returns -1 when the id
                // is null, shorter than four characters, or not numeric.
                ret = Integer.parseInt(sImsi.substring(0, 3));
            } catch (NumberFormatException ex) {
                ret = -1;
            }
        }
        return ret;
    }

    public boolean isRoaming() {
        return _telMgr.isNetworkRoaming();
    }
}
