// Stand-in for the platform's before-operation event arguments (the real platform is not here).
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {

    public boolean cancel;
    private String cancelMessage;

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
