// Replacement of the outside wire-format library (ru.pp.w5277c.wprot): an array item (its items are rendered without keys).
package ru.pp.w5277c.wprot;

public class wArray extends wObject
{
    public wArray(String l_key)
    {
        super(l_key);
    }

    @Override
    protected byte get_tag()
    {
        return TAG_ARRAY;
    }

    @Override
    protected void to_json(StringBuilder l_sb, String l_skip_key)
    {
        l_sb.append('[');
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
            item.to_json(l_sb, l_skip_key);
        }
        l_sb.append(']');
    }
}
