/*
 * Computes the MD5 digest of a file by streaming it in 1 KB chunks and renders it as lowercase
 * hex; the stream is closed in finally even when reading fails.
 */
package com.caltaren.app.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checksum {

    public static byte[] createChecksum(String filename) throws IOException, NoSuchAlgorithmException {
        InputStream fis = null;
        try {
            fis = new FileInputStream(filename);

            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                // read can return 0, so only positive counts feed the digest; -1 ends the loop.
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return digest.digest();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    public static String getMD5Checksum(String filename) throws IOException, NoSuchAlgorithmException {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
            // the zero padding: byte 0x0a gives "10a", then "0a". A 16-byte digest gives 32
            // characters.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }
}
