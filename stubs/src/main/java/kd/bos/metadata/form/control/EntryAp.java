// Stand-in for the platform's entry grid control metadata; its items are the entry's columns (the real platform is not here).
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {

    private EntryEntity entry;

    public EntryAp(String id, String key) {
        super(id, key);
    }

    // Set when the form is bound to its entity metadata.
    public EntryEntity getEntry() {
        return entry;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }
}
