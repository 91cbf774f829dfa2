package com.beltanex.sdk;

import android.util.Base64;

/**
 * The SIP password comes as Base64 of its UTF-8 bytes XORed with the app token.
 */
final class FYNativeHelper {
    static String decryptPwd(String enc) throws Exception {
        byte[] data = Base64.decode(enc, Base64.NO_WRAP);
        byte[] key = FYClient.instance().getAppToken().getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, "UTF-8");
    }
}
