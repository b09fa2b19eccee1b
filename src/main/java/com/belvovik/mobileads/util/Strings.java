package com.belvovik.mobileads.util;

import java.io.IOException;
import java.io.InputStream;

public class Strings {
    public static String fromStream(InputStream inputStream) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        // Each 4096-byte chunk is decoded on its own with the platform default charset.
        for (int n; (n = inputStream.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        // The stream is closed only after read returns -1. The caller does not need to close it in
        // the success case.
        inputStream.close();

        return out.toString();
    }

    public static boolean isEmpty(String text) {
        return text != null && text.length() == 0;
    }
}
