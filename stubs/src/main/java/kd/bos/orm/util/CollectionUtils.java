// Stand-in for the platform's collection helper kd.bos.orm.util.CollectionUtils (the real platform is not here).
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
