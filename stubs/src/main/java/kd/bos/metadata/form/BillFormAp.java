// Stand-in for the platform's bill form root control (the real platform is not here).
package kd.bos.metadata.form;

public class BillFormAp extends ContainerAp<BillFormAp> {

    public BillFormAp(String id, String key) {
        super(id, key);
    }
}
