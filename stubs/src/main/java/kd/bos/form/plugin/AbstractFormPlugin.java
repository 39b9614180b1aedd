// Stand-in for the platform's base form plug-in (the real platform is not here).
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
