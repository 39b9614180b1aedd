// Stand-in for the platform's BarItemAp control metadata; the metadata files make none (the real platform is not here).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {

    public BarItemAp(String id, String key) {
        super(id, key);
    }
}
