/*
 * Checks papers before the accrual documents generated from them are deleted. It queries accrual
 * documents whose entity number equals one of the selected bill numbers and groups them by that
 * number. A paper fails if it has no such document, or if any of its documents has a status other
 * than "A", which the message calls staged.
 */
package kd.taxc.bdtaxr.validator.provision;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 删除计提单校验器
 */
public class DeleteProvisionValidator extends AbstractValidator {
    @Override
    public void validate() {

        // Bill numbers of the selected papers, matched against entitynumber on the accrual
        // documents.
        List<String> entityNumberList = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getBillNo).collect(Collectors.toList());
        QFilter billNoQ = new QFilter("entitynumber", "in", entityNumberList);
        DynamicObjectCollection jtdCollection = QueryServiceHelper.query("itp_proviston_taxes", "billno,billstatus,entitynumber", new QFilter[]{billNoQ});
        Map<String, List<DynamicObject>> map = jtdCollection.stream()
                .collect(Collectors.groupingBy(d -> d.getString("entitynumber")));

        // The label lets the inner loop jump to the next paper after the first non-staged
        // document, so each paper gets at most one such error.
        loop:for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String  billno = dataEntity.getBillNo();

            // A paper with no grouped documents gets null from the map and is reported as not yet
            // generated.
            if (EmptyCheckUtils.isEmpty(map.get(billno))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前数据未生成计提单。",
                        "DeleteProvisionValidator_0", "taxc-bdtaxr", new Object[]{}));
            } else {
                List<DynamicObject> jtdList = map.get(billno);
                for (DynamicObject object : jtdList) {
                    if (!"A".equals(object.getString("billstatus"))) {
                        // 存在非暂存的计提单，则不允许删除
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的全部计提单可以删除。",
                                "DeleteProvisionValidator_1", "taxc-bdtaxr", new Object[]{}));
                        continue loop;
                    }
                }
            }
        }
    }
}
