/*
 * Builds the report for one echo from copies of the communicator's queues and the log. append()
 * writes it into a request body, and set_informed() hands the same lists back so the communicator
 * and the log release only those items. Orders are held in two lists with matching indexes: the
 * order itself, and the object written for it at snapshot time. order_informed can then tell
 * whether an order changed after it was sent.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

/**
 * Snapshot of what the communicator has to report (orders, inform messages and, while remote
 * logging is on, log records) for one echo. set_informed() drops exactly what was sent.
 */
public class Data
{
    private final c5277_instance root_inst;
    private final LinkedList<Order> orders = new LinkedList<Order>();
    /**
     * Same index as orders; holds null where the order's state could not be written.
     */
    private final LinkedList<wObject> orders_sent = new LinkedList<wObject>();
    private final LinkedList<InformMessage> messages;
    private final wArray w_messages = new wArray(wDict.MESSAGES);
    private LinkedList<LogRecord> records = null;
    private final wArray w_log = new wArray(wDict.LOG);

    public Data(c5277_instance l_root_inst)
    {
        root_inst = l_root_inst;
        Communicator communicator = root_inst.get_communicator();

        // An item whose state can't be written is still counted as sent, so it can't block the
        // queue.
        for(Order order : communicator.get_orders())
        {
            wObject w_order = null;
            try
            {
                w_order = order.get_wobjs();
            }
            catch(Exception ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
            }
            orders.add(order);
            orders_sent.add(w_order);
        }

        // The snapshot list itself is kept, so set_informed removes exactly these messages.
        messages = communicator.get_inform_messages();
        for(InformMessage message : messages)
        {
            try
            {
                add(w_messages, message.get_wobjs());
            }
            catch(Exception ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
            }
        }

        if(root_inst.get_log().get_remote_logging())
        {
            // Kept so set_informed hands back the same records that were written.
            records = root_inst.get_log().get_records();
            if(null != records)
            {
                for(LogRecord record : records)
                {
                    add(w_log, record.get_wobjs());
                }
            }
        }
    }

    private static void add(wObject l_array, wObject l_item)
    {
        if(null != l_item)
        {
            // Null items are skipped, so an order with a null state counts as sent but is not
            // written.
            l_array.add(l_item);
        }
    }

    public void append(wObject l_body)
    {
        wArray w_orders = new wArray(wDict.ORDERS);
        for(wObject w_order : orders_sent)
        {
            add(w_orders, w_order);
        }

        wObject w_data = new wObject(wDict.DATA);
        for(wArray array : new wArray[] {w_orders, w_messages, w_log})
        {
            // Empty arrays are left out, and DATA is added only when it holds something, so an
            // echo with nothing to report carries no DATA.
            if(!array.getItems().isEmpty())
            {
                w_data.add(array);
            }
        }
        if(!w_data.getItems().isEmpty())
        {
            l_body.add(w_data);
        }
    }

    public void set_informed()
    {
        Communicator communicator = root_inst.get_communicator();
        for(int index = 0; index < orders.size(); index++)
        {
            // Passes the snapshot state, so order_informed keeps any order that changed after the
            // snapshot.
            communicator.order_informed(orders.get(index), orders_sent.get(index));
        }
        communicator.messages_informed(messages);
        if(null != records)
        {
            root_inst.get_log().set_informed(records);
        }
    }

    @Override
    public String toString()
    {
        return "Data";
    }
}
