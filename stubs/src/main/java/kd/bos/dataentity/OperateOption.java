// Stand-in for the platform's operation options (the real platform is not here): the code passes them and sets none.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
