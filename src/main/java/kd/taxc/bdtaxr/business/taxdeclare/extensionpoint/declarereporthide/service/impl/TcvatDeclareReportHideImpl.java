/*
 * Hides four sheets about verified deduction of farm-product input tax for templates whose id is
 * in HIDESET. The sheets stay shown only when the organization's change record at the period end
 * date has deduction type in-out. Rows are never hidden. hideSheets loads that change record
 * through OrgChangeRecordUtil, using the org id as text and skssqz parsed into a date. It then
 * asks hideVAT202206Sheets for the localized sheet titles.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.compress.utils.Sets;

public class TcvatDeclareReportHideImpl implements DeclareReportHideService{

    private static final Long VAT202206 = 1388990221600714752L;
    private static final Long VAT202206_A = 1389922186361365504L;
    private static final Long VAT202206_B = 1421799680660253696L;
    private static final Long VAT202206_ZJ = 1427515946653870080L;
    private static final Long VAT202206_HUNAN = 1447826235349590016L;
    private static final Long VAT202206_HNGX = 1636309081566231552L;

    /**
     * Fixed template ids for which sheets may be hidden; any template outside this set gets an
     * empty list.
     */
    private static final Set<Long> HIDESET = Sets.newHashSet(VAT202206,VAT202206_A,VAT202206_B,VAT202206_ZJ,VAT202206_HUNAN,VAT202206_HNGX);



    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        // 不隐藏行，只隐藏sheet
        return Collections.emptyList();
    }

    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel) {
        // The template id is compared by Long value, and a null id fails the check.
        if(HIDESET.contains(requestModel.getTemplateId())){
            //组织在所属期止的变更记录不存在或扣除方式不是投入产出法时，隐藏农产品核定扣除相关sheet
            DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(requestModel.getOrgId().toString(), DateUtils.stringToDate2(requestModel.getSkssqz()));
            // A missing record, or any deduction type other than in-out, hides the sheets. Case is
            // ignored, so a type of IN-OUT keeps them shown.
            if(!Objects.nonNull(dynamicObject) || !"in-out".equalsIgnoreCase(dynamicObject.getString("farmdeducttype"))){
                return hideVAT202206Sheets(true);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Returns the four localized sheet titles when isHide is true and an empty list otherwise; its
     * one caller here passes true.
     */
    private List<String> hideVAT202206Sheets(Boolean isHide) {
        if(isHide){
            return Arrays.asList(ResManager.loadKDString("农产品核定扣除增值税进项税额计算表（汇总表）", "TcvatDeclareReportHideImpl_0", "taxc-bdtaxr", new Object[0]),
                    ResManager.loadKDString("投入产出法核定农产品增值税进项税额计算表", "TcvatDeclareReportHideImpl_1", "taxc-bdtaxr", new Object[0]),
                    ResManager.loadKDString("购进农产品直接销售核定农产品增值税进项税额计算表", "TcvatDeclareReportHideImpl_2", "taxc-bdtaxr", new Object[0]),
                    ResManager.loadKDString("购进农产品用于生产经营且不构成货物实体核定农产品增值税进项税额", "TcvatDeclareReportHideImpl_3", "taxc-bdtaxr", new Object[0]));
        }else {
            return Collections.emptyList();
        }
    }
}
