// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): a number item (a long value).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;

public class wNumber extends wObject
{
    private final long value;

    public wNumber(String l_key, long l_value)
    {
        super(l_key);
        value = l_value;
    }

    @Override
    public Long getLong()
    {
        return value;
    }

    @Override
    public Integer getInteger()
    {
        return (int)value;
    }

    @Override
    public Boolean getBoolean()
    {
        return 0 != value;
    }

    @Override
    public String getString()
    {
        return String.valueOf(value);
    }

    @Override
    public Object get_value()
    {
        return value;
    }

    @Override
    protected byte get_tag()
    {
        return TAG_NUMBER;
    }

    @Override
    protected void write_value(DataOutputStream l_dos) throws IOException
    {
        l_dos.writeLong(value);
    }

    @Override
    protected void to_json(StringBuilder l_sb, String l_skip_key)
    {
        l_sb.append(value);
    }

    @Override
    protected boolean value_equals(wObject l_other)
    {
        return value == ((wNumber)l_other).value;
    }

    @Override
    protected int value_hash()
    {
        return Long.hashCode(value);
    }
}
