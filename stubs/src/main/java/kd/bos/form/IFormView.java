// Stand-in for the platform's form view (the real platform is not here).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void showForm(FormShowParameter parameter);
}
