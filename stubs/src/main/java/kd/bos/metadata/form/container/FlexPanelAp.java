// Stand-in for the platform's flex panel control (the real platform is not here).
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<FlexPanelAp> {

    public FlexPanelAp(String id, String key) {
        super(id, key);
    }
}
