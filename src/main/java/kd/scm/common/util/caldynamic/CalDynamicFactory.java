/*
 * Hands out a fresh CalDynamicImpl behind ICalDynamic on every createCal call.
 */
package kd.scm.common.util.caldynamic;

public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new CalDynamicImpl();
    }
}
