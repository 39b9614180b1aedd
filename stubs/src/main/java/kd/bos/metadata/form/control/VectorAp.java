// Stand-in for the platform's VectorAp control metadata; the metadata files make none (the real platform is not here).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {

    public VectorAp(String id, String key) {
        super(id, key);
    }
}
