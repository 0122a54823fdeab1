// Replacement for the in-app billing helper's Base64 (outside code, not served): hands on to
// java.util.Base64.
package com.android.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
