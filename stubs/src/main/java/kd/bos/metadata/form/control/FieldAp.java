// Stand-in for the platform's header field control metadata (the real platform is not here).
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private Field<?> field;

    public FieldAp(String id, String key) {
        super(id, key);
    }

    // Set when the form is bound to its entity metadata.
    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }
}
