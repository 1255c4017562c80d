package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import c5277_interfaces.instances.Instance;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * An item of the project or of the scenarios block: an id (wDict.ID) and an optional name
 * (wDict.NAME); two items are equal when they are of the same class and describe the same content.
 */
public abstract class ProjectItem
{
    protected c5277_instance root_inst;
    protected long id;
    protected String name;

    public ProjectItem(c5277_instance l_root_inst, wObject l_wobj)
    {
        root_inst = l_root_inst;
        // ID is required; when it is missing, need throws IllegalArgumentException.
        id = need(l_wobj, wDict.ID).getLong();
        name = l_wobj.contains(wDict.NAME) ? l_wobj.get(wDict.NAME).getString() : null;
    }

    public long get_id()
    {
        return id;
    }

    public String get_name()
    {
        return name;
    }

    public abstract wObject get_wobjs() throws Exception;

    public boolean equals(ProjectItem l_item)
    {
        if(null == l_item || getClass() != l_item.getClass())
        {
            return false;
        }
        try
        {
            // Compares the serialised objects, so equality covers every written field, the id and
            // name included.
            return get_wobjs().equals(l_item.get_wobjs());
        }
        catch(Exception ex)
        {
            // A serialisation failure is logged and counts as not equal.
            log(ELogType.ERR, ex);
            return false;
        }
    }

    /**
     * The item's own object started with ID and NAME; subclasses add the rest.
     */
    protected wObject new_wobjs(String l_key)
    {
        // Items written as array elements pass a null key; ScenarioGroup passes its own.
        wObject w_result = new wObject(l_key);
        w_result.add(new wNumber(wDict.ID, id));
        if(null != name)
        {
            w_result.add(new wString(wDict.NAME, name));
        }
        return w_result;
    }

    /**
     * A new instance of the library of the given type and id, or null.
     */
    protected Instance load(EContentType l_type, int l_id)
    {
        return root_inst.get_loader().create_instance(l_type, l_id, root_inst);
    }

    protected void log(ELogType l_type, Object l_record)
    {
        root_inst.log(l_type, toString(), l_record);
    }

    /**
     * The item under a key that must be there.
     */
    static wObject need(wObject l_wobj, String l_key)
    {
        wObject result = l_wobj.get(l_key);
        if(null == result)
        {
            // The whole received object is printed as JSON.
            throw new IllegalArgumentException("No " + l_key + " in " + l_wobj.toJSON(null));
        }
        return result;
    }

    static boolean get_flag(wObject l_wobj, String l_key, boolean l_default)
    {
        return l_wobj.contains(l_key) ? l_wobj.get(l_key).getBoolean() : l_default;
    }

    @Override
    public String toString()
    {
        // For example "Device 7 'Pump'", or "Device 7" without a name.
        return getClass().getSimpleName() + " " + id + (null == name ? "" : " '" + name + "'");
    }
}
