/*
 * Builds a device identifier string, preferring the telephony device ID and falling back to the
 * Android ID. The telephony ID is accepted only if it is not all zeros and its fifteenth digit
 * matches a check digit computed from the first fourteen; it then gets an "I" suffix. getCode
 * uppercases whichever value it returns.
 */
package com.ellarix.hoda.helper;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class HwCode {
    Context context;

    public HwCode(Context _context) {
        this.context = _context;
    }

    /**
     * Luhn check digit: every second digit is doubled, the decimal digits of all results are
     * summed, and cs is what brings the sum to a multiple of ten. For "11111111111111" the digits
     * become seven 1s and seven 2s, the sum is 21, and the check digit is 9. Returns -1 unless the
     * input is exactly 14 characters; a non-digit throws NumberFormatException.
     */
    private int GetCheckSumDigit(String imei) {
        int result = -1;
        if (imei.length() == 14) {
            String temp = "";
            char[] val = new char[imei.length()];
            imei.getChars(0, imei.length(), val, 0);
            for (int i = 0; i < val.length; i++) {
                String vc = "" + val[i];
                if ((i + 1) % 2 == 0) {
                    int x = Integer.parseInt("" + val[i]);
                    x *= 2;
                    // A doubled 8 becomes "16", which the second loop counts as 1 + 6.
                    vc = x + "";
                }
                temp += vc;
            }
            char[] val2 = new char[temp.length()];
            temp.getChars(0, temp.length(), val2, 0);
            int res = 0;
            for (int i = 0; i < temp.length(); i++)
                res += Integer.parseInt("" + val2[i]);
            int cs = 0;
            while ((res + cs) % 10 != 0)
                cs++;
            result = cs;
        }
        return result;
    }

    /**
     * Returns null when no ID is available or anything throws, including an ID shorter than 15
     * characters. Returns "" when the ID is all zeros or fails the check digit, and otherwise the
     * ID with "I" appended.
     */
    private String GetIMEI() {
        String res = "";
        try {
            int CSD = 0;
            TelephonyManager ts = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            res = ts.getDeviceId();
            if (res != null)
                CSD = GetCheckSumDigit(res.substring(0, 14));
            else return null;
            if (res == null || res.isEmpty()) return res;
            if (res.compareTo("000000000000000") == 0) {
                return "";
            }
            char a = res.charAt(14);
            if (Character.getNumericValue(a) != CSD)
                return "";
            res += "I";
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    private String GetAndroidID() {
        String res;
        try {
            res = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * A null or an empty telephony result both lead to the Android ID fallback, and the result can
     * still be null if that lookup fails too.
     */
    public String getCode() {
        String RES = GetIMEI();
        if (RES == null || RES.isEmpty()) {
            RES = GetAndroidID();
        }
        if (RES != null && !RES.isEmpty()) {
            RES = RES.toUpperCase();
        }
        return RES;
    }
}
