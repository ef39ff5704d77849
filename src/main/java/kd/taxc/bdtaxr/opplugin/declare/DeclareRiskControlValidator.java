/*
 * Hands all records of the operation to one risk-control check and, when it fails, attaches each
 * record's own message as a fatal error.
 */
package kd.taxc.bdtaxr.opplugin.declare;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.RiskControlUtils;

/** 申报表风控校验：所属期存在未处理的风险时不允许提交/审核 */
public class DeclareRiskControlValidator extends AbstractValidator {
    public static final List<String> fieldKeys = Arrays.asList("id", "billno", "org", "templatetype", "skssqq", "skssqz");

    @Override
    public void validate() {
        TaxResult<Map<String, String>> result = RiskControlUtils.checkRiskControlResultForValidator(
                Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()),
                getOperateKey(), getEntityKey());
        if (result.isSuccess()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The failure data maps record id as a string to its message; a record with no entry
            // passes, so a failed result naming no records blocks nothing.
            String msg = result.getData().get(dataEntity.getDataEntity().getString("id"));
            if (msg != null) {
                addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
