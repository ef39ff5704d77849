/*
 * Turns the date range and field mapping in a RuleTimeFilterDto into query filters for rule-based
 * data fetching. setQueryDateByAdvanceConf first reshapes the DTO's start and end dates according
 * to its advanced config code. setTimeRule reads those dates back and appends filters on a date
 * field or on year and month fields, so it sees the reshaped range only if called afterwards.
 * setGLQFeilter rewrites period filters already in the DTO's list in place for opening or closing
 * balances, resolving period ids from bd_period. setQysdsRuleFilter appends fixed filters taken
 * from RuleFilterEnum by entry name and item number.
 */
package kd.taxc.bdtaxr.business.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.enums.RuleFilterEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description:公共过滤
 */
public class FilterService {
    private final static Log logger = LogFactory.getLog(FilterService.class);
    /**
     * Entry name whose year field holds a date rather than a year number, so year filters for it
     * become date ranges.
     */
    private static String YEAR_FIELD_DATE="tccit_getreduce_acc";
    /**
     * @description 设置查询日期根据高级设置
     **/
    public void setQueryDateByAdvanceConf(RuleTimeFilterDto ruleTimeFilterDto){
        String advancedconf = ruleTimeFilterDto.getAdvancedconf();
        Date startdate = ruleTimeFilterDto.getStartdate();
        Date enddate = ruleTimeFilterDto.getEnddate();
        // advancedconf must not be null, because equals is called on it directly.
        if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            // Cumulative keeps the end date and moves the start back to the first day of its year,
            // e.g. a May start becomes the first of January of the same year.
            startdate = DateUtils.getFirstDateOfYear(startdate);
        }
        //期初余额
        if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            // The end is derived from the new start, so the original end date is dropped and the
            // range shrinks to the start month.
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        //期末余额
        if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            // Closing balance covers the whole end month and ignores the original start.
            startdate = DateUtils.getFirstDateOfMonth(enddate);
            enddate = DateUtils.getLastDateOfMonth(enddate);
        }
        //上期期末
        if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            // The start moves back one month without being snapped to the first day, and the end
            // becomes the last day of that earlier month.
            startdate = DateUtils.addMonth(startdate,-1);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        // Writing back to the DTO is this method's only output.
        ruleTimeFilterDto.setStartdate(startdate);
        ruleTimeFilterDto.setEnddate(enddate);
    }

    /**
     * @description 设置查询日期过滤
     **/
    public  void setTimeRule(RuleTimeFilterDto ruleTimeFilterDto){
        Date startdate = ruleTimeFilterDto.getStartdate();
        Date enddate = ruleTimeFilterDto.getEnddate();
        Map<String, String> fieldMap = ruleTimeFilterDto.getFieldMap();
        String entryName = ruleTimeFilterDto.getEntryName();
        //特殊逻辑,单据日期的话用日期字段
        String dataField = fieldMap.get("datastate");
        List<QFilter> filterList = ruleTimeFilterDto.getFilterList();
        logger.info("开始时间：{}，结束时间：{}#", DateUtils.format(startdate),DateUtils.format(enddate));
        if(StringUtil.isNotEmpty(dataField)){
            // Day-first and day-last bounds make the range cover both boundary days in full.
            QFilter startFilter = new QFilter(dataField, ">=", DateUtils.getDayFirst(startdate));
            QFilter endFilter = new QFilter(dataField, "<=", DateUtils.getDayLast(enddate));
            filterList.add(startFilter);
            filterList.add(endFilter);
            // Returning here keeps year and month filters from also being added.
            return ;
        } else {
            setYearMonthRule(startdate, enddate, fieldMap, entryName, filterList);

        }
    }
    /**
     * @Description 年月过滤
     */
    private void setYearMonthRule(Date startdate, Date enddate, Map<String, String> fieldMap, String entryName, List<QFilter> filterList) {
        //年判断
        String yearField = fieldMap.get("yearstate");
        //月判断
        String monthField = fieldMap.get("monthstate");
        int startYear = DateUtils.getYearOfDate(startdate);
        int endYear = DateUtils.getYearOfDate(enddate);
        int startMonth = DateUtils.getMonthOfDate(startdate);
        int endMonth = DateUtils.getMonthOfDate(enddate);
        boolean hasYear = StringUtil.isNotEmpty(yearField);
        boolean hasMonth = StringUtil.isNotEmpty(monthField);
        // Each year in the range gets its own year-equals-and-months clause, and the clauses are
        // ORed, e.g. November of one year to February of the next gives months 11 to 12 of the
        // first year or 1 to 2 of the second.
        if(hasYear && hasMonth){
            QFilter finalFilter = null;
            //年月都适用，进行年月判断
            for (int year = startYear; year <= endYear; year++) {
                QFilter qFilter = null;
                //有的年份字段是日期
                if(YEAR_FIELD_DATE.equals(entryName)){
                    // Shifting the start by whole years puts yearDate inside the loop year, so its
                    // year bounds are that year's.
                    Date yearDate = DateUtils.addMonth(startdate, (year - startYear) * 12);
                    QFilter q1 = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(yearDate));
                    QFilter q2 = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear1(yearDate));
                    qFilter = q1.and(q2);
                }else{
                    qFilter = new QFilter(yearField, "=", String.valueOf(year));
                }
                // Only the first year is cut at the start month and only the last at the end
                // month; years in between use 1 to 12.
                List<String> diffMonth = getDiffMonth(year == startYear ? startMonth: 1, year == endYear ? endMonth: 12);
                qFilter.and(new QFilter(monthField,"in",diffMonth));
                if(finalFilter==null){
                    finalFilter = qFilter;
                }else{
                    finalFilter.or(qFilter);
                }
            }
            // When the start year is after the end year the loop never runs and null is added.
            filterList.add(finalFilter);
        }else if(hasYear){
            QFilter qFilter =null;
            // For the date-typed year field a single range from the start of the first year to the
            // end of the last year covers every year.
            if(YEAR_FIELD_DATE.equals(entryName)){
                QFilter q1 = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(startdate));
                QFilter q2 = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear1(enddate));
                qFilter = q1.and(q2);
            }else{
                qFilter = new QFilter(yearField, "=", String.valueOf(startYear));
            }
            //进行年份判断
            for (int year = startYear + 1; !YEAR_FIELD_DATE.equals(entryName) && year <= endYear; year++) {
                qFilter.or(new QFilter(yearField, "=", String.valueOf(year)));
            }
            filterList.add(qFilter);
        }else if(hasMonth){
            //进行月份的判断
            List<String> diffMonth = getDiffMonth(startMonth,endMonth);
            QFilter qFilter = new QFilter(monthField,"in",diffMonth);
            filterList.add(qFilter);
        }
    }

    // 月份同时给出不补零和补零两种写法
    private List<String> getDiffMonth(int lessMonth, int largeMonth) {
        ArrayList<String> strings = new ArrayList<>();
        // Months below ten are added as both a bare and a zero-padded string to match either
        // storage form, e.g. 8 to 10 gives "8", "08", "8", "9", "09", "9", "10".
        for (int i = lessMonth; i <= largeMonth; i++) {
            if(i<10){
                strings.add(""+i);
                strings.add("0"+i);
            }
            strings.add(String.valueOf(i));
        }
        return strings;
    }

    public void setGLQFeilter(RuleTimeFilterDto ruleTimeFilterDto){
        //是明细表的就尝试获取
        String entryName = ruleTimeFilterDto.getEntryName();
        // Only entries and amount fields accepted by this check are rewritten; any others leave
        // the filter list untouched.
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, ruleTimeFilterDto.getAmountField());
        if(isBeginOrEnd){
            String advancedconf = ruleTimeFilterDto.getAdvancedconf();
            //期初余额
            if(StringUtil.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode(),advancedconf)){
                getBeginAccountingByDate(ruleTimeFilterDto);
            }
            //期末余额
            if(StringUtil.equals(RuleConfigEnum.TOEND.getRuleConfigCode(),advancedconf)){
                getEndAccountingByDate(ruleTimeFilterDto);
            }
        }
    }

    /**
     * @Description 获取期初账期的数据
     */
    private void getBeginAccountingByDate(RuleTimeFilterDto ruleTimeFilterDto){
        List<QFilter> filterList = ruleTimeFilterDto.getFilterList();
        //获取开始日期所在月的最后一天
        Date queryDate = DateUtils.getLastDateOfMonth(ruleTimeFilterDto.getStartdate());
        for (QFilter filter : filterList) {
            // A "period.begindate <=" filter becomes "endperiod in periods starting after the
            // month end, or no endperiod", i.e. records still open after that month.
            if("period.begindate".equals(filter.getProperty())&&"<=".equals(filter.getCP())){
                //原来是开始时间期间<=日期  改为日期<结束期间<=日期
                filter.__setProperty("endperiod");
                filter.__setCP("in");
                filter.__setValue(getBdPeriod(new QFilter("begindate",">",queryDate)));
                filter.or("endperiod.begindate","is null",null);
            }
            // Because the block above changes the property to endperiod, a filter it rewrote
            // cannot match here in the same pass.
            if("period.begindate".equals(filter.getProperty())&&">=".equals(filter.getCP())){
                //原来是日期<=开始时间期间   改为日期=期间
                filter.__setProperty("period");
                filter.__setCP("in");
                // A "period.begindate >=" filter is narrowed to the period or periods ending
                // exactly on the month end.
                filter.__setValue(getBdPeriod(new QFilter("enddate","=",queryDate)));
            }else if("period".equals(filter.getProperty())&&"in".equals(filter.getCP())){
                //原来是开始时间期间<=日期   改为期间,<日期
                filter.__setProperty("period");
                filter.__setCP("in");
                // An existing "period in" filter is replaced with the periods that end before the
                // month end.
                filter.__setValue(getBdPeriod(new QFilter("enddate","<",queryDate)));
            }
        }
    }
    /**
     * @Description 获取期末账期的数据
     */
    private void getEndAccountingByDate(RuleTimeFilterDto ruleTimeFilterDto){
        List<QFilter> filterList = ruleTimeFilterDto.getFilterList();
        //获取结束日期所在月的最后一天
        Date queryDate = DateUtils.getLastDateOfMonth(ruleTimeFilterDto.getEnddate());
        for (QFilter filter : filterList) {
            //如果是开始期间>=时间的原先为:开始期间>=日期  变成 日期<结束期间<=日期
            if("period.begindate".equals(filter.getProperty())&&">=".equals(filter.getCP())){
                //period是表示【开始期间】(startperiod)属性名字
                filter.__setProperty("endperiod");
                // A "period.begindate >=" filter becomes "endperiod begins after the month end, or
                // no endperiod", keeping records still open after that month.
                filter.__setCP("in");
                filter.__setValue(getBdPeriod(new QFilter("begindate",">",queryDate)));
                filter.or("endperiod.begindate","is null",null);
            }
            //如果是开始期间<=时间的原先为:开始期间<=日期  变成 期间<=日期
            if("period.begindate".equals(filter.getProperty())&&"<=".equals(filter.getCP())){
                // This check follows the rewrite above, which changed the property to endperiod,
                // so one filter is never rewritten twice.
                filter.__setProperty("period");
                filter.__setCP("in");
                filter.__setValue(getBdPeriod(new QFilter("enddate","<=",queryDate)));
            }
        }
    }

    private List<Long> getBdPeriod(QFilter qFilter) {
        // Periods numbered 13 are always excluded from the id lookup.
        QFilter q1=new QFilter("periodnumber","!=",13);
        DynamicObjectCollection query = QueryServiceHelper.query("bd_period", "id", new QFilter[]{q1,qFilter});
        // No matching period gives an empty list, so the rewritten "in" filter has no values.
        if(CollectionUtils.isEmpty(query)){
            return new ArrayList<>();
        }
        return (List)query.stream().map(s->s.getLong("id")).collect(Collectors.toList());
    }

    public void setQysdsRuleFilter(RuleTimeFilterDto ruleTimeFilterDto, List<QFilter> filterList,String itemnumber) {
        // The lookup table is rebuilt from the enum on every call.
        Map<String, Map<String, List<QFilter>>> ruleFilterMap = getRuleFilterMap();
        if(ruleFilterMap.get(ruleTimeFilterDto.getEntryName())!=null){
            // Filters go into the list passed in, not the DTO's list; an unknown entry name or
            // item number adds nothing.
            List<QFilter> qFilters = ruleFilterMap.get(ruleTimeFilterDto.getEntryName()).get(itemnumber);
            if(qFilters!=null){
                filterList.addAll(qFilters);
            }
        }
    }

    private static Map<String, Map<String, List<QFilter>>> getRuleFilterMap() {
        Map<String, Map<String, List<QFilter>>> ruleFilterMap = new HashMap<>();
        RuleFilterEnum[] values = RuleFilterEnum.values();
        for (RuleFilterEnum rfe : values) {
            Map<String, List<QFilter>> filterMap = ruleFilterMap.computeIfAbsent(rfe.getEntryName(), k -> new HashMap<>());
            List<RuleFilterEnum.FilterEnum> fel = rfe.getFilterEnumList();
            for (RuleFilterEnum.FilterEnum fe : fel) {
                String itemNumber = fe.getItemNumber();
                // Item numbers are comma-separated, so "A,B" puts the same filter under both A and
                // B.
                String[] ins = itemNumber.split(",");
                for (String in : ins) {
                    List<QFilter> qFilters = filterMap.computeIfAbsent(in, k -> new ArrayList<>());
                    qFilters.add(fe.getFilter());
                }
            }
        }
        return ruleFilterMap;
    }
}
