// Stand-in for the platform's BOTP row id (the real platform is not here): the entry row of one side of a link.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long entryId;

    public BFRowId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
