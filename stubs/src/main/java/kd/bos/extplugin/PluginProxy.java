// Stand-in for the platform's extension-point proxy; no extensions are registered, so it holds the default (the real platform is not here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>(1);

    private PluginProxy(T defaultImpl) {
        if (defaultImpl != null) {
            plugins.add(defaultImpl);
        }
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
