// Stand-in for the platform's field metadata (the real platform is not here).
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
}
