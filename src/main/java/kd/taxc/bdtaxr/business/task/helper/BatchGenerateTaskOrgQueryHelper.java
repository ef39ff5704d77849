/*
 * Builds the list of organization id strings for batch task generation from a parameter map.
 * getOrgList picks the source: orgs tied to a tax label, a comma-separated "orgList" string, or,
 * when neither is given, every taxpayer main org loaded through queryOrgList. Ids from the
 * tax-label lookup are Longs turned into strings, so all three sources yield the same element
 * type.
 */
package kd.taxc.bdtaxr.business.task.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BatchGenerateTaskOrgQueryHelper {


    /**
     * 根据map中的组织信息，获取组织列表:
     *      map中的taxlabel不为空，则获取taxlabel对应的组织，查询成功且有结果时再追加orgList中的组织;
     *      taxlabel为空且orgList不为空，则获取组织列表为orgList中的组织;
     *      map中的orgList和taxlabel都为空，则加载纳税人主体的组织
     * @param map 包含组织信息的参数
     * @return 组织id列表
     */
    public static List<String> getOrgList(Map<String, Object> map) {
        List<String> orgList = new ArrayList<>();
        String orgs = (String) map.get("orgList");
        String taxLabel = (String) map.get("taxlabel");
        // 根据选择的组织信息加载组织
        if (taxLabel != null) {

            // The taxlabel value is parsed as JSON, and the cast expects its "id" entry to come
            // back as a Long.
            Map taxlabelMap = JsonUtil.fromJson(taxLabel,Map.class);
            Long id = (Long) taxlabelMap.get("id");
            TaxResult<List<Long>> orgAttrResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgAttrIds(Collections.singletonList(id));
            // A failed or empty lookup leaves orgList empty and returns it, even when "orgList"
            // ids were also passed.
            if (orgAttrResult.isSuccess() && CollectionUtils.isNotEmpty(orgAttrResult.getData())) {
                orgList = orgAttrResult.getData().stream().map(String::valueOf).collect(Collectors.toList());
                if (StringUtils.isNotBlank(orgs)) {
                    // The split ids are appended as they are, without trimming or removing
                    // duplicates, so "1, 2" adds "1" and " 2".
                    orgList.addAll(Arrays.stream(orgs.split(",")).collect(Collectors.toList()));
                }

            }
        } else {
            // Only a null taxlabel reaches this branch; an empty taxlabel string goes down the
            // JSON branch instead.
            if (StringUtils.isBlank(orgs)) {
                orgList = queryOrgList();
            } else {
                orgList = Arrays.stream(orgs.split(",")).collect(Collectors.toList());
            }
        }
        return orgList;
    }

    /** 加载纳税人主体的组织
     * @return 组织id列表
     */
    private static List<String> queryOrgList() {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByIsTaxpayer();
        // getData() is read without checking isSuccess, and each entry's "taxorg.id" becomes one
        // list element.
        return result.getData().stream().map(o -> o.getString("taxorg.id")).collect(Collectors.toList());
    }
}
