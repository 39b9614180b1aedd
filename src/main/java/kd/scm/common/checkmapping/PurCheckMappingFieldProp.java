/*
 * A serializable holder for one field-mapping row: an id, a target-object column with its number,
 * and a source-bill column with its number. It has no logic of its own; the getters and setters
 * read and write the five fields directly.
 */
package kd.scm.common.checkmapping;

public final class PurCheckMappingFieldProp implements java.io.Serializable {

    private static final long serialVersionUID = -436283988122884086L;
    private String id;
    private String targetobjcol;
    private String targetobjcolno;
    private String sourcebillcolno;
    private String sourcebillcol;

    /**
     * Leaves every field null until the setters are called.
     */
    public PurCheckMappingFieldProp() {

    }

    /**
     * Argument order puts sourcebillcol before sourcebillcolno, which differs from the field
     * declaration order, so match callers to the parameters.
     */
    public PurCheckMappingFieldProp(String id, String targetobjcol, String targetobjcolno, String sourcebillcol,
            String sourcebillcolno) {
        this.id = id;
        this.targetobjcol = targetobjcol;
        this.targetobjcolno = targetobjcolno;
        this.sourcebillcol = sourcebillcol;
        this.sourcebillcolno = sourcebillcolno;
    }

    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getTargetobjcol() {

        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {

        this.targetobjcol = targetobjcol;
    }

    public String getTargetobjcolno() {

        return targetobjcolno;
    }

    public void setTargetobjcolno(String targetobjcolno) {

        this.targetobjcolno = targetobjcolno;
    }

    public String getSourcebillcolno() {

        return sourcebillcolno;
    }

    public void setSourcebillcolno(String sourcebillcolno) {

        this.sourcebillcolno = sourcebillcolno;
    }

    public String getSourcebillcol() {

        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {

        this.sourcebillcol = sourcebillcol;
    }

}
