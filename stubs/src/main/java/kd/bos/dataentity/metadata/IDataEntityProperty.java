// Stand-in for the platform's entity property interface (the real platform is not here).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    void setValue(Object dataEntity, Object value);
}
