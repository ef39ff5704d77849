/*
 * Lets a user pick a template and a related template from the enabled templates, then saves a
 * relation record that holds both ids and both numbers. When a new form is created, the code fills
 * two combos and stores an id-to-number map in the page cache under "templateList".
 * propertyChanged reads that map to keep each number field matched to its selected id. If the
 * caller passes a template id in the custom params, that template is preset, locked, and left out
 * of the related-template combo. Clicking save checks both ids, reuses or creates the relation
 * record, saves it, and closes the view.
 */
package kd.taxc.bdtaxr.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateRelationService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class TemplateRelationPlugin extends AbstractFormPlugin {
    /**
     * These keys name the model fields and the relation entity's properties. TEMPLATE_ID is also
     * the custom-parameter key for a preset template.
     */
    private static final String TEMPLATE_ID="templateid";
    private static final String RE_TEMPLATE_ID="re_templateid";

    private static final String TEMPLATE_NUM="templatenum";
    private static final String RE_TEMPLATE_NUM="re_templatenum";

    private static final String TEMPLATE_RELATION_ENTITY = "bdtaxr_tmp_relation";
    private static final String TEMPLATE_ENTITY_NAME="bdtaxr_template";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String,Object> customParams = parameter.getCustomParams();
        String templateId = (String)customParams.get(TEMPLATE_ID);
        String templateNum = (String)customParams.get(TEMPLATE_NUM);
        // Building the first combo with no exclusion also writes the "templateList" cache that the
        // next block reads to find the preset template's number.
        createCombo(TEMPLATE_ID,null);

        if(StringUtils.isNotBlank(templateId)){
            Map<String, String> map = TreeUtils.getCache(getPageCache(), "templateList", Map.class);
            getModel().setValue(TEMPLATE_NUM, map.get(templateId));
            getModel().setValue(TEMPLATE_ID,templateId);
            // Locking the preset template keeps it matched to the related combo built below, which
            // excludes exactly this id.
            getView().setEnable(false,TEMPLATE_ID);
        }
        // The related combo leaves out the main template so a template cannot be related to
        // itself; with no preset id, it lists every enabled template.
        createCombo(RE_TEMPLATE_ID,templateId);
    }

    /**
     * Loads the id and number of enabled templates and builds combo items labelled by number, with
     * the id as the value and excludeValue skipped. For example, templates {1:A, 2:B} with exclude
     * "1" give combo [B]. The cached map is still {1:A, 2:B}. If no enabled template exists,
     * neither the combo nor the cache is touched.
     */
    private void createCombo(String key,String excludeValue){
        ComboEdit comboEdit = (ComboEdit) getView().getControl(key);
        //只查询启用中的模板
        QFilter enableFilter = new QFilter("enable","=","1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TEMPLATE_ENTITY_NAME, "id,number", new QFilter[]{enableFilter});
        if(EmptyCheckUtils.isNotEmpty(dynamicObjects)){
            List<ComboItem> comboItemList = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            Arrays.stream(dynamicObjects).forEach(v -> {
               String templateNum = v.getString("number");
               String templateId = v.getString("id");
                if (!StringUtils.isBlank(excludeValue)) {
                    if (!excludeValue.equals(templateId)) {
                        comboItemList.add(new ComboItem(new LocaleString(templateNum), templateId));
                    }
                } else {
                    comboItemList.add(new ComboItem(new LocaleString(templateNum), templateId));
                }
            // The excluded id is still mapped, so the preset template's number can be looked up.
            map.put(templateId,templateNum);
            });
            TreeUtils.putCache(getPageCache(), "templateList", map);
            comboEdit.setComboItems(comboItemList);
        }
    }
    @Override
    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        String key =control.getKey();
        if("save".equals(key)){
            String templateId   =(String)getModel().getValue(TEMPLATE_ID);
            String templateNum  =(String)getModel().getValue(TEMPLATE_NUM);
            String reTemplateId = (String)getModel().getValue(RE_TEMPLATE_ID);
            String reTemplateNum =(String)getModel().getValue(RE_TEMPLATE_NUM);
            // Only the ids are required; the number fields are derived from the cached map when an
            // id changes.
            if(StringUtils.isBlank(templateId)||StringUtils.isBlank(reTemplateId)){
                getView().showErrorNotification(ResManager.loadKDString("有必填字段未录入，请补充完整!","TemplateRelationPlugin_0","taxc-bdtaxr",new Object[0]));
                return;
            }
            saveTempateRelation(templateId,reTemplateId,templateNum,reTemplateNum);
        }
    }

    /**
     * Looks up an existing relation for the id pair and overwrites it if found, otherwise creates
     * a new record. All four fields are set either way before a single save.
     */
    private void saveTempateRelation(String templateId,String  reTemplateId,String templateNum,String reTemplateNum ){
        DynamicObject dObj = TemplateRelationService.findTmpRelation(templateId, reTemplateId);
        if (dObj == null) {
            dObj = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_RELATION_ENTITY);
        }
        dObj.set(TEMPLATE_ID,templateId);
        dObj.set(TEMPLATE_NUM,templateNum);
        dObj.set(RE_TEMPLATE_ID,reTemplateId);
        dObj.set(RE_TEMPLATE_NUM,reTemplateNum);
        SaveServiceHelper.save(new DynamicObject[]{dObj});
        // Clears the changed flag before close(), so the saved form is not treated as holding
        // unsaved edits.
        getModel().setDataChanged(false);
        // The success message is shown for 3000 milliseconds.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功","TemplateRelationPlugin_1","taxc-bdtaxr",new Object[0]),3000);
        getView().close();
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        if(RE_TEMPLATE_ID.equals(name)){
            Map<String, String> map = TreeUtils.getCache(getPageCache(), "templateList", Map.class);
           String reTemplateId = (String) getModel().getValue(RE_TEMPLATE_ID);
            getModel().setValue(RE_TEMPLATE_NUM, map.get(reTemplateId));
        } else if (TEMPLATE_ID.equals(name)) {
            Map<String, String> map = TreeUtils.getCache(getPageCache(), "templateList", Map.class);
            String templateId = (String) getModel().getValue(TEMPLATE_ID);
            getModel().setValue(TEMPLATE_NUM, map.get(templateId));
        }

    }

}
