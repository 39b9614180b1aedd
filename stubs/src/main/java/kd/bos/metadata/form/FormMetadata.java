// Stand-in for the platform's form metadata: a flat list of every control, built from metadata/<number>.json (the real platform is not here).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    // The form root, header fields, entries and their columns, all in one list.
    public List<ControlAp<?>> getItems() {
        return items;
    }

    // Resolves each field control to its field and each entry control to its entry.
    public void bindEntityMetadata(EntityMetadata entity) {
        for (ControlAp<?> ap : items) {
            if (ap instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ap;
                EntryEntity entry = entity.getEntries().get(entryAp.getKey());
                entryAp.setEntry(entry);
                for (ControlAp<?> col : entryAp.getItems()) {
                    if (col instanceof EntryFieldAp && entry != null) {
                        ((EntryFieldAp) col).setField(entry.getFields().get(col.getKey()));
                    }
                }
            } else if (ap instanceof FieldAp && !(ap instanceof EntryFieldAp)) {
                ((FieldAp) ap).setField(entity.getFields().get(ap.getKey()));
            }
        }
    }
}
