// Stand-in for the platform's entry column control metadata (the real platform is not here).
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public EntryFieldAp(String id, String key) {
        super(id, key);
    }
}
