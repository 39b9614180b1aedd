/*
 * Loads a scm_jointchannel row by its id given as text, returning null for a blank id or when no
 * row matches.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 对接通道
 */
public class SystemJointChannelHelper {

    /**
     * 对接通道数据（含 jointchanneltype.jointsystemtype，"self" 为本系统），无则返回 null
     */
    public static DynamicObject getJointChannelData(String channelId) {
        // Blank or null ids return null before any query is run.
        if (channelId == null || channelId.trim().isEmpty()) {
            return null;
        }
        // A non-numeric id makes Long.valueOf throw a NumberFormatException.
        DynamicObject[] channels = BusinessDataServiceHelper.load("scm_jointchannel", "id,number,name,jointchanneltype",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(channelId.trim())) });
        // Only the first loaded channel is returned.
        return channels.length == 0 ? null : channels[0];
    }
}
