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
}
