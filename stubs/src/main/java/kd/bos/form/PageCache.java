// Stand-in page cache: a plain map, one per page (the real platform is not here).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getBigObject(String key) {
        return values.get(key);
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }
}
