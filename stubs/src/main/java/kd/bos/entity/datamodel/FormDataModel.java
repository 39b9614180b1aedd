// Stand-in concrete form data model, created the way the platform would for a form (the real platform is not here).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
