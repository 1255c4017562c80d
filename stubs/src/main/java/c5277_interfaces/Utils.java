// Replacement of the outside device-library API (c5277_interfaces): hex and Base64 helpers.
package c5277_interfaces;

import java.util.Base64;
import java.util.HexFormat;

public class Utils
{
    public static byte[] parseHexBinary(String l_str)
    {
        return HexFormat.of().parseHex(l_str);
    }

    public static String printHexBinary(byte[] l_data)
    {
        return HexFormat.of().withUpperCase().formatHex(l_data);
    }

    public static byte[] parseBase64Binary(String l_str)
    {
        return Base64.getDecoder().decode(l_str.trim());
    }
}
