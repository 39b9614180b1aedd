// Stand-in for the platform's BOTP link tracker (the real platform is not here): reads the links kept by MemoryStore.addLink.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.MemoryStore;

public class BFTrackerServiceHelper {

    // The direct source rows of the given rows of entityNumber: getId() is the given row, getSId() its source.
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return rows(MemoryStore.links(3, entityNumber, null, entryIds));
    }

    // The direct target rows of the given rows of entityNumber: getId() is the target row, getSId() the given row.
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        return rows(MemoryStore.links(0, entityNumber, billIds, entryIds == null || entryIds.length == 0 ? null : entryIds));
    }

    // Stand-in only: records a link source row -> target row (same as MemoryStore.addLink).
    public static void addLink(String srcEntity, Long srcBillId, Long srcEntryId, String tgtEntity, Long tgtBillId, Long tgtEntryId) {
        MemoryStore.addLink(srcEntity, srcBillId, srcEntryId, tgtEntity, tgtBillId, tgtEntryId);
    }

    private static List<BFRow> rows(List<Object[]> links) {
        List<BFRow> rows = new ArrayList<>();
        for (Object[] l : links) {
            rows.add(new BFRow(new BFRowId((Long) l[5]), new BFRowId((Long) l[2])));
        }
        return rows;
    }
}
