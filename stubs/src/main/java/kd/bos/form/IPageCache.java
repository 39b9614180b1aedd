// Stand-in for the platform's per-page cache (the real platform is not here).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);
}
