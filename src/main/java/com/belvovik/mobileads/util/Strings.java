package com.belvovik.mobileads.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Strings {
    public static String fromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The bytes are decoded once, at the end, with the platform default charset, so a
        // character split across two 4096-byte reads stays whole.
        for (int n; (n = inputStream.read(b)) != -1;) {
            out.write(b, 0, n);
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
