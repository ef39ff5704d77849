/*
 * Rebuilds the single entry row of a tcnfep_kj_decl_main_new bill from the cell values of a
 * declaration. saveBusinessData loads the detail cells for the request Id into a
 * cellnumber-to-value map and loads the bill with the same id. It clears and saves the bill's
 * entries, then adds one new row. It fills that row from the map and from the supplier's tax
 * registration place, picks the amounts according to the sbfs cell, and saves again. Helper
 * methods build the map, look up the supplier field and parse amounts with zero as the fallback.
 * saveTeeData stores nothing and returns ok.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class KjqysdsDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(KjqysdsDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Both maps must be non-empty; otherwise the method returns fail before touching any data.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        Object supplier = requestParams.get("supplierid");
        // A missing supplierid becomes 0, which matches no supplier, so taxregistplace ends up 0.
        Long supplierid = supplier != null? Long.parseLong(requestParams.get("supplierid").toString()) : 0L;
        // Id is required. Its string form is parsed as a long, so a missing key throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        Long id = Long.parseLong(requestParams.get("Id").toString());

        // Detail cells are stored under entryid equal to the bill's own id.
        DynamicObjectCollection details = QueryServiceHelper.query("tpo_declare_detail_tsc", "cellnumber,value",
                new QFilter[]{new QFilter("entryid", "=", id)});
        DynamicObject kjDeclMainNew = BusinessDataServiceHelper.loadSingle(id, "tcnfep_kj_decl_main_new");
        DynamicObjectCollection entryentity = (DynamicObjectCollection) kjDeclMainNew.get("entryentity");
        // The cleared collection is saved at once so old rows are removed from storage. addNew
        // below then leaves exactly one row, which the final save persists.
        entryentity.clear();

        SaveServiceHelper.save(new DynamicObject[]{kjDeclMainNew});
        Map<String, Object> map = transferToMap(details);
        DynamicObject object = entryentity.addNew();

        object.set("payeename", map.get("tcnfep_nsrjbxx_1#tcnfep_nsrjbxx_jnmcww"));
        object.set("incomeitems", map.get("tcnfep_nsrjbxx_1#tcnfep_nsrjbxx_incomeitems"));
        object.set("taxregistplace",getSupplierId(supplierid));

        // 申报方式
        String sbfs = (String) map.get("tcnfep_kjywrjbxx_1#tcnfep_kjywrjbxx_sbfs");
        BigDecimal ynssde = getBigDecimal(map.get("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynssde"));
        BigDecimal ynsqysdse = getBigDecimal(map.get("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynsqysdse"));
        BigDecimal sjynsqysdse = getBigDecimal(map.get("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_sjynsqysdse"));
        // tcnfep_zgswjgzdkjqk_1
        BigDecimal bckjskje = getBigDecimal(map.get("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_bckjskje"));
        BigDecimal payamount = getBigDecimal(map.get("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_payamount"));

        // 本期应补退所得税特殊
        kjDeclMainNew.set("bqybtse", ("1".equals(sbfs) || "3".equals(sbfs)) ? sjynsqysdse : ("2".equals(sbfs) ? bckjskje : BigDecimal.ZERO));
        object.set("ynssde", ("1".equals(sbfs) || "3".equals(sbfs)) ? ynssde :("2".equals(sbfs) ? payamount : BigDecimal.ZERO));
        object.set("ynse", ("1".equals(sbfs) || "3".equals(sbfs)) ? ynsqysdse : ("2".equals(sbfs) ? bckjskje : BigDecimal.ZERO));
        object.set("sjse", ("1".equals(sbfs) || "3".equals(sbfs)) ? sjynsqysdse : ("2".equals(sbfs) ? bckjskje : BigDecimal.ZERO));

        SaveServiceHelper.save(new DynamicObject[]{kjDeclMainNew});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

    /**
     * Returns the id of the supplier's tax registration place, or 0 when no supplier row matches.
     */
    private Long getSupplierId(Long supplierid) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "taxregistplace.id as taxregistplaceId", new QFilter[]{new QFilter("id", "=", supplierid)});
        return supplier!=null?supplier.getLong("taxregistplaceId"):0L;
    }

    private Map<String, Object> transferToMap(DynamicObjectCollection details) {
        // No detail rows give an empty map, so every later lookup returns null and each amount
        // falls back to zero.
        if (CollectionUtils.isEmpty(details)) {
            return new HashMap<>(16);
        }
        Map<String, Object> map = new HashMap<>(16);
        // If two rows share a cellnumber, the later row's value replaces the earlier one.
        details.forEach(s -> map.put(s.getString("cellnumber"), s.get("value")));
        return map;
    }

    /**
     * A null amount makes toString throw, and non-numeric text makes the constructor throw; both
     * are caught and give zero. For example, "12.50" gives 12.50 and "abc" gives 0.
     */
    private BigDecimal getBigDecimal(Object amount){
        BigDecimal bigDecimal = BigDecimal.ZERO;
        try {
            bigDecimal = new BigDecimal(amount.toString());
        }catch (Exception ignored){
        }
        return bigDecimal;
    }
}
