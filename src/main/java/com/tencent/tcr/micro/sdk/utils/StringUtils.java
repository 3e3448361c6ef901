/*
 * Checks that a string has the shape of standard Base64, for example "abcd" or "abc="; null gives
 * false, and an empty string gives true since both groups may occur zero times.
 */
package com.tencent.tcr.micro.sdk.utils;

import java.util.regex.Pattern;

public class StringUtils {

    // standard Base64: groups of four characters, '=' padding only at the end
    private static final Pattern BASE64 =
            Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$");

    public static boolean checkForEncodeBase64(String str) {
        return str != null && BASE64.matcher(str).matches();
    }
}
