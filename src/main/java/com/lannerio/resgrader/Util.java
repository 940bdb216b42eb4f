/*
 * Small static helpers. getUid hashes build properties into a three-byte id, and binToReadable and
 * readableToBin convert bytes to and from hex text. Comb XORs two byte arrays, and velocityToGrade
 * maps a velocity to a letter band. The tests use the id, hex and XOR helpers together, for
 * example Comb(getUid(), key).
 */
package com.lannerio.resgrader;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Static helpers for the device id, the registration key and the grade. */
public class Util {

    /** This device's id: three bytes derived from android.os.Build, the same on every call. */
    public static byte[] getUid(){
        String build = Build.BRAND + Build.DEVICE + Build.MODEL + Build.FINGERPRINT;
        // The string is turned into bytes with the platform default charset; SHA-1 always gives 20
        // bytes, so indexes 0 to 2 exist.
        byte[] sha = getSha1Bytes(build.getBytes());
        return new byte[]{sha[0], sha[1], sha[2]};
    }

    /** Upper-case hex, two digits per byte, no separators. */
    public static String binToReadable(byte[] bin){
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps a negative byte to two digits, so -1 prints "FF".
        for(byte b : bin) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** Two hex digits per byte; "" gives an empty array. */
    public static byte[] readableToBin(String readable){
        // An odd length drops the last character; for example "ABC" gives one byte.
        byte[] bin = new byte[readable.length() / 2];
        for(int x = 0; x < bin.length; x++){
            // Character.digit returns -1 for a non-hex character instead of throwing, so "ZZ"
            // still yields a byte; upper- and lower-case hex letters are both accepted.
            bin[x] = (byte)(Character.digit(readable.charAt(2 * x), 16) * 16
                            + Character.digit(readable.charAt(2 * x + 1), 16));
        }
        return bin;
    }

    /** XOR byte for byte, as long as the longer input; a missing byte counts as 0. */
    public static byte[] Comb(byte[] a, byte[] b){
        byte[] res = new byte[Math.max(a.length, b.length)];
        for(int x = 0; x < res.length; x++){
            // For example {0x0A,0x05,3} and {0x05,0x0A} give {0x0F,0x0F,3}; XOR with an empty
            // array returns the other array's bytes.
            res[x] = (byte)((x < a.length ? a[x] : 0) ^ (x < b.length ? b[x] : 0));
        }
        return res;
    }

    public static byte[] getSha1Bytes(byte[] data){
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected; wrapping the
            // checked exception keeps callers free of it.
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long ms){
        try {
            // An interrupt ends the sleep early and is swallowed, which leaves the thread's
            // interrupt flag cleared.
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
        }
    }

    /** The grade for a sound velocity in m/s. */
    public static String velocityToGrade(double v){
        // Each band includes its lower edge: 4000 is A, 3999.9 is B, and anything below 3000 is D.
        if(v >= 4000) return "A";
        if(v >= 3500) return "B";
        if(v >= 3000) return "C";
        return "D";
    }
}
