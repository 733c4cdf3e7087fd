/*
 * Turns hexadecimal text into bytes, and filters a string down to its hexadecimal digits.
 */
package com.cyvifen.util;

public final class HexConverter 
{

    public static byte[] hexToBytes(String hex)
    {
        // Odd length gets a leading zero, so "abc" becomes "0abc" and decodes to {0x0A, 0xBC}.
        if (hex.length() % 2 != 0) {
            hex = "0"+hex;
        }
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++)
        {
            ret[i] = 0;
            for (int j = 0; j < 2; j++)
            {
                // Each byte takes two digits, high nibble first; a character that is not a hex
                // digit still shifts, leaving a zero nibble.
                ret[i] <<= 4;
                char c;
                if ((c = hex.toLowerCase().charAt(2 * i + j)) >= 'a' && c <= 'f')
                    ret[i] |= (byte)(c - 'a') + 10;
                else if (c >= '0' && c <= '9')
                    ret[i] |= (byte)(c - '0');
            }
        }
        return ret;
    }

    public static String stripNonHex(String data)
    {
        String ret = "";
        for (int i = 0; i < data.length(); i++)
        {
            char c;
            if ((c = data.toLowerCase().charAt(i)) >= 'a' && c <= 'f' || c >= '0' && c <= '9')
            {
                ret = ret+data.charAt(i);
            }
        }
        return ret;
    }
}
