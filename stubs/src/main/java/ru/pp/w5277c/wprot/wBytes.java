// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): a bytes item (rendered as hex in JSON).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class wBytes extends wObject
{
    private final byte[] value;

    public wBytes(String l_key, byte[] l_value)
    {
        super(l_key);
        value = l_value;
    }

    @Override
    public byte[] getBytes()
    {
        return value;
    }

    @Override
    public Object get_value()
    {
        return value;
    }

    @Override
    protected byte get_tag()
    {
        return TAG_BYTES;
    }

    @Override
    protected void write_value(DataOutputStream l_dos) throws IOException
    {
        write_bytes(l_dos, value);
    }

    @Override
    protected void to_json(StringBuilder l_sb, String l_skip_key)
    {
        if(null == value)
        {
            l_sb.append("null");
            return;
        }
        l_sb.append('"');
        for(byte b : value)
        {
            l_sb.append(String.format("%02x", b & 0xff));
        }
        l_sb.append('"');
    }

    @Override
    protected boolean value_equals(wObject l_other)
    {
        return Arrays.equals(value, ((wBytes)l_other).value);
    }

    @Override
    protected int value_hash()
    {
        return Arrays.hashCode(value);
    }
}
