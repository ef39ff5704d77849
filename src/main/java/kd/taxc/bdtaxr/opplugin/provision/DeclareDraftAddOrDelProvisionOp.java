/*
 * Generates accrual bills for 3.0 drafts one at a time. Each draft is loaded, its accrual category
 * is resolved from tax type, accountsettype and template type number, and the provision service
 * creates the bill for that single draft. Outcomes go into success and failure maps keyed by draft
 * id, so one bad draft does not stop the others.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.provision.impl.GeneralCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * 3.0 底稿（tpo_declare_main_tsd）批量生成、删除计提单（newjtd、deletejtd）：按底稿的计提品类以通用方式生成计提单。
 */
public class DeclareDraftAddOrDelProvisionOp extends AbstractAddOrDelProvisionByDraftOp {
    /**
     * The anonymous subclass puts sourcedrafttype after the standard extra params, so it replaces
     * any value the parent set under that key.
     */
    private final GeneralCreateProvisionServiceImpl provisionService = new GeneralCreateProvisionServiceImpl() {
        /** 来源底稿类型：底稿模板类型的名称（deletejtd 按此删除计提单） */
        @Override
        protected void setExtraParams(DynamicObject draft, Map<String, Object> map) {
            super.setExtraParams(draft, map);
            map.put("sourcedrafttype", draft.getString("templatetype.name"));
        }
    };

    /** 计提校验（CreateProvisionValidator）读取底稿的税种 */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // taxtype is added to the loaded fields so that it is present when the validator runs.
        e.getFieldKeys().add("taxtype");
    }

    @Override
    protected String getEntitytype() {
        return MultiTableEnum.TSD001.getDeclareMainTable();
    }

    @Override
    protected Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIds) {
        Map<Long, String> success = new HashMap<>(draftIds.size());
        Map<Long, String> fail = new HashMap<>(4);
        for (DynamicObject draft : BusinessDataServiceHelper.load(draftIds.toArray(), MetadataServiceHelper.getDataEntityType(getEntitytype()))) {
            AccrualListEnum category = AccrualListEnum.valueOfBaseTaxIdAndAccountsettype(draft.getLong("taxtype.id"),
                    draft.getString("accountsettype"), draft.getString("templatetype.number"));
            try {
                if (category == null) {
                    // A missing category throws inside the try, so it lands in the failure map
                    // like a service error.
                    throw new IllegalStateException("no accrual category for " + draft.getString("billno"));
                }
                provisionService.createProvision(category, Collections.singletonList(draft));
                success.put(draft.getLong("id"), draft.getString("billno"));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; the text is "billno：message", e.g. "D001：no
                // accrual category for D001".
                fail.put(draft.getLong("id"), draft.getString("billno") + "：" + e.getMessage());
            }
        }
        Map<Boolean, Map<Long, String>> result = new HashMap<>(2);
        // TRUE holds the successes and FALSE the failures; both keys are always present, possibly
        // with empty maps.
        result.put(Boolean.TRUE, success);
        result.put(Boolean.FALSE, fail);
        return result;
    }
}
