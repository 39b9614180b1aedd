// Stand-in for the platform's BOTP row id (the real platform is not here): entity, bill and entry row of one side of a link.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
