/*
 * Holds fixed settings; update_code is sent as AppId in update requests.
 */
package com.jx.util;

public class PeizhiFile {
    public final static String update_code = "YOUR_APP_ID";
    public final static boolean isNormalPhoneUpdate = false;
}
