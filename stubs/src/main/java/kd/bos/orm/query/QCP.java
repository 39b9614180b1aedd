// Stand-in for the platform's filter operator names (the real platform is not here).
package kd.bos.orm.query;

public final class QCP {

    public static final String in = "in";

    private QCP() {
    }
}
