// Stand-in for the platform's container control metadata (the real platform is not here).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public ContainerAp(String id, String key) {
        super(id, key);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
