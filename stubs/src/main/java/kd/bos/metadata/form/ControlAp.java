// Stand-in for the platform's form control metadata (the real platform is not here).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private final String id;
    private final String key;

    public ControlAp(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    // The metadata files carry no display names, so a control is named by its key.
    public LocaleString getName() {
        return new LocaleString(key);
    }
}
