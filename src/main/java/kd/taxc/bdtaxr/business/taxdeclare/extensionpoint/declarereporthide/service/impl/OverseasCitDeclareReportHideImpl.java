/*
 * Picks the sheets and rows of an overseas corporate income tax report to hide, using the taxation
 * system and draft purpose carried in the request. Sheets start as a full list of country-specific
 * sheets, and the ones that belong to the report's taxation system are then shown again. Rows are
 * hidden depending on whether the draft is for accrual or filing.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class OverseasCitDeclareReportHideImpl implements DeclareReportHideService {

    /**
     * 隐藏行
     *
     * @param dynRowList 动态表数据
     * @return 要隐藏的行列表 单据体标识 + FNUMBER
     */
    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        return null;
    }

    /**
     * 隐藏修改说明
     *
     * @return
     */
    @Override
    public List<String> hideModificationNotes() {
        return null;
    }

    /**
     * 隐藏sheetList
     *
     * @param requestModel
     * @return
     */
    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel) {
         // All eight country-specific sheets begin hidden. Each branch below removes the ones its
         // country uses: for JAP only Solidarity surcharge, Trade tax and Marginal relief stay
         // hidden, for DEU six stay hidden, for GBR seven do, and any other system hides all
         // eight.
         List<String> list = new ArrayList<>(16);
         list.add("Solidarity surcharge");
         list.add("Trade tax");
         list.add("Local income tax");
         list.add("Inhabitants tax proportional");   
         list.add("Inhabitants tax normquota");
         list.add("Enterprise tax");
         list.add("Special enterprise tax");
         list.add("Marginal relief");
         // The request must carry a business map, and the "taxationsys" value in it is compared
         // with the enum ids as text, ignoring case.
         Map<String,String> businessMap = requestModel.getBusinessMap();
         String taxationsys = businessMap.get("taxationsys");
         if(StringUtil.equalsIgnoreCase(taxationsys,TaxationsysMappingEnum.JAP.getId().toString())){
             list.remove("Local income tax");
             list.remove("Inhabitants tax proportional");
             list.remove("Inhabitants tax normquota");
             list.remove("Enterprise tax");
             list.remove("Special enterprise tax");
         }else if(StringUtil.equalsIgnoreCase(taxationsys,TaxationsysMappingEnum.DEU.getId().toString())){
             list.remove("Solidarity surcharge");
             list.remove("Trade tax");
         }else if(StringUtil.equalsIgnoreCase(taxationsys,TaxationsysMappingEnum.GBR.getId().toString())){
             list.remove("Marginal relief");
         }

         return list;
    }

    @Override
    public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
        List<String> list = new ArrayList<>(32);
        // The main "tsd" entry is hidden in both branches.
        list.add("tpo_declare_main_tsd");
        // The extended parameters must be present, and "draftpurpose" must be a String or absent,
        // because of the cast below.
        Object draftpurpose = requestModel.getExtendParams().get("draftpurpose");
        // For "sjjt" drafts, ten tax-paid and amount-due rows are hidden, so eleven in all.
        // Otherwise only the two accrual rows are added, giving three.
        if(StringUtil.equalsIgnoreCase((String) draftpurpose,"sjjt") ){
            list.add("generalincome_tax_paid");
            list.add("taxpaid_fetch_item");
            list.add("generalincome_amount_due_overp");
            list.add("taxpaid_solidarity_surcharge_dyn");
            list.add("taxpaid_trade_tax_dyn");
            list.add("taxpaid_local_income_tax_dyn");
            list.add("taxpaid_inhabitants_taxprop_dyn");
            list.add("taxpaid_inhabitants_taxnorm_dyn");
            list.add("taxpaid_enterprise_tax_dyn");
            list.add("taxpaid_special_enter_tax_dyn");
        }else{
            list.add("generalincome_amount_accrued");
            list.add("generalincome_amount_tobe_accrued");
        }
        return list;
    }
}
