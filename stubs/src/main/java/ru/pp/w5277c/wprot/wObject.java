// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): the keyed tree item (an object with items) and the binary codec.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

public class wObject
{
    public static final byte TAG_OBJECT = 1;
    public static final byte TAG_ARRAY = 2;
    public static final byte TAG_NUMBER = 3;
    public static final byte TAG_STRING = 4;
    public static final byte TAG_BYTES = 5;

    protected final String key;
    protected final LinkedList<wObject> items = new LinkedList<>();

    public wObject()
    {
        this(null);
    }

    public wObject(String l_key)
    {
        key = l_key;
    }

    public String get_key()
    {
        return key;
    }

    public void add(wObject l_item)
    {
        items.add(l_item);
    }

    public void put(wObject l_item)
    {
        for(int i = 0; i < items.size(); i++)
        {
            if(Objects.equals(items.get(i).key, l_item.key))
            {
                items.set(i, l_item);
                return;
            }
        }
        items.add(l_item);
    }

    public wObject get(String l_key)
    {
        for(wObject item : items)
        {
            if(Objects.equals(item.key, l_key))
            {
                return item;
            }
        }
        return null;
    }

    public boolean contains(String l_key)
    {
        return null != get(l_key);
    }

    public Collection<wObject> getItems()
    {
        return items;
    }

    public Long getLong()
    {
        return null;
    }

    public Integer getInteger()
    {
        return null;
    }

    public Boolean getBoolean()
    {
        return null;
    }

    public String getString()
    {
        return null;
    }

    public byte[] getBytes()
    {
        return null;
    }

    public Object get_value()
    {
        return null;
    }

    protected byte get_tag()
    {
        return TAG_OBJECT;
    }

    // Objects and arrays: count then the items; leaf classes override.
    protected void write_value(DataOutputStream l_dos) throws IOException
    {
        l_dos.writeInt(items.size());
        for(wObject item : items)
        {
            item.write_item(l_dos);
        }
    }

    protected final void write_item(DataOutputStream l_dos) throws IOException
    {
        l_dos.writeByte(get_tag());
        l_dos.writeBoolean(null != key);
        if(null != key)
        {
            l_dos.writeUTF(key);
        }
        write_value(l_dos);
    }

    public void write(OutputStream l_os) throws IOException
    {
        write_item(l_os instanceof DataOutputStream ? (DataOutputStream)l_os : new DataOutputStream(l_os));
    }

    public static wObject parse(InputStream l_is) throws Exception
    {
        return read_item(l_is instanceof DataInputStream ? (DataInputStream)l_is : new DataInputStream(l_is));
    }

    // Reads exactly one item, no read-ahead.
    static wObject read_item(DataInputStream l_dis) throws IOException, ParseException
    {
        byte tag = l_dis.readByte();
        String key = l_dis.readBoolean() ? l_dis.readUTF() : null;
        switch(tag)
        {
            case TAG_OBJECT:
            case TAG_ARRAY:
                wObject result = (TAG_OBJECT == tag ? new wObject(key) : new wArray(key));
                int count = l_dis.readInt();
                if(0 > count)
                {
                    throw new ParseException("negative item count " + count, 0);
                }
                for(int i = 0; i < count; i++)
                {
                    result.items.add(read_item(l_dis));
                }
                return result;
            case TAG_NUMBER:
                return new wNumber(key, l_dis.readLong());
            case TAG_STRING:
                byte[] str = read_bytes(l_dis);
                return new wString(key, null == str ? null : new String(str, StandardCharsets.UTF_8));
            case TAG_BYTES:
                return new wBytes(key, read_bytes(l_dis));
            default:
                throw new ParseException("unknown tag " + tag, 0);
        }
    }

    // int length (-1 is null) then the bytes.
    static byte[] read_bytes(DataInputStream l_dis) throws IOException, ParseException
    {
        int len = l_dis.readInt();
        if(-1 == len)
        {
            return null;
        }
        if(0 > len)
        {
            throw new ParseException("negative length " + len, 0);
        }
        byte[] result = l_dis.readNBytes(len);
        if(result.length != len)
        {
            throw new EOFException();
        }
        return result;
    }

    static void write_bytes(DataOutputStream l_dos, byte[] l_data) throws IOException
    {
        if(null == l_data)
        {
            l_dos.writeInt(-1);
        }
        else
        {
            l_dos.writeInt(l_data.length);
            l_dos.write(l_data);
        }
    }

    public String toJSON(String l_skip_key)
    {
        StringBuilder sb = new StringBuilder();
        to_json(sb, l_skip_key);
        return sb.toString();
    }

    // An array renders its items without keys.
    protected void to_json(StringBuilder l_sb, String l_skip_key)
    {
        boolean array = TAG_ARRAY == get_tag();
        l_sb.append(array ? '[' : '{');
        boolean first = true;
        for(wObject item : items)
        {
            if(null != l_skip_key && l_skip_key.equals(item.key))
            {
                continue;
            }
            if(!first)
            {
                l_sb.append(',');
            }
            first = false;
            if(!array)
            {
                json_string(l_sb, null == item.key ? "" : item.key);
                l_sb.append(':');
            }
            item.to_json(l_sb, l_skip_key);
        }
        l_sb.append(array ? ']' : '}');
    }

    static void json_string(StringBuilder l_sb, String l_str)
    {
        if(null == l_str)
        {
            l_sb.append("null");
            return;
        }
        l_sb.append('"');
        for(char ch : l_str.toCharArray())
        {
            switch(ch)
            {
                case '"': l_sb.append("\\\""); break;
                case '\\': l_sb.append("\\\\"); break;
                case '\n': l_sb.append("\\n"); break;
                case '\r': l_sb.append("\\r"); break;
                case '\t': l_sb.append("\\t"); break;
                default:
                    if(0x20 > ch)
                    {
                        l_sb.append(String.format("\\u%04x", (int)ch));
                    }
                    else
                    {
                        l_sb.append(ch);
                    }
            }
        }
        l_sb.append('"');
    }

    // Leaf classes compare their values here.
    protected boolean value_equals(wObject l_other)
    {
        return true;
    }

    protected int value_hash()
    {
        return 0;
    }

    @Override
    public boolean equals(Object l_obj)
    {
        if(this == l_obj)
        {
            return true;
        }
        if(null == l_obj || getClass() != l_obj.getClass())
        {
            return false;
        }
        wObject other = (wObject)l_obj;
        return Objects.equals(key, other.key) && items.equals(other.items) && value_equals(other);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass().getName(), key, items, value_hash());
    }

    @Override
    public String toString()
    {
        return toJSON(null);
    }
}
