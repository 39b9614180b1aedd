// Stand-in for the platform's BOTP link row (the real platform is not here): a row and its direct source row.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
