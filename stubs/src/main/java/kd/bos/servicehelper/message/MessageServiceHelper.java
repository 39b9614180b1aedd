/** Stand-in for the platform's message service (the real platform is not here): a sent message is kept in the store as a bos_message row. */
package kd.bos.servicehelper.message;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageServiceHelper {

    /** Keeps the message (keys named as bos_message fields) and returns its id. */
    public static Object sendMessage(Map<String, Object> message) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("bos_message");
        for (Map.Entry<String, Object> item : message.entrySet()) {
            msg.set(item.getKey(), item.getValue());
        }
        msg.set("createtime", new Date());
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] { msg });
        return ((DynamicObject) saved[0]).getPkValue();
    }
}
