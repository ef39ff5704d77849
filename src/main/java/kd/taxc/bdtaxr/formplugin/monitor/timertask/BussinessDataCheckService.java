package kd.taxc.bdtaxr.formplugin.monitor.timertask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/** 业务数据检查：按检查方案（bdtaxr_data_checkset）找出期间内变更过的数据，生成待处理的检查结果（bdtaxr_datachange_check） */
public class BussinessDataCheckService {
    private static final String RESULT = "bdtaxr_datachange_check";

    /**
     * checkdata 实体中修改时间在 [start, end) 内且满足 conditionjson 的数据，各生成一条 todo 结果放入 result（不保存）。
     * start/end 为空时取 now 前 daterange 天（至少 1 天）到 now；recheck 时跳过已有待处理结果的数据。
     */
    public void dataCheck(DynamicObject checkSet, Date now, List<DynamicObject> result, boolean recheck, Date start, Date end) {
        if (checkSet == null) {
            return;
        }
        Object data = checkSet.get("checkdata");
        // checkdata is read either as a base-data object, whose number is used, or as the entity
        // number string itself.
        String entity = data instanceof DynamicObject ? ((DynamicObject) data).getString("number") : (String) data;
        if (StringUtils.isBlank(entity)) {
            return;
        }
        Date to = end == null ? now : end;
        // The window counts back from the upper bound, not from now: with end on the 10th, no
        // start and daterange 7, from is the 3rd; a daterange of 0 or less still goes back one
        // day.
        Date from = start == null ? DateUtils.addDay(to, -Math.max(1, checkSet.getInt("daterange"))) : start;
        QFilter filter = new QFilter("modifytime", ">=", from).and(new QFilter("modifytime", "<", to));
        String condition = checkSet.getString("conditionjson");
        if (StringUtils.isNotBlank(condition)) {
            filter.and(FilterBuilderUtils.buildFilter(condition, entity));
        }
        // One set holds the ids already reported and those handled in this call, so a record seen
        // twice yields one result.
        Set<Long> reported = new HashSet<>();
        if (recheck) {
            QueryServiceHelper.query(RESULT, "dataid", new QFilter[]{new QFilter("checkset", "=", checkSet.getPkValue()),
                    new QFilter("processstatus", "=", "todo")}).forEach(r -> reported.add(r.getLong("dataid")));
        }
        // The number shown is billno when the entity has that property, else number; the load and
        // the result use the same choice.
        String no = EntityMetadataCache.getDataEntityType(entity).getProperty("billno") != null ? "billno" : "number";
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id," + no, new QFilter[]{filter})) {
            long id = row.getLong("id");
            if (!reported.add(id)) {
                continue;
            }
            DynamicObject check = BusinessDataServiceHelper.newDynamicObject(RESULT);
            check.set("checkset", checkSet.getPkValue());
            check.set("checkdata", entity);
            check.set("dataid", id);
            check.set("number", row.getString(no));
            check.set("operation", checkSet.get("operation"));
            check.set("period", checkSet.get("period"));
            check.set("start", from);
            check.set("end", to);
            check.set("createtime", now);
            check.set("processstatus", "todo");
            result.add(check);
        }
    }
}
