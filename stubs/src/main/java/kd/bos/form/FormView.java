// Stand-in form view: holds a data model and records the forms it shows (the real platform is not here).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final IDataModel model;
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
