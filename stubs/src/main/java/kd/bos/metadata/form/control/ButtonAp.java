// Stand-in for the platform's ButtonAp control metadata; the metadata files make none (the real platform is not here).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {

    public ButtonAp(String id, String key) {
        super(id, key);
    }
}
