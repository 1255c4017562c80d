package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ECommandType;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The commands a device has still to run, in the order they came.
 */
public class CommandsContainer
{
    private final LinkedList<Command> commands = new LinkedList<>();

    /**
     * A CANCEL command drops the pending commands of its channel instead of being kept.
     */
    public synchronized void add(Command l_command)
    {
        // CANCEL is never stored. It removes the earlier pending commands whose channel number
        // matches.
        if(ECommandType.CANCEL == l_command.get_type())
        {
            cancel(l_command.get_num());
        }
        else
        {
            commands.add(l_command);
        }
    }

    public synchronized void cancel(int l_channel)
    {
        Iterator<Command> it = commands.iterator();
        while(it.hasNext())
        {
            if(l_channel == it.next().get_num())
            {
                it.remove();
            }
        }
    }

    /**
     * Takes all pending commands out.
     */
    public synchronized LinkedList<Command> take()
    {
        // Copying and clearing under the same lock means a concurrent add lands in this batch or
        // the next one. It is never lost and never taken twice.
        LinkedList<Command> result = new LinkedList<>(commands);
        commands.clear();
        return result;
    }
}
