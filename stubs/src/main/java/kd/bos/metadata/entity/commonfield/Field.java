// Stand-in for the platform's field metadata (the real platform is not here).
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    private final String id;
    private final String key;

    public Field(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
