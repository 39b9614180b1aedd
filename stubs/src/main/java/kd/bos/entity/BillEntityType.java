// Stand-in for the platform's bill entity type (the real platform is not here); every entity read from metadata is one.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
