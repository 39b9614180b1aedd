// Stand-in for the platform's form show types (the real platform is not here).
package kd.bos.form;

public enum ShowType {
    Modal
}
