// Stand-in form view: holds a data model and a page cache, and records the forms it shows (the real platform is not here).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    // A view over a new, unsaved object of the entity.
    public FormView(String entityNumber) {
        this(new FormDataModel(entityNumber));
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
