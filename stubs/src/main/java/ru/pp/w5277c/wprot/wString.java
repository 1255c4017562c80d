// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): a string item (UTF-8 on the wire).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class wString extends wObject
{
    private final String value;

    public wString(String l_key, String l_value)
    {
        super(l_key);
        value = l_value;
    }

    @Override
    public String getString()
    {
        return value;
    }

    @Override
    public byte[] getBytes()
    {
        return null == value ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object get_value()
    {
        return value;
    }

    @Override
    protected byte get_tag()
    {
        return TAG_STRING;
    }

    @Override
    protected void write_value(DataOutputStream l_dos) throws IOException
    {
        write_bytes(l_dos, getBytes());
    }

    @Override
    protected void to_json(StringBuilder l_sb, String l_skip_key)
    {
        json_string(l_sb, value);
    }

    @Override
    protected boolean value_equals(wObject l_other)
    {
        return Objects.equals(value, ((wString)l_other).value);
    }

    @Override
    protected int value_hash()
    {
        return Objects.hashCode(value);
    }
}
