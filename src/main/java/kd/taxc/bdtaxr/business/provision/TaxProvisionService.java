/*
 * Routes a batch of tax records to the provision service for their accrual category. Each record
 * is classified into an AccrualListEnum by its tax type id, account set type and template type.
 * Records with the same category are grouped, and each group is handed once to the service
 * registered for that category in a static map. Categories with no registered service fall back to
 * a new GeneralCreateProvisionServiceImpl. The map is filled once in the static initializer and
 * only read afterwards, so the registered instances are shared by every call.
 */
package kd.taxc.bdtaxr.business.provision;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.provision.impl.CitrtaCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.business.provision.impl.GeneralCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.business.provision.impl.ItpCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.business.provision.impl.QysdsjbCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.business.provision.impl.TotfSjjtCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.business.provision.impl.ZssCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;

/**
 * @description: 计提计算税费服务
 */
public class TaxProvisionService {

    /**
     * Category-to-service registry; each put creates a separate instance, even where several
     * categories share one implementation class.
     */
    private static Map<AccrualListEnum, ICreateProvisionService> provisionMap = new HashMap<>();
    static {
        //增值税
        provisionMap.put(AccrualListEnum.ZZS,new ZssCreateProvisionServiceImpl());

        //所得税计提通用拓展点
        provisionMap.put(AccrualListEnum.SDSJT_BD, new ItpCreateProvisionServiceImpl());
        // These categories all generate provisions through the newjtd operation rather than
        // through request maps.
        provisionMap.put(AccrualListEnum.SDSJT_JT, new ItpCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.HW_QYSDS, new ItpCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.HW_ZZS, new ItpCreateProvisionServiceImpl());
        //企业所得税季报
        provisionMap.put(AccrualListEnum.QYSDSJB, new QysdsjbCreateProvisionServiceImpl());
        //企业所得税季度预缴报表独立拓展点
        provisionMap.put(AccrualListEnum.QYSDSJTSBBD, new CitrtaCreateProvisionServiceImpl());

        // These seven categories all go through TotfSjjtCreateProvisionServiceImpl.
        provisionMap.put(AccrualListEnum.GHJF, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.SLJSJJ, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.LJCLF, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.WHSYJSF, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.CJRJYBZJ, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.GHCBJ, new TotfSjjtCreateProvisionServiceImpl());
        provisionMap.put(AccrualListEnum.DWFHF, new TotfSjjtCreateProvisionServiceImpl());
    }

    public void createTaxprovision(DynamicObject[] dataEntitys) {
        //根据基础税种、申报项目类型、子类型分组
        Map<AccrualListEnum, List<DynamicObject>> groupedEntities = Arrays.stream(dataEntitys)
                .collect(Collectors.groupingBy(d ->
                {
                    // The tax type is read without a check, so every record must carry one.
                    long taxtype = d.getDynamicObject("taxtype").getLong("id");
                    String accountsettype = d.getString("accountsettype");
                    // Category stays an empty string when templatetype is absent or is neither a
                    // String nor a DynamicObject. A String value is used as is, and a referenced
                    // object contributes its number.
                    String category = "";
                    if(d.containsProperty("templatetype")) {
                        if (d.get("templatetype") instanceof String) {
                            category = d.getString("templatetype");
                        }
                        if (d.get("templatetype") instanceof DynamicObject) {
                            category = d.getDynamicObject("templatetype").getString("number");
                        }
                    }
                    // Collectors.groupingBy rejects a null key, so this lookup must map every
                    // record to some category.
                    return AccrualListEnum.valueOfBaseTaxIdAndAccountsettype(taxtype, accountsettype, category);
                }));


        //循环实体键列表，从工厂获取对应服务并使用
        for (Map.Entry<AccrualListEnum, List<DynamicObject>> entry : groupedEntities.entrySet()) {
            AccrualListEnum accrualListEnum = entry.getKey();
            // The default argument is evaluated on every pass, so a general service object is
            // built even for registered keys; it is used only for unregistered categories.
            ICreateProvisionService provisionService = provisionMap.getOrDefault(accrualListEnum,new GeneralCreateProvisionServiceImpl());
            // One call per category, so a service sees all records of its category together.
            provisionService.createProvision(accrualListEnum, entry.getValue());
        }

    }

}
