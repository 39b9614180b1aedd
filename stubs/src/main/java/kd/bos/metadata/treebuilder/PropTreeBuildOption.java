// Stand-in for the platform's options of a property tree (the real platform is not here).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includeEntryEntityAsKeyPrefix;
    private boolean includePKField;
    private boolean includeBDRefProp;
    private boolean includeBDPropPK;

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean value) {
        this.includeEntryEntityAsKeyPrefix = value;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean value) {
        this.includePKField = value;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean value) {
        this.includeBDRefProp = value;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean value) {
        this.includeBDPropPK = value;
    }
}
