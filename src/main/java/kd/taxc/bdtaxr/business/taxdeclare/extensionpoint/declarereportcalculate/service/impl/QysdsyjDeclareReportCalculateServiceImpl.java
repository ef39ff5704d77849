/*
 * Corrects the total of the dynamic branch allocation rows on the income tax prepayment report so
 * the allocated amount matches a target, by shifting the difference onto the first dynamic row and
 * rewriting the row 15 total. calData does the work and is reached from both afterCalculate
 * overloads; the model-based one runs it only when the row 15 ratio parses as exactly 1.0 or fails
 * to parse. The target is chosen by whether the head office name appears among the dynamic branch
 * names. customAdjustAndCascade separately clears the rate cell of each ext_dyn3 row whose item is
 * not one fixed id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class QysdsyjDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {

    private static Log LOGGER = LogFactory.getLog(QysdsyjDeclareReportCalculateServiceImpl.class);

    /**
     * Runs the correction on every call, with no ratio check, and returns the same map it changed
     * in place.
     */
    @Override
    public Map<String, String> afterCalculate(Map<String, String> showData) {
        calData(showData);
        return showData;
    }

    @Override
    public DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {

        Map<String, String> resultData = data.getData();
        // Reads the total allocation ratio from row 15; when it is not exactly 1.0 the data is
        // returned without correction.
        String fpblStr = resultData.get("tccit_qysds_fzjgxx#15#fpbl");
        try {
            double fpbl = Double.parseDouble(fpblStr);
            if (fpbl != 1.0) {
                return data;
            }
        } catch (Exception e) {
            // A null or non-numeric ratio is only logged, and the correction below still runs.
            LOGGER.error("Double.parseDouble fpbl error:" + fpblStr);
        }

        calData(resultData);
        return data;
    }

    private void calData(Map<String, String> resultData) {
        try {
            // Keeps every dynamic branch cell, of all columns, so the name lookup below can search
            // them.
            List<Map.Entry<String, String>> dynData = resultData.entrySet().stream().filter(e -> e.getKey().contains("tccit_qysds_fzjgxx_dyn")).collect(Collectors.toList());
            String fpseSum = resultData.get("tccit_qysds_fzjgxx#15#fpse");
            // Any missing or non-numeric input here or below throws, is caught at the end and
            // logged, and leaves the map unchanged, because both writes happen only after all
            // values are computed.
            double sum = Double.parseDouble(fpseSum);

            // 总机构不在分支机构列表中时，按分支机构分摊所得税额校正尾差
            String fzjgftdsdse = resultData.get("tccit_qysds_zjgxx#1#fzjgftdsdse");
            double fzjgftdsdseAmount = Double.parseDouble(fzjgftdsdse);
            // 总机构在分支机构列表中时，按应纳所得税额校正尾差
            String ynsdse = resultData.get("tccit_qysds_zjgxx#1#ynsdse");
            double ynsdseAmount = Double.parseDouble(ynsdse);

            String zjgmc = resultData.get("tccit_qysds_zjgxx#1#zjgmc");
            // A null head office name throws inside the filter and ends in the catch block.
            Optional<Map.Entry<String, String>> exist = dynData.stream().filter(e -> e.getKey().contains("fzjgmc")).filter(e -> zjgmc.equals(e.getValue())).findFirst();
            if (exist.isPresent()) {
                // Comparison is exact on doubles, so any nonzero difference at all triggers the
                // correction.
                if (sum != ynsdseAmount) {
                    // Example: total 100.03 and target 100.00 give a difference of 0.03; a first
                    // row of 50.01 becomes 49.98 and the recomputed total 100.00.
                    BigDecimal dValue = BigDecimal.valueOf(sum).subtract(BigDecimal.valueOf(ynsdseAmount));
                    BigDecimal oValue = BigDecimal.valueOf(Double.parseDouble(resultData.get("tccit_qysds_fzjgxx_dyn#1#fpse")));

                    // The new total is summed from the dynamic fpse cells themselves, not from the
                    // stored row 15 total, and then has the difference removed.
                    BigDecimal newSum = resultData.entrySet().stream().filter(e -> e.getKey().contains("tccit_qysds_fzjgxx_dyn")).filter(e -> e.getKey().contains("fpse")).map(Map.Entry::getValue).mapToDouble(Double::parseDouble).mapToObj(BigDecimal::valueOf).reduce(BigDecimal.ZERO, BigDecimal::add).subtract(dValue);
                    // The whole difference goes to dynamic row 1, so that row must exist or
                    // parsing its null value throws.
                    resultData.put("tccit_qysds_fzjgxx_dyn#1#fpse", oValue.subtract(dValue).toPlainString());
                    resultData.put("tccit_qysds_fzjgxx#15#fpse", newSum.toPlainString());
                }

            } else {
                // Same correction as above, but measured against the branch allocated amount
                // instead of the payable amount.
                if (sum != fzjgftdsdseAmount) {
                    BigDecimal dValue = BigDecimal.valueOf(sum).subtract(BigDecimal.valueOf(fzjgftdsdseAmount));
                    BigDecimal oValue = BigDecimal.valueOf(Double.parseDouble(resultData.get("tccit_qysds_fzjgxx_dyn#1#fpse")));

                    BigDecimal newSum = resultData.entrySet().stream().filter(e -> e.getKey().contains("tccit_qysds_fzjgxx_dyn")).filter(e -> e.getKey().contains("fpse")).map(Map.Entry::getValue).mapToDouble(Double::parseDouble).mapToObj(BigDecimal::valueOf).reduce(BigDecimal.ZERO, BigDecimal::add).subtract(dValue);
                    resultData.put("tccit_qysds_fzjgxx_dyn#1#fpse", oValue.subtract(dValue).toPlainString());
                    resultData.put("tccit_qysds_fzjgxx#15#fpse", newSum.toPlainString());
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the callers return the data as it was before
            // calData.
            LOGGER.error("所得税预缴分支机构尾差处理出错：" + e);
        }


    }

    @Override
    public Map<String, String> customAdjustAndCascade(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        // Matches only ext_dyn3 item cells with a numeric row index, such as
        // "tccit_qysds_ext_dyn3#2#item".
        List<String> items = currentMap.keySet().stream().filter(s -> s.matches("tccit_qysds_ext_dyn3#\\d+#item")).collect(Collectors.toList());
        String spItemId="1408002055339105280";
        String sprateKey;
        if(items!=null && items.size()>0) {
            for (String item : items) {
                // Any row whose item differs from the fixed id, including an empty or null item,
                // gets its rate blanked.
                if(!spItemId.equals(currentMap.get(item))) {
                    // Example: "tccit_qysds_ext_dyn3#2#item" becomes
                    // "tccit_qysds_ext_dyn3#2#sprate", the rate cell of the same row.
                    sprateKey=item.replaceAll("item","sprate");
                    currentMap.put(sprateKey,"");
                }
            }
        }
        // The input map is changed in place and returned.
        return currentMap;
    }
}
