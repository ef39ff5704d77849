/*
 * Stores and reconciles drill-down fetch results. Each result is a main record in
 * bdtaxr_rule_fetch_main, keyed by template, org, period start and end, purpose, tax system, tax
 * area group and data status, plus summary rows in bdtaxr_rule_fetch_summary linked through
 * rulefetchmainid; each summary row holds card entries (each with detail entries) and edit-history
 * entries. Every write path first fills defaults with supplementDefaultInfo, finds or creates the
 * main record through getmainData, converts DTO trees to DynamicObjects with the doConvert
 * methods, and saves inside a TX.required transaction. Data status "0" marks a draft copy and "1"
 * the formal copy: the adjust-data methods copy formal data into a draft, merge popup edits into
 * it, and later delete the formal rows and switch the draft to "1". mergeData carries adjustments
 * already stored in the database onto freshly calculated DTOs before they are saved again.
 */
package kd.taxc.bdtaxr.business.rulefetch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardEditDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: RuleFetchServiceImpl 下钻卡片实现类
 */
public class RuleFetchServiceImpl implements RuleFetchService, RuleFetchConstant {

    private static Log LOGGER = LogFactory.getLog(RuleFetchServiceImpl.class);

    /**
     * Returns 0 for null input or when any step throws; the exception is logged and the
     * transaction marked for rollback but not rethrown. With isRecal the status becomes "0" and
     * the existing status-"0" record and its summaries are deleted first, so getmainData then
     * finds nothing and a new main id is generated. Without isRecal the status becomes "1" and an
     * existing status-"1" main record is reused; summary rows already stored under that id are not
     * removed here.
     */
    @Override
    public long saveFetchResult(RuleFetchMainDto ruleFetchMainDto, boolean isRecal) {
        if (ruleFetchMainDto == null) {
            return 0;
        }
        LOGGER.info("isrecal:{}", isRecal);
        LOGGER.info("下钻卡片数据 --- 组织id：{}，所属期起：{}，所属期止：{}，底稿用途：{}，数据状态：{}，税制：{}，辖区：{}, ruleFetchMainId:{}, templateId:{}, customEvent:{}",
                ruleFetchMainDto.getOrgId(), ruleFetchMainDto.getSkssqq(), ruleFetchMainDto.getSkssqz(),
                ruleFetchMainDto.getPurpose(), ruleFetchMainDto.getDatastatus(), ruleFetchMainDto.getTaxsystem(),
                ruleFetchMainDto.getTaxareagroup(), ruleFetchMainDto.getRuleFetchMainId(),
                ruleFetchMainDto.getTemplateId(), ruleFetchMainDto.getCustomEvent());

        // Defaults must be filled before any lookup, because getmainData filters on tax system and
        // tax area group by equality and a null or 0 would not match stored records.
        supplementDefaultInfo(ruleFetchMainDto);
        // TX.required joins a running transaction or opens one; try-with-resources closes the
        // handle, committing unless markRollback was called in the catch block.
        try (TXHandle handle = TX.required()) {
            try {
                // 判断是来源于数据回写还是来源于数据获取，0：重取数据，1：回写数据
                if (isRecal) {
                    // The status is set before existedMainId runs so the delete targets the "0"
                    // record for the same key rather than the formal one.
                    ruleFetchMainDto.setDatastatus("0");
                    // 删除重取部分最新数据
                    delRuleFetchData(existedMainId(ruleFetchMainDto));
                } else {
                    ruleFetchMainDto.setDatastatus("1");
                }
                // 保存数据
                // 主表拓展到子表
                DynamicObject mainObj = doPackageMainDto(ruleFetchMainDto, 0L);
                // The id is already set on the object by doPackageMainDto (either the found
                // record's id or a newly generated one), so it can be read before the save and
                // used for the summary rows.
                long mainId = mainObj.getLong("id");
                SaveServiceHelper.save(new DynamicObject[] {mainObj});
                // For the re-get event the summaries are stored with their origin, adjustment and
                // last amounts, card adjustments and edit history; otherwise only the fetched
                // amount is stored and copied into originamount and lastamount.
                if (DeclareConstant.REGETDATA_KEY.equals(ruleFetchMainDto.getCustomEvent())) {
                    SaveServiceHelper.save(
                            doConvertSummaryListWithAdjustment(ruleFetchMainDto, mainId).toArray(new DynamicObject[0]));
                } else {
                    SaveServiceHelper.save(
                            doConvertSummaryList(ruleFetchMainDto, mainId).toArray(new DynamicObject[0]));
                }
                // Returning from inside the inner try lets the handle close normally, which
                // commits the main and summary rows together.
                return mainId;
            } catch (Exception ex) {
                handle.markRollback();
                LOGGER.error("RuleFetchService save error:{}", ex.getMessage());
            }
        }
        // Only reached after the catch block, so 0 means the save failed.
        return 0;
    }
    
    @Override
    public long addCellData(RuleFetchMainDto ruleFetchMainDto) {
        LOGGER.info("下钻卡片数据 --- 组织id：{}，所属期起：{}，所属期止：{}，底稿用途：{}，数据状态：{}，税制：{}，辖区：{}, ruleFetchMainId:{}, templateId:{}, customEvent:{}",
                ruleFetchMainDto.getOrgId(), ruleFetchMainDto.getSkssqq(), ruleFetchMainDto.getSkssqz(),
                ruleFetchMainDto.getPurpose(), ruleFetchMainDto.getDatastatus(), ruleFetchMainDto.getTaxsystem(),
                ruleFetchMainDto.getTaxareagroup(), ruleFetchMainDto.getRuleFetchMainId(),
                ruleFetchMainDto.getTemplateId(), ruleFetchMainDto.getCustomEvent());
        if (StringUtil.isEmpty(ruleFetchMainDto.getDatastatus())) {
            ruleFetchMainDto.setDatastatus("0");
        }
        supplementDefaultInfo(ruleFetchMainDto);
        // 获取主表id
		long mainId = RuleFetchServiceHandler.getRuleFetchMainId(ruleFetchMainDto);
		// Reads only the report item column of the summaries already under this main id; the list
		// is used to skip rows that are already stored, so only new report items are appended.
		DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_rule_fetch_summary",
				"reportitem",
				new QFilter[] { new QFilter("rulefetchmainid", "=", mainId) });
		List<String> reportitems = collection.stream().map(v -> v.getString("reportitem"))
				.collect(Collectors.toList());
		LOGGER.info("addCellData - mainId: {}", mainId);
		// A main id of 0 means no main record was found for the key, and appending summaries would
		// leave them orphaned, so a business exception asks the user to regenerate.
		if (mainId != 0) {
			// 保存已存在报表项之外的数据
			if (DeclareConstant.REGETDATA_KEY.equals(ruleFetchMainDto.getCustomEvent())) {
				// Neither branch touches the main record itself; only summary rows whose report
				// item is not yet in reportitems are added.
				SaveServiceHelper.save(
						doConvertSummaryListWithAdjustmentByReportItems(ruleFetchMainDto, mainId, reportitems).toArray(new DynamicObject[0]));
			} else {
				SaveServiceHelper.save(
						doConvertSummaryListByReportItems(ruleFetchMainDto, mainId, reportitems).toArray(new DynamicObject[0]));
			}
			return mainId;
		} else {
			throw new KDBizException(
					ResManager.loadKDString("数据异常，请删除后重新生成", "RuleFetchServiceImpl_0", "taxc-bdtaxr", new Object[0]));
		}
    }

    /**
     * Delegates with isRecal false, so the record is always written with status "1", whatever
     * status the caller set on the DTO.
     */
    @Override
    public long saveFetchResult(RuleFetchMainDto ruleFetchMainDto) {
        LOGGER.info("下钻卡片数据 --- 组织id：{}，所属期起：{}，所属期止：{}，底稿用途：{}，数据状态：{}，税制：{}，辖区：{}, ruleFetchMainId:{}, templateId:{}, customEvent:{}",
                ruleFetchMainDto.getOrgId(), ruleFetchMainDto.getSkssqq(), ruleFetchMainDto.getSkssqz(),
                ruleFetchMainDto.getPurpose(), ruleFetchMainDto.getDatastatus(), ruleFetchMainDto.getTaxsystem(),
                ruleFetchMainDto.getTaxareagroup(), ruleFetchMainDto.getRuleFetchMainId(),
                ruleFetchMainDto.getTemplateId(), ruleFetchMainDto.getCustomEvent());

        supplementDefaultInfo(ruleFetchMainDto);
        return saveFetchResult(ruleFetchMainDto, false);
    }


    /**
     * Returns the full summary object only when the handler's filters match exactly one row; null
     * input, empty filters, no match and several matches all yield null. The returned object is
     * the loaded entity, which saveRuleFetchAdjustData edits in place and saves back.
     */
    @Override
    public DynamicObject getFetchDetail(QueryRuleFetchParam param) {
        if (param == null) {
            return null;
        }
        LOGGER.info("getFetchDetail - param: {}", JSONObject.toJSONString(param));
        // 构建查询条件
        QFilter[] qFilters = RuleFetchServiceHandler.getQueryFilters(param);
        if (qFilters == null || qFilters.length == 0) {
            return null;
        }
        // 根据参数查询汇总表数据
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_summary", "id", qFilters);

        // More than one match is treated like no match, so callers never update an arbitrary row
        // among duplicates.
        if (CollectionUtils.isEmpty(Arrays.asList(ids)) || ids.length > 1) {
            return null;
        }
        LOGGER.info("getFetchDetail - id: {}", ids[0].getLong("id"));
        // 根据汇总表id加载完整数据
        return BusinessDataServiceHelper.loadSingle(ids[0].getLong("id"), "bdtaxr_rule_fetch_summary");
    }

    /**
     * Looks up the main record with the DTO's key after defaults are filled (status "0" when the
     * caller left it empty) and returns the whole stored tree built by querySetDbData, or null
     * when no record matches.
     */
    @Override
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto ruleFetchMainDto) {
        LOGGER.info("下钻卡片数据 --- 组织id：{}，所属期起：{}，所属期止：{}，底稿用途：{}，数据状态：{}，税制：{}，辖区：{}, ruleFetchMainId:{}, templateId:{}, customEvent:{}",
                ruleFetchMainDto.getOrgId(), ruleFetchMainDto.getSkssqq(), ruleFetchMainDto.getSkssqz(),
                ruleFetchMainDto.getPurpose(), ruleFetchMainDto.getDatastatus(), ruleFetchMainDto.getTaxsystem(),
                ruleFetchMainDto.getTaxareagroup(), ruleFetchMainDto.getRuleFetchMainId(),
                ruleFetchMainDto.getTemplateId(), ruleFetchMainDto.getCustomEvent());
        supplementDefaultInfo(ruleFetchMainDto);
        DynamicObject mainData = getmainData(ruleFetchMainDto);
        if (mainData != null) {
            RuleFetchMainDto dbTempData = querySetDbData(mainData.getLong("id"));
            return dbTempData;
        }
        return null;
    }

    /**
     * Uses the calculated DTO's own dynamic-row flag and always checks the database rows, so
     * stored rows missing from the calculation are kept.
     */
    @Override
    public RuleFetchMainDto mergeData(RuleFetchMainDto calRuleFetchMainDto, RuleFetchMainDto queryAllMainData) {
        boolean dynamicRowCal = calRuleFetchMainDto.isDynamicRowCal();
        return mergeData(calRuleFetchMainDto, queryAllMainData, dynamicRowCal, true);
    }

    /**
     * For each calculated summary the stored counterpart is found by report item or by the rule
     * key, and its card adjustments and edit history are copied over; the summary totals are then
     * recomputed from the cards. With isCheckDb, stored summaries that have no counterpart in the
     * calculation are appended. The calculated DTO is mutated and returned.
     */
    public RuleFetchMainDto mergeData(RuleFetchMainDto calRuleFetchMainDto, RuleFetchMainDto queryAllMainData, boolean dynamicRowCal, boolean isCheckDb) {
        // With nothing stored there is nothing to carry over, so the calculated result is returned
        // unchanged.
        if (EmptyCheckUtils.isEmpty(queryAllMainData)) {
            return calRuleFetchMainDto;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = queryAllMainData.getRuleFetchCellSummaryList();
        // The rule key is ruleTable + ruleId + ruleItem concatenated with no separator, e.g. "T1"
        // + "10" + "amt" gives "T110amt"; the same concatenation is used for every lookup below.
        Map<String,List<RuleFetchCellSummaryDto>> reportItemGroup = getCollectByReportItem(ruleFetchCellSummaryList);
        Map<String,List<RuleFetchCellSummaryDto>> ruleItemGroup = getCollectByRuleItem(ruleFetchCellSummaryList);
        calRuleFetchMainDto.getRuleFetchCellSummaryList().forEach(dto -> {
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDtos = null;
            // Fixed rows match on report item first and fall back to the rule key only when the
            // report item is empty; dynamic rows reverse that priority because several dynamic
            // rows can share one report item.
            if (!dynamicRowCal) {
                if (EmptyCheckUtils.isNotEmpty(dto.getReportItem())) {
                    ruleFetchCellSummaryDtos = reportItemGroup.get(dto.getReportItem());
                } else if (StringUtil.isNotEmpty(dto.getRuleTable()) && StringUtil.isNotEmpty(dto.getRuleId()) && StringUtil.isNotEmpty(dto.getRuleItem())) {
                    ruleFetchCellSummaryDtos = ruleItemGroup.get(dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem());
                }
            } else {
                if (StringUtil.isNotEmpty(dto.getRuleTable()) && StringUtil.isNotEmpty(dto.getRuleId()) && StringUtil.isNotEmpty(dto.getRuleItem())) {
                    ruleFetchCellSummaryDtos = ruleItemGroup.get(dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem());
                } else if (EmptyCheckUtils.isNotEmpty(dto.getReportItem())) {
                    ruleFetchCellSummaryDtos = reportItemGroup.get(dto.getReportItem());
                }
            }
            if (EmptyCheckUtils.isNotEmpty(ruleFetchCellSummaryDtos)) {
                RuleFetchCellSummaryDto ruleFetchCellSummaryDto = null;
                // Only a stored row that carries a report item is used as the source; rows in the
                // group without one are ignored.
                Optional<RuleFetchCellSummaryDto> ruleFetchCellSummaryDtoOptional = ruleFetchCellSummaryDtos.stream().filter(v -> EmptyCheckUtils.isNotEmpty(v.getReportItem())).findFirst();
                if (ruleFetchCellSummaryDtoOptional.isPresent()) {
                    ruleFetchCellSummaryDto = ruleFetchCellSummaryDtoOptional.get();
                }
                if (EmptyCheckUtils.isNotEmpty(ruleFetchCellSummaryDto)) {

                    List<RuleFetchCardDto> cardEntry = ruleFetchCellSummaryDto.getRuleFetchCardList();
                    List<RuleFetchCardEditDto> editEntry = ruleFetchCellSummaryDto.getRuleFetchEditList();
                    dto.getRuleFetchCardList().forEach(c -> {
                        // Cards are matched by rule id as a string; a calculated card with no
                        // stored counterpart keeps its own adjustment values.
                        Optional<RuleFetchCardDto> cardOp = cardEntry.stream()
                                .filter(v -> v.getRuleId().equals(String.valueOf(c.getRuleId())))
                                .findFirst();
                        if (cardOp.isPresent()) {
                            RuleFetchCardDto ruleFetchCardDto = cardOp.get();
                            // 沿用数据库中的调整金额和调整说明
                            c.setAdjustAmount(ruleFetchCardDto.getAdjustAmount());
                            c.setAdjustExplain(ruleFetchCardDto.getAdjustExplain());
                            // For example, a fetched amount of 100 with a stored adjustment of 20
                            // gives a card total of 120.
                            c.setTotalAmount(BigDecimalUtil.addObject(c.getAdjustAmount(), c.getAmount()));
                        }
                    });
                    if (dynamicRowCal) {
                        // 动态行：补回数据库中规则id为0的卡片
                        Optional<RuleFetchCardDto> ruleFetchCardDto = dto.getRuleFetchCardList().stream().filter(v -> "0".equals(v.getRuleId())).findFirst();
                        // The stored rule-id-0 cards are added only when the calculation produced
                        // none, so they are never duplicated.
                        if (!ruleFetchCardDto.isPresent()) {
                            dto.getRuleFetchCardList().addAll(cardEntry.stream().filter(v -> "0".equals(v.getRuleId())).collect(Collectors.toList()));
                        }
                    }
                    // Summary amounts are rebuilt from the cards, e.g. cards with adjustments 20
                    // and -5 and amounts 100 and 50 give adjust 15, origin 150 and last 165.
                    BigDecimal sumAdjustAmount = dto.getRuleFetchCardList().stream().map(RuleFetchCardDto::getAdjustAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    dto.setAdjustAmount(sumAdjustAmount);
                    dto.setOriginAmount(dto.getRuleFetchCardList().stream().map(RuleFetchCardDto::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dto.setLastAmount(BigDecimalUtil.addObject(dto.getOriginAmount(),dto.getAdjustAmount()));
                    // The whole stored edit history replaces the calculated one, so earlier
                    // adjustment records survive a recalculation.
                    dto.setRuleFetchEditList(editEntry);
                }
            }
        });
        // Stored rows that the calculation did not produce are kept by appending them to the
        // calculated list.
        if (isCheckDb) {
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList1 = calRuleFetchMainDto.getRuleFetchCellSummaryList();
            Map<String, List<RuleFetchCellSummaryDto>> reportItemGroup1 = new HashMap<>();
            // In dynamic mode the report-item map stays empty, so only the rule key decides
            // whether a stored row already exists.
            if (!dynamicRowCal) {
                // 以报表项目为维度，处理合并行之间的差异数据
                reportItemGroup1 = getCollectByReportItem(ruleFetchCellSummaryList1);
            }
            // 以表名_规则ID_数据项为维度，处理明细行之间的差异数据
            Map<String,List<RuleFetchCellSummaryDto>> reportItemGroup2 = getCollectByRuleItem(ruleFetchCellSummaryList1);

            // A stored row that has neither a report item nor a full rule key (or, in dynamic
            // mode, no full rule key) keeps exist false and is therefore always appended.
            for (RuleFetchCellSummaryDto dto : queryAllMainData.getRuleFetchCellSummaryList()) {
                boolean exist = false;
                // 手动录入和自由项不做删减
                if (!dynamicRowCal) {
                    if (EmptyCheckUtils.isNotEmpty(dto.getReportItem())) {
                        exist = reportItemGroup1.containsKey(dto.getReportItem());
                    } else if (StringUtil.isNotEmpty(dto.getRuleTable()) && StringUtil.isNotEmpty(dto.getRuleId()) && StringUtil.isNotEmpty(dto.getRuleItem())) {
                        exist = reportItemGroup2.containsKey(dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem());
                    }
                } else {
                    if (StringUtil.isNotEmpty(dto.getRuleTable()) && StringUtil.isNotEmpty(dto.getRuleId()) && StringUtil.isNotEmpty(dto.getRuleItem())) {
                        exist = reportItemGroup2.containsKey(dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem());
                    }
                }

                // The stored DTO object itself is appended, not a copy.
                if (!exist) {
                    calRuleFetchMainDto.getRuleFetchCellSummaryList().add(dto);
                }
            }
        }
        return calRuleFetchMainDto;
    }
    /**
     * Collectors.groupingBy throws a NullPointerException for a null key, so every row passed here
     * must have a non-null report item; empty strings are grouped under "".
     */
    private Map<String, List<RuleFetchCellSummaryDto>> getCollectByReportItem(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList){
        return ruleFetchCellSummaryList.stream().collect(Collectors.groupingBy(RuleFetchCellSummaryDto::getReportItem));
    }

    /**
     * Null parts are turned into the text "null" by string concatenation, so this grouping never
     * fails on nulls, and rows with equal concatenations share a group.
     */
    private Map<String, List<RuleFetchCellSummaryDto>> getCollectByRuleItem(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList){
        return ruleFetchCellSummaryList.stream().collect(Collectors.groupingBy(dto -> dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem()));
    }

    /**
     * Saves popup edits as a draft (status "0") for the key taken from the request. If a draft
     * exists, its summaries are rebuilt with the edits merged in; otherwise the formal record is
     * copied under a new id as a draft and the merged summaries are saved under that copy, leaving
     * the formal rows untouched. When neither record exists, nothing is written.
     */
    @Override
    public void saveTempRuleFetchAdjustData(Map<String, String> data, DeclareRequestModel requestModel) {
        LOGGER.info("弹窗临时调整数据保存：data - {}，requestModel - {}", data, requestModel);
        // The view-only state (refresh false), a missing request or a missing draft purpose stops
        // the save, because the key cannot be formed or no change is allowed.
        if (requestModel == null ||!requestModel.getRefresh() || requestModel.getBusinessMap().get("draftpurpose") == null) {
            LOGGER.info("弹窗数据大保存：数据为空，且请求参数为空或者当前请求为查看态，不再进行数据更新！");
            return;
        }
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        ruleFetchMainDto.setOrgId(requestModel.getOrgId());
        ruleFetchMainDto.setTemplateId(requestModel.getTemplateId());
        ruleFetchMainDto.setSkssqq(DateUtils.stringToDate(requestModel.getSkssqq()));
        ruleFetchMainDto.setSkssqz(DateUtils.stringToDate(requestModel.getSkssqz()));
        ruleFetchMainDto.setPurpose((String) requestModel.getBusinessMap().get("draftpurpose"));
        ruleFetchMainDto.setDatastatus("0");
        ruleFetchMainDto.setTaxsystem(requestModel.getTaxationsys());
        String taxareagroup = requestModel.getBusinessValue("taxareagroup");
        // A missing tax area group becomes 0 and is then replaced by the default in
        // supplementDefaultInfo; a non-numeric value makes Long.parseLong throw a
        // NumberFormatException.
        ruleFetchMainDto.setTaxareagroup(taxareagroup == null ? 0 : Long.parseLong(taxareagroup));
        supplementDefaultInfo(ruleFetchMainDto);
        DynamicObject mainData = getmainData(ruleFetchMainDto);
        if (mainData != null) {
            long mainDataId = mainData.getLong("id");
            // 查询出数据库中关于数据获取的详细数据
            RuleFetchMainDto dbTempData = querySetDbData(mainDataId);
            // The merge runs before the transaction and produces new summary objects, so the old
            // rows can be deleted and the rebuilt ones inserted under the same main id.
            List<DynamicObject> summaryList = mergeCatchAndDbData(dbTempData, data, mainDataId);

            // 保存数据
            try (TXHandle handle = TX.required()) {
                try {
                    // 删除历史所有数据
                    QFilter mainIdFilter = new QFilter("rulefetchmainid", "=", mainDataId);
                    // Deleting every summary of the draft before inserting the rebuilt ones keeps
                    // one row per item instead of appending duplicates.
                    DeleteServiceHelper.delete("bdtaxr_rule_fetch_summary", new QFilter[]{mainIdFilter});
                    // 更新创建时间
                    mainData.set("createtime", new Date());
                    // Only the main record's createtime changes here; its key fields stay as
                    // loaded.
                    SaveServiceHelper.save(new DynamicObject[] {mainData});
                    // 保存新增
                    SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    handle.markRollback();
                    LOGGER.error(ex);
                    throw ex;
                }
            }
        } else {
            // 查询正式数据
            ruleFetchMainDto.setDatastatus("1");
            mainData = getmainData(ruleFetchMainDto);
            if (mainData != null) {
                long mainDataId = mainData.getLong("id");
                // 查询出数据库中关于数据获取的详细数据
                RuleFetchMainDto dbTempData = querySetDbData(mainDataId);
                // A fresh id is taken before copying, so the draft copy never overwrites the
                // formal main record.
                long mainId = DBUtils.getLongId("bdtaxr_rule_fetch_main");
                mainData = (DynamicObject) new CloneUtils(false, true).clone(mainData);
                mainData.set("id", mainId);
                // The summaries are converted against the new id, so the formal record's summaries
                // stay as they are.
                List<DynamicObject> summaryList = mergeCatchAndDbData(dbTempData, data,mainId);
                // 复制正式数据，设置为暂存
                try (TXHandle handle = TX.required()) {
                    try {
                        // The copy becomes a draft; getmainData with status "0" will find it on
                        // the next temporary save.
                        mainData.set("datastatus", "0");
                        SaveServiceHelper.save(new DynamicObject[] {mainData});
                        // 保存新增
                        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
                    } catch (Exception ex) {
                        handle.markRollback();
                        LOGGER.error(ex);
                        throw ex;
                    }
                }
            } else if (!CollectionUtils.isEmpty(data)) {
            }
        }
    }

    // 将缓存数据和数据库数据进行合并
    private List<DynamicObject> mergeCatchAndDbData(RuleFetchMainDto dbSetData, Map<String, String> data, long mainDataId) {
        // With no popup data the stored tree is converted unchanged. Otherwise each JSON value is
        // parsed into a summary DTO, matched to the stored summary by report item or else by the
        // rule key, and its amounts and matching cards are written onto the stored DTO; unmatched
        // values are ignored. All stored summaries, edited or not, are then converted into new
        // summary objects for mainDataId.
        List<DynamicObject> summaryList = new ArrayList<>(32);
        if (CollectionUtils.isEmpty(data)) {
            summaryList.addAll(doConvertSummaryListWithAdjustment(dbSetData, mainDataId));
        }
        else if (data != null) {
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = dbSetData.getRuleFetchCellSummaryList();
            Map<String, List<RuleFetchCellSummaryDto>> reportItemGroup =
                    getCollectByReportItem(ruleFetchCellSummaryList);
            Map<String,List<RuleFetchCellSummaryDto>> ruleitemGroup1 =
                    getCollectByRuleItem(ruleFetchCellSummaryList);

            data.forEach((key,value) -> {
                // Only the map values are used; each value must be the JSON of a
                // RuleFetchCellSummaryDto, and the keys are ignored.
                RuleFetchCellSummaryDto dto = JSONObject.parseObject(value, RuleFetchCellSummaryDto.class);
                List<RuleFetchCellSummaryDto> summaryDtos = null;
                // 存在报表项，以报表项为维度
                if (StringUtil.isNotEmpty(dto.getReportItem())) {
                    summaryDtos = reportItemGroup.get(dto.getReportItem());
                }
                // 不存在报表项，以表名_规则ID_数据项为维度
                else if (StringUtil.isNotEmpty(dto.getRuleTable()) && StringUtil.isNotEmpty(dto.getRuleId()) && StringUtil.isNotEmpty(dto.getRuleItem())) {
                    summaryDtos = ruleitemGroup1.get(dto.getRuleTable() + dto.getRuleId() + dto.getRuleItem());
                }
                // Only the first stored summary of the group receives the edit.
                if (!CollectionUtils.isEmpty(summaryDtos)) {
                    RuleFetchCellSummaryDto summary = summaryDtos.get(0);
                    summary.setAdjustAmount(dto.getAdjustAmount());
                    summary.setLastAmount(dto.getLastAmount());
                    List<RuleFetchCardDto> cardEntry = summary.getRuleFetchCardList();
                    List<RuleFetchCardEditDto> editEntry = summary.getRuleFetchEditList();
                    // The loop runs over the stored cards, so a popup card whose rule id matches
                    // no stored card is dropped.
                    cardEntry.forEach(c -> {
                        Optional<RuleFetchCardDto> cardOp = dto.getRuleFetchCardList().stream()
                                .filter(v -> v.getRuleId().equals(String.valueOf(c.getRuleId())))
                                .findFirst();
                        if (cardOp.isPresent()) {
                            RuleFetchCardDto ruleFetchCardDto = cardOp.get();
                            // The history entry is written before the card is overwritten, so its
                            // pre-adjust value is the old total: a card with total 120 edited to
                            // adjustment 30 and total 130 records pre 120, adjustment 30, post
                            // 130.
                            if (c.getAdjustAmount().compareTo(ruleFetchCardDto.getAdjustAmount()) != 0) {
                                addEditRecordObj(editEntry, c, ruleFetchCardDto);
                            }
                            c.setAdjustAmount(ruleFetchCardDto.getAdjustAmount());
                            c.setTotalAmount(ruleFetchCardDto.getTotalAmount());
                            c.setAdjustExplain(ruleFetchCardDto.getAdjustExplain());
                        }
                    });
                }
            });
            // Conversion happens after all values are applied, so the stored DTO tree now carries
            // the popup edits.
            summaryList.addAll(doConvertSummaryListWithAdjustment(dbSetData, mainDataId));
        }
        return summaryList;
    }

    /**
     * Rebuilds the whole stored DTO tree for one main id: main fields, then each summary with its
     * cards, each card's detail entries and each summary's edit history. Summaries are found by
     * rulefetchmainid, first as ids and then loaded in full by type, so their entries are
     * available.
     */
    private RuleFetchMainDto querySetDbData(long mainDataId) {
        DynamicObject mainDataObj = BusinessDataServiceHelper.loadSingle(mainDataId, "bdtaxr_rule_fetch_main");
        // The org is read through the org reference's id field, like the tax system and tax area
        // group below.
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(mainDataObj.getLong("org.id"),
                mainDataObj.getDate("skssqq"), mainDataObj.getDate("skssqz"), mainDataObj.getLong("templateid"),
                mainDataObj.getString("purpose"));
        ruleFetchMainDto.setTaxsystem(mainDataObj.getLong("taxsystem.id"));
        ruleFetchMainDto.setTaxareagroup(mainDataObj.getLong("taxareagroup.id"));
        ruleFetchMainDto.setRuleFetchMainId(mainDataId);
        // 根据主表id查询子表对象
        QFilter mainIdFilter = new QFilter("rulefetchmainid", "=", mainDataId);
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_summary", "id", new QFilter[]{mainIdFilter});
        Object[] summids = Arrays.stream(ids).map(row -> row.get("id")).toArray();
        DynamicObject[] summarys = BusinessDataServiceHelper.load(summids,
                MetadataServiceHelper.getDataEntityType("bdtaxr_rule_fetch_summary"));
        // 设置报表项下钻信息
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        for (DynamicObject summary : summarys) {
            RuleFetchCellSummaryDto ruleFetchCellSummaryDto =
                    new RuleFetchCellSummaryDto(summary.getString("ruletable"),
                            summary.getString("ruleid"), summary.getString("ruleitem"),
                            summary.getString("reportitem"), summary.getBigDecimal("amount"),
                            summary.getBigDecimal("originamount"), summary.getBigDecimal("adjustamount"),
                            summary.getBigDecimal("lastamount"));
            ruleFetchCellSummaryDto.setRuleFetchMainId(mainDataId);
            // 设置数据汇总信息
            List<RuleFetchCardDto> ruleFetchCardList = ruleFetchCellSummaryDto.getRuleFetchCardList();
            DynamicObjectCollection cardentryentity = summary.getDynamicObjectCollection("cardentryentity");
            for (DynamicObject cardObj : cardentryentity) {
                RuleFetchCardDto ruleFetchCardDto = new RuleFetchCardDto(cardObj.getString("cardname"),
                        cardObj.getString("cardruleid"), cardObj.getString("cardrulename"),
                        cardObj.getLong("fetchorg.id"), cardObj.getBigDecimal("cardadjustamount"),
                        cardObj.getBigDecimal("cardtotalamount"), cardObj.getString("adjustexplain"));
                // cardamount is the fetched amount without adjustment; mergeData adds the
                // adjustment to it to form the card total.
                ruleFetchCardDto.setAmount(cardObj.getBigDecimal("cardamount"));
                // 设置取数明细信息
                List<RuleFetchDetailDto> ruleFetchDetailList = ruleFetchCardDto.getRuleFetchDetailList();
                DynamicObjectCollection detailentryentity = cardObj.getDynamicObjectCollection("detailentryentity");
                for (DynamicObject detailObj : detailentryentity) {
                    RuleFetchDetailDto ruleFetchDetailDto =
                            new RuleFetchDetailDto(detailObj.getDate("startdate"),
                                    detailObj.getDate("enddate"), detailObj.getString("bizname"),
                                    detailObj.getLong("datasource.id"), detailObj.getLong("amountfield.id"),
                                    detailObj.getString("amounttype"), detailObj.getString("fetchtype"),
                                    detailObj.getString("fetchdirection"),
                                    detailObj.getBigDecimal("detailfetchamount"),
                                    detailObj.getBigDecimal("detailoriginamount"),
                                    detailObj.getString("absolute"),
                                    detailObj.getString("filtercondition"),
                                    detailObj.getString("conditionjson"));
                    ruleFetchDetailList.add(ruleFetchDetailDto);
                }
                ruleFetchCardList.add(ruleFetchCardDto);
            }
            // 设置调整金额明细信息
            List<RuleFetchCardEditDto> ruleFetchEditList = ruleFetchCellSummaryDto.getRuleFetchEditList();
            DynamicObjectCollection editentryentity = summary.getDynamicObjectCollection("editentryentity");
            for (DynamicObject editObj : editentryentity) {
                RuleFetchCardEditDto ruleFetchCardEditDto =
                        new RuleFetchCardEditDto(editObj.getString("adjusttype"), editObj.getString("rulename"),
                                editObj.getLong("editfetchorg.id"), editObj.getBigDecimal("preadjust"),
                                editObj.getBigDecimal("editadjustamount"), editObj.getBigDecimal("postadjust"),
                                editObj.getString("editadjustexplain"));
                // The creator is held as the text of the user id; doConvertEditList parses it back
                // into a long when saving.
                ruleFetchCardEditDto.setCreator(editObj.getString("creator.id"));
                // The time is kept as text; doConvertEditList parses it back with the pattern
                // yyyy-MM-dd HH:mm:ss, and a null time stays null both ways.
                Date modifytime = editObj.getDate("modifytime");
                if (modifytime != null) {
                    ruleFetchCardEditDto.setCreateTime(DateUtils.formatHMS(modifytime));
                }
                ruleFetchEditList.add(ruleFetchCardEditDto);
            }
            ruleFetchCellSummaryList.add(ruleFetchCellSummaryDto);
        }
        return ruleFetchMainDto;
    }

    /**
     * With empty data and the refresh state, the draft for the request key is promoted: the formal
     * data for that key is deleted and the draft's status is switched to "1". With data, each
     * value updates its stored summary in place, adds edit history for changed cards, and the
     * first main record is promoted when it is still a draft.
     */
    @Override
    public void saveRuleFetchAdjustData(Map<String, String> data, DeclareRequestModel requestModel) {
        LOGGER.info("弹窗数据大保存：data - {}，requestModel - {}", data, requestModel);
        if (CollectionUtils.isEmpty(data)) {
            // 数据为空且为刷新态时，将暂存数据转为正式数据
            if (requestModel != null && requestModel.getRefresh()) {
                RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
                ruleFetchMainDto.setTemplateId(requestModel.getTemplateId());
                ruleFetchMainDto.setOrgId(requestModel.getOrgId());
                ruleFetchMainDto.setSkssqq(DateUtils.stringToDate(requestModel.getSkssqq()));
                ruleFetchMainDto.setSkssqz(DateUtils.stringToDate(requestModel.getSkssqz()));
                ruleFetchMainDto.setPurpose((String) requestModel.getBusinessMap().get("draftpurpose"));
                ruleFetchMainDto.setTaxsystem(requestModel.getTaxationsys());
                String taxareagroup = requestModel.getBusinessValue("taxareagroup");
                ruleFetchMainDto.setTaxareagroup(taxareagroup == null ? 0 : Long.parseLong(taxareagroup));
                supplementDefaultInfo(ruleFetchMainDto);
                // The status is set after supplementDefaultInfo so the lookup explicitly targets
                // the draft.
                ruleFetchMainDto.setDatastatus("0");
                DynamicObject mainData = getmainData(ruleFetchMainDto);
                // Without a draft there is nothing to promote, so the formal data is left as is.
                if (mainData == null) {
                    return;
                }
                // 删除历史所有数据，并将暂存号改为正式号
                try (TXHandle handle = TX.required()) {
                    try {
                        // The status is switched to "1" before the delete so the delete targets
                        // the formal records for this key; the draft still has "0" in the database
                        // at that point and is not matched.
                        ruleFetchMainDto.setDatastatus("1");
                        delRuleFetchData(ruleFetchMainDto);
                        // The draft is switched to formal only after the old formal rows are gone,
                        // so one formal record remains for the key.
                        mainData.set("datastatus", "1");
                        SaveServiceHelper.save(new DynamicObject[] {mainData});
                    } catch (Exception ex) {
                        handle.markRollback();
                        LOGGER.error(ex);
                        throw ex;
                    }
                }
                return;
            }
            // 请求参数为空或非刷新态时，不做任何数据处理
            LOGGER.info("弹窗数据大保存：数据为空，且请求参数为空或者当前请求为查看态，不再进行数据更新！");
            return;
        }
        if (data != null) {
            List<DynamicObject> summaryList = new ArrayList<>(data.size());
            List<DynamicObject> mainDataObj = new ArrayList<>(16);
            List<RuleFetchMainDto> mainData = new ArrayList<>(16);
            data.forEach((key,value) -> {
                // Each value must be the JSON of a summary DTO carrying its main id and the fields
                // getFetchDetail needs for its lookup.
                RuleFetchCellSummaryDto dto = JSONObject.parseObject(value, RuleFetchCellSummaryDto.class);
                // 根据主表id查询对应的主表数据
                mainData.add(geMainDataById(dto.getRuleFetchMainId(), mainDataObj, mainData));
                // Values whose summary cannot be found, or matches more than one row, are skipped
                // and do not reach the save.
                DynamicObject summary = getFetchDetail(new QueryRuleFetchParam(dto));
                if (summary == null) {
                    LOGGER.info("saveRuleFetchAdjustData - summary not found, key: {}", key);
                    return;
                }
                summary.set("adjustamount", dto.getAdjustAmount());
                summary.set("lastamount", dto.getLastAmount());
                DynamicObjectCollection cardEntry = summary.getDynamicObjectCollection("cardentryentity");
                DynamicObjectCollection editEntry = summary.getDynamicObjectCollection("editentryentity");
                cardEntry.forEach(c -> {
                    // The stored card rule id is read as a long and turned into text, so a DTO
                    // rule id "12" matches a stored 12.
                    Optional<RuleFetchCardDto> cardOp = dto.getRuleFetchCardList().stream()
                            .filter(v -> v.getRuleId().equals(String.valueOf(c.getLong("cardruleid"))))
                                    .findFirst();
                    if (cardOp.isPresent()) {
                        RuleFetchCardDto ruleFetchCardDto = cardOp.get();
                        // The history entry is added while the card still holds its old total,
                        // which addEditRecord records as the pre-adjust value.
                        if (c.getBigDecimal("cardadjustamount").compareTo(ruleFetchCardDto.getAdjustAmount()) != 0) {
                            addEditRecord(editEntry, c, ruleFetchCardDto);
                        }
                        modifyCard(c, ruleFetchCardDto);
                    }
                });
                summaryList.add(summary);
            });

            // Only the main record of the first value decides promotion; data is non-empty here,
            // so the list has at least one entry. If that id had no main record, the DTO is empty,
            // its status null, and no promotion happens.
            RuleFetchMainDto ruleFetchMainDto = mainData.get(0);
            String dataStatus = ruleFetchMainDto.getDatastatus();
            // 保存数据
            try (TXHandle handle = TX.required()) {
                try {
                    // 暂存数据转为正式数据
                    if ("0".equals(dataStatus)) {
                        // Deleting with status "1" removes the formal record for the key before
                        // the draft loaded from the first value is switched to formal.
                        ruleFetchMainDto.setDatastatus("1");
                        delRuleFetchData(ruleFetchMainDto);
                        DynamicObject mainObject = mainDataObj.get(0);
                        mainObject.set("datastatus", "1");
                        SaveServiceHelper.save(new DynamicObject[] {mainObject});
                    }
                    // 保存新增
                    SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    handle.markRollback();
                    LOGGER.error(ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Deletes the main record with this id and all its summaries in one transaction.
     */
    @Override
    public void delRuleFetchData(Long ruleFetchMainId) {
        LOGGER.info("delRuleFetchData,param:{}", ruleFetchMainId);
        delRuleFetchDataByIds(Collections.singletonList(ruleFetchMainId));
    }

    /**
     * The main and summary deletes share one transaction; a failure marks it for rollback and is
     * rethrown, so the caller sees the error and neither delete commits.
     */
    private void delRuleFetchDataByIds(List<Long> ruleFetchMainIds) {
        try (TXHandle handle = TX.required()) {
            try {
                QFilter idFilter = new QFilter("id", "in", ruleFetchMainIds);
                DeleteServiceHelper.delete("bdtaxr_rule_fetch_main", new QFilter[]{idFilter});
                QFilter mainIdFilter = new QFilter("rulefetchmainid", "in", ruleFetchMainIds);
                DeleteServiceHelper.delete("bdtaxr_rule_fetch_summary", new QFilter[]{mainIdFilter});
            } catch (Exception ex) {
                handle.markRollback();
                LOGGER.error(ex);
                throw ex;
            }
        }
    }

    /**
     * Defaults are filled in the caller's DTO itself; the handler then resolves every main id for
     * the key and all of them are deleted with their summaries.
     */
    @Override
    public void delRuleFetchData(RuleFetchMainDto ruleFetchMainDto) {
        // 填充信息
        supplementDefaultInfo(ruleFetchMainDto);
        // 获取ruleFetchMainId
        List<Long> ruleFetchMainIds = RuleFetchServiceHandler.getRuleFetchMainIds(ruleFetchMainDto);
        // 删除重取部分最新数据
        delRuleFetchDataByIds(ruleFetchMainIds);
    }

    /**
     * A null or empty list does nothing; otherwise each DTO is filled with defaults in place and
     * the ids from all DTOs are deleted in a single transaction.
     */
    @Override
    public void delRuleFetchData(List<RuleFetchMainDto> ruleFetchMainDtoList) {
        if (CollectionUtils.isEmpty(ruleFetchMainDtoList)) {
            return;
        }
        List<Long> ruleFetchMainIdList = ruleFetchMainDtoList.stream()
                .map(dto -> {
                    supplementDefaultInfo(dto);
                    return dto;
                })
                .flatMap(dto -> RuleFetchServiceHandler.getRuleFetchMainIds(dto).stream())
                .collect(Collectors.toList());
        // 删除重取部分最新数据
        delRuleFetchDataByIds(ruleFetchMainIdList);
    }

    /**
     * Loads the key fields of one main record by id and copies them into a new DTO. When found,
     * the entity and the DTO are appended to the caller's lists; when not found, an empty DTO is
     * returned and neither list changes.
     */
    private RuleFetchMainDto geMainDataById(long ruleFetchMainId, List<DynamicObject> mainDataObjs,
                                                            List<RuleFetchMainDto> mainDatas) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        QFilter mainIdFilter = new QFilter("id", "=", ruleFetchMainId);
        DynamicObject[] mainDataObj = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_main",
                "templateid,org,skssqq,skssqz,datastatus,taxsystem,taxareagroup,purpose", new QFilter[]{mainIdFilter});
        if (mainDataObj.length == 0) {
            return ruleFetchMainDto;
        }
        DynamicObject mainData = mainDataObj[0];
        mainDataObjs.add(mainData);
        long templateId = mainData.getLong("templateid");
        long org = mainData.getLong("org.id");
        Date skssqq = mainData.getDate("skssqq");
        Date skssqz = mainData.getDate("skssqz");
        String dataStatus = mainData.getString("datastatus");

        ruleFetchMainDto.setOrgId(org);
        ruleFetchMainDto.setSkssqq(skssqq);
        ruleFetchMainDto.setSkssqz(skssqz);
        ruleFetchMainDto.setTemplateId(templateId);
        ruleFetchMainDto.setDatastatus(dataStatus);
        ruleFetchMainDto.setPurpose(mainData.getString("purpose"));
        ruleFetchMainDto.setTaxsystem(mainData.getLong("taxsystem.id"));
        ruleFetchMainDto.setTaxareagroup(mainData.getLong("taxareagroup.id"));
        mainDatas.add(ruleFetchMainDto);
        return ruleFetchMainDto;
    }

    /**
     * Returns the id of the main record that matches the DTO's key after defaults are filled, or 0
     * when none matches; the caller's DTO is changed by the defaults.
     */
    public long existedMainId(RuleFetchMainDto ruleFetchMainDto) {
        LOGGER.info("下钻卡片数据 --- 组织id：{}，所属期起：{}，所属期止：{}，底稿用途：{}，数据状态：{}，税制：{}，辖区：{}, ruleFetchMainId:{}, templateId:{}, customEvent:{}",
                ruleFetchMainDto.getOrgId(), ruleFetchMainDto.getSkssqq(), ruleFetchMainDto.getSkssqz(),
                ruleFetchMainDto.getPurpose(), ruleFetchMainDto.getDatastatus(), ruleFetchMainDto.getTaxsystem(),
                ruleFetchMainDto.getTaxareagroup(), ruleFetchMainDto.getRuleFetchMainId(),
                ruleFetchMainDto.getTemplateId(), ruleFetchMainDto.getCustomEvent());

        supplementDefaultInfo(ruleFetchMainDto);
        // 获取主表数据信息
        DynamicObject mainObj = getmainData(ruleFetchMainDto);
        return mainObj == null ? 0 : mainObj.getLong("id");
    }

    /**
     * Null input is ignored. An empty status becomes "0", and a tax system or tax area group that
     * is null or 0 becomes the default from RuleFetchConstant, e.g. tax system 0 becomes
     * DEFALUT_TAXSYSTEM. Running it twice changes nothing more, which is why callers can invoke it
     * repeatedly.
     */
    private void supplementDefaultInfo(RuleFetchMainDto ruleFetchMainDto) {
        if (ruleFetchMainDto != null) {
            if (StringUtil.isEmpty(ruleFetchMainDto.getDatastatus())) {
                ruleFetchMainDto.setDatastatus("0");
            }
            Long taxsystem = ruleFetchMainDto.getTaxsystem();
            Long taxareagroup = ruleFetchMainDto.getTaxareagroup();
            if (taxsystem == null || Objects.equals(taxsystem, 0L)) {
                ruleFetchMainDto.setTaxsystem(DEFALUT_TAXSYSTEM);
            }
            if (taxareagroup == null || Objects.equals(taxareagroup, 0L)) {
                ruleFetchMainDto.setTaxareagroup(DEFALUT_TAXAREAGROUP);
            }
        }
    }

    /**
     * All eight key fields, status included, must match by equality; the first record is returned
     * when several match, and null when none does. Only the listed fields are loaded, and the
     * returned entity is saved back by several callers.
     */
    private DynamicObject getmainData(RuleFetchMainDto ruleFetchMainDto) {
        QFilter templateIdFilter = new QFilter("templateid", "=", ruleFetchMainDto.getTemplateId());
        QFilter orgFilter = new QFilter("org", "=", ruleFetchMainDto.getOrgId());
        QFilter skssqqFilter = new QFilter("skssqq", "=", ruleFetchMainDto.getSkssqq());
        QFilter skssqzFilter = new QFilter("skssqz", "=", ruleFetchMainDto.getSkssqz());
        QFilter purposeFilter = new QFilter("purpose", "=", ruleFetchMainDto.getPurpose());
        QFilter taxsystemFilter = new QFilter("taxsystem", "=", ruleFetchMainDto.getTaxsystem());
        QFilter taxareagroupFilter = new QFilter("taxareagroup", "=", ruleFetchMainDto.getTaxareagroup());
        QFilter dataStatusFilter = new QFilter("datastatus", "=", ruleFetchMainDto.getDatastatus());
        DynamicObject[] mainIds = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_main",
                "id,org,skssqq,skssqz,templateid,creater,createtime,purpose,datastatus,taxsystem,taxareagroup,createtime",
                new QFilter[]{templateIdFilter, orgFilter, skssqqFilter, skssqzFilter, purposeFilter, dataStatusFilter,
                        taxsystemFilter, taxareagroupFilter});
        return mainIds.length == 0 ? null : mainIds[0];
    }

    private DynamicObject doPackageMainDto(RuleFetchMainDto ruleFetchMainDto, long mainId) {
        DynamicObject main = getmainData(ruleFetchMainDto);
        // A new record gets a generated id and default tax dimensions; the assignments below
        // overwrite every key field with the DTO's values either way.
        if (main == null || ObjectUtils.isEmpty(main)) {
            main = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_main");
            long mainIds = DBUtils.getLongId("bdtaxr_rule_fetch_main");
            main.set("id", mainIds);
            main.set("taxsystem",DEFALUT_TAXSYSTEM);
            main.set("taxareagroup",DEFALUT_TAXAREAGROUP);
        }
        main.set("org", ruleFetchMainDto.getOrgId());
        main.set("skssqq", ruleFetchMainDto.getSkssqq());
        main.set("skssqz", ruleFetchMainDto.getSkssqz());
        main.set("templateid", ruleFetchMainDto.getTemplateId());
        main.set("purpose", ruleFetchMainDto.getPurpose());
        main.set("taxsystem", ruleFetchMainDto.getTaxsystem());
        main.set("taxareagroup", ruleFetchMainDto.getTaxareagroup());
        // The creator and create time are refreshed on each save, also for a reused record.
        main.set("creater", RequestContext.get().getUserId());
        main.set("createtime", new Date());
        // The status comes from the DTO, so saveFetchResult's "0" or "1" decides which copy this
        // record is.
        main.set("datastatus", ruleFetchMainDto.getDatastatus());
        return main;
    }

    /**
     * Builds one new summary object per DTO row for a fresh fetch: the fetched amount is copied
     * into amount, originamount and lastamount, and no adjustment or edit history is written. A
     * null list gives an empty result.
     */
    private List<DynamicObject> doConvertSummaryList(RuleFetchMainDto ruleFetchMainDto, long mainId) {
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = new ArrayList<>(ruleFetchCellSummaryList.size());
        for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_summary");
            summary.set("rulefetchmainid", mainId);
            summary.set("org", ruleFetchMainDto.getOrgId());
            summary.set("skssqq", ruleFetchMainDto.getSkssqq());
            summary.set("skssqz", ruleFetchMainDto.getSkssqz());
            summary.set("ruletable", ruleFetchCellSummaryDto.getRuleTable());
            summary.set("ruleid", ruleFetchCellSummaryDto.getRuleId());
            summary.set("ruleitem", ruleFetchCellSummaryDto.getRuleItem());
            summary.set("reportitem", ruleFetchCellSummaryDto.getReportItem());
            summary.set("amount", ruleFetchCellSummaryDto.getAmount());
            // Without an adjustment the origin and last amounts equal the fetched amount, e.g. 100
            // gives origin 100 and last 100.
            summary.set("originamount", ruleFetchCellSummaryDto.getAmount());
            summary.set("lastamount", ruleFetchCellSummaryDto.getAmount());
            doConvertCardList(ruleFetchCellSummaryDto, summary);
            list.add(summary);
        }
        return list;
    }

    /**
     * Same conversion as doConvertSummaryList, but rows whose report item is already in
     * reportItems are skipped so addCellData only appends new items.
     */
    private List<DynamicObject> doConvertSummaryListByReportItems(RuleFetchMainDto ruleFetchMainDto, long mainId, List<String> reportItems) {
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = new ArrayList<>(ruleFetchCellSummaryList.size());
        for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
        	// List.contains uses equals, so a null report item is skipped only when the list also
        	// contains null.
        	if (reportItems.contains(ruleFetchCellSummaryDto.getReportItem())) {
        		continue;
        	}
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_summary");
            summary.set("rulefetchmainid", mainId);
            summary.set("org", ruleFetchMainDto.getOrgId());
            summary.set("skssqq", ruleFetchMainDto.getSkssqq());
            summary.set("skssqz", ruleFetchMainDto.getSkssqz());
            summary.set("ruletable", ruleFetchCellSummaryDto.getRuleTable());
            summary.set("ruleid", ruleFetchCellSummaryDto.getRuleId());
            summary.set("ruleitem", ruleFetchCellSummaryDto.getRuleItem());
            summary.set("reportitem", ruleFetchCellSummaryDto.getReportItem());
            summary.set("amount", ruleFetchCellSummaryDto.getAmount());
            summary.set("originamount", ruleFetchCellSummaryDto.getAmount());
            summary.set("lastamount", ruleFetchCellSummaryDto.getAmount());
            doConvertCardList(ruleFetchCellSummaryDto, summary);
            list.add(summary);
        }
        return list;
    }
    
    /**
     * Adds one card per DTO card with its fetched amount as both amount and total, and no
     * adjustment; each card's details are converted too. A manual-adjustment card is appended
     * unless a card already carries that name.
     */
    private void doConvertCardList(RuleFetchCellSummaryDto ruleFetchCellSummaryDto, DynamicObject summary) {
        DynamicObjectCollection cardEntry = summary.getDynamicObjectCollection("cardentryentity");
        List<RuleFetchCardDto> ruleFetchCardList = ruleFetchCellSummaryDto.getRuleFetchCardList();
        boolean notManualRecord = true;
        // 规则卡片信息不为空
        String manualStr = ResManager.loadKDString("手工录入调整金额", "RuleFetchServiceImpl_1", "taxc-bdtaxr", new Object[0]);
        if (!CollectionUtils.isEmpty(ruleFetchCardList)) {
            for (RuleFetchCardDto ruleFetchCardDto : ruleFetchCardList) {
                DynamicObject card = cardEntry.addNew();
                card.set("cardname", ruleFetchCardDto.getCardName());
                // The manual card is recognised by its localized name, so the comparison uses the
                // same resource key that doCreateManualCard writes.
                if (manualStr.equals(ruleFetchCardDto.getCardName())) {
                    notManualRecord = false;
                }
                card.set("fetchorg", ruleFetchCardDto.getFetchOrg());
                card.set("cardruleid", ruleFetchCardDto.getRuleId());
                card.set("cardrulename", ruleFetchCardDto.getRuleName());
                card.set("cardamount", ruleFetchCardDto.getAmount());
                card.set("cardtotalamount", ruleFetchCardDto.getAmount());
                // 设置取数明细信息
                doConvertDetailList(ruleFetchCardDto, card);
            }
        }
        // This ensures exactly one manual card also when the DTO has no cards at all.
        if (notManualRecord) {
            doCreateManualCard(cardEntry.addNew());
        }
    }

    /**
     * Converts each DTO row with its stored adjustment state: origin, adjust and last amounts,
     * cards with adjustments and explanations, and edit history. A null list gives an empty
     * result.
     */
    private List<DynamicObject> doConvertSummaryListWithAdjustment(RuleFetchMainDto ruleFetchMainDto, long mainId) {
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = new ArrayList<>(ruleFetchCellSummaryList.size());
        for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_summary");
            summary.set("rulefetchmainid", mainId);
            summary.set("org", ruleFetchMainDto.getOrgId());
            summary.set("skssqq", ruleFetchMainDto.getSkssqq());
            summary.set("skssqz", ruleFetchMainDto.getSkssqz());
            summary.set("ruletable", ruleFetchCellSummaryDto.getRuleTable());
            summary.set("ruleid", ruleFetchCellSummaryDto.getRuleId());
            summary.set("ruleitem", ruleFetchCellSummaryDto.getRuleItem());
            summary.set("reportitem", ruleFetchCellSummaryDto.getReportItem());
            summary.set("amount", ruleFetchCellSummaryDto.getAmount());
            // Unlike the fresh-fetch conversion, the DTO's own origin, adjust and last amounts are
            // written as given.
            summary.set("originamount", ruleFetchCellSummaryDto.getOriginAmount());
            summary.set("adjustamount", ruleFetchCellSummaryDto.getAdjustAmount());
            summary.set("lastamount", ruleFetchCellSummaryDto.getLastAmount());
            doConvertCardListWithAdjustment(ruleFetchCellSummaryDto, summary);
            doConvertEditList(ruleFetchCellSummaryDto, summary);
            list.add(summary);
        }
        return list;
    }

    /**
     * Adjustment-aware conversion that skips rows whose report item is already stored under the
     * main id, used when addCellData appends cells for the re-get event.
     */
    private List<DynamicObject> doConvertSummaryListWithAdjustmentByReportItems(RuleFetchMainDto ruleFetchMainDto, long mainId, List<String> reportItems) {
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = new ArrayList<>(ruleFetchCellSummaryList.size());
        for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
        	if (reportItems.contains(ruleFetchCellSummaryDto.getReportItem())) {
        		continue;
        	}
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_summary");
            summary.set("rulefetchmainid", mainId);
            summary.set("org", ruleFetchMainDto.getOrgId());
            summary.set("skssqq", ruleFetchMainDto.getSkssqq());
            summary.set("skssqz", ruleFetchMainDto.getSkssqz());
            summary.set("ruletable", ruleFetchCellSummaryDto.getRuleTable());
            summary.set("ruleid", ruleFetchCellSummaryDto.getRuleId());
            summary.set("ruleitem", ruleFetchCellSummaryDto.getRuleItem());
            summary.set("reportitem", ruleFetchCellSummaryDto.getReportItem());
            summary.set("amount", ruleFetchCellSummaryDto.getAmount());
            summary.set("originamount", ruleFetchCellSummaryDto.getOriginAmount());
            summary.set("adjustamount", ruleFetchCellSummaryDto.getAdjustAmount());
            summary.set("lastamount", ruleFetchCellSummaryDto.getLastAmount());
            doConvertCardListWithAdjustment(ruleFetchCellSummaryDto, summary);
            doConvertEditList(ruleFetchCellSummaryDto, summary);
            list.add(summary);
        }
        return list;
    }
    
    /**
     * Writes each edit DTO as a new history row; a null creator becomes user id 0, and a null time
     * leaves modifytime null.
     */
    private void doConvertEditList(RuleFetchCellSummaryDto ruleFetchCellSummaryDto, DynamicObject summary) {
        DynamicObjectCollection editEntry = summary.getDynamicObjectCollection("editentryentity");
        // 调整金额明细信息不为空
        List<RuleFetchCardEditDto> ruleFetchEditList = ruleFetchCellSummaryDto.getRuleFetchEditList();
        if (!CollectionUtils.isEmpty(ruleFetchEditList)) {
            for (RuleFetchCardEditDto editDto : ruleFetchEditList) {
                DynamicObject edit = editEntry.addNew();
                edit.set("adjusttype", editDto.getAdjustType());
                edit.set("rulename", editDto.getRuleName());
                edit.set("editfetchorg", editDto.getFetchOrg());
                edit.set("preadjust", editDto.getPreAdjust());
                edit.set("editadjustamount", editDto.getAdjustAmount());
                edit.set("postadjust", editDto.getPostAdjust());
                edit.set("editadjustexplain", editDto.getAdjustExplain());
                // The creator text must be numeric, otherwise Long.parseLong throws and the
                // surrounding save fails.
                edit.set("creator", editDto.getCreator() == null ? 0L :
                        Long.parseLong(editDto.getCreator()));
                edit.set("modifytime",
                        editDto.getCreateTime() == null ? null :
                                DateUtils.stringToDate2(editDto.getCreateTime(),
                                        "yyyy-MM-dd HH:mm:ss"));
            }
        }
    }

    /**
     * Like doConvertCardList but keeps the card's total, adjustment and explanation from the DTO;
     * a manual-adjustment card is added only when none with that name exists.
     */
    private void doConvertCardListWithAdjustment(RuleFetchCellSummaryDto ruleFetchCellSummaryDto, DynamicObject summary) {
        DynamicObjectCollection cardEntry = summary.getDynamicObjectCollection("cardentryentity");
        List<RuleFetchCardDto> ruleFetchCardList = ruleFetchCellSummaryDto.getRuleFetchCardList();
        boolean notManualRecord = true;
        // 规则卡片信息不为空
        String manualStr = ResManager.loadKDString("手工录入调整金额", "RuleFetchServiceImpl_1", "taxc-bdtaxr", new Object[0]);
        if (!CollectionUtils.isEmpty(ruleFetchCardList)) {
            for (RuleFetchCardDto ruleFetchCardDto : ruleFetchCardList) {
                DynamicObject card = cardEntry.addNew();
                String cardName = ruleFetchCardDto.getCardName();
                card.set("cardname", cardName);
                if (manualStr.equals(cardName)) {
                    notManualRecord = false;
                }
                card.set("fetchorg", ruleFetchCardDto.getFetchOrg());
                card.set("cardruleid", ruleFetchCardDto.getRuleId());
                card.set("cardrulename", ruleFetchCardDto.getRuleName());
                card.set("cardamount", ruleFetchCardDto.getAmount());
                card.set("cardtotalamount", ruleFetchCardDto.getTotalAmount());
                card.set("cardadjustamount", ruleFetchCardDto.getAdjustAmount());
                card.set("adjustexplain", ruleFetchCardDto.getAdjustExplain());
                // 设置取数明细信息
                doConvertDetailList(ruleFetchCardDto, card);
            }
        }
        if (notManualRecord) {
            doCreateManualCard(cardEntry.addNew());
        }
    }

    /**
     * Only the localized name is set; the card has no rule id, amount or details.
     */
    private void doCreateManualCard(DynamicObject manualCard) {
        manualCard.set("cardname", ResManager.loadKDString("手工录入调整金额", "RuleFetchServiceImpl_1", "taxc-bdtaxr", new Object[0]));
    }
    
    /**
     * Copies each detail DTO into a new detail entry of the card.
     */
    private void doConvertDetailList(RuleFetchCardDto ruleFetchCardDto, DynamicObject card) {
        DynamicObjectCollection detailEntry = card.getDynamicObjectCollection("detailentryentity");
        List<RuleFetchDetailDto> ruleFetchDetailList = ruleFetchCardDto.getRuleFetchDetailList();
        for (RuleFetchDetailDto ruleFetchDetailDto : ruleFetchDetailList) {
            DynamicObject detail = detailEntry.addNew();
            detail.set("startdate", ruleFetchDetailDto.getSkssqq());
            detail.set("enddate", ruleFetchDetailDto.getSkssqz());
            String bizName = ruleFetchDetailDto.getBizName();
            // The business name is cut to its first 50 characters, e.g. a 60-character name keeps
            // characters 1 to 50; null stays null.
            detail.set("bizname", bizName == null ? null
                    : bizName.length() > 50 ? bizName.substring(0, 50) : bizName);
            detail.set("datasource", ruleFetchDetailDto.getDataSource());
            detail.set("amountfield", ruleFetchDetailDto.getAmountField());
            detail.set("fetchtype", ruleFetchDetailDto.getFetchType());
            detail.set("fetchdirection", ruleFetchDetailDto.getFetchDirection());
            detail.set("detailfetchamount", ruleFetchDetailDto.getFetchAmount());
            detail.set("detailoriginamount", ruleFetchDetailDto.getOriginAmount());
            detail.set("absolute", ruleFetchDetailDto.getAbsolute());
            detail.set("filtercondition", ruleFetchDetailDto.getFilterCondition());
            detail.set("conditionjson", ruleFetchDetailDto.getConditionJson());
            detail.set("advancedconfjson", ruleFetchDetailDto.getAdvancedconfjson());
            detail.set("amounttype", ruleFetchDetailDto.getAmountType());
        }
    }
    


    /**
     * Appends one history row to a loaded summary. Adjust type 2 is used for the manual-adjustment
     * card and 1 for a rule card; a manual entry gets rule name "--", no fetch org or pre-adjust
     * value, and its post value equals the adjustment. A rule entry takes its pre value from the
     * stored card total before modifyCard overwrites it, and its post value from the new total.
     */
    private void addEditRecord(DynamicObjectCollection editEntry, DynamicObject cardObj,
                               RuleFetchCardDto ruleFetchCardDto) {
        DynamicObject editRecord = editEntry.addNew();
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "RuleFetchServiceImpl_1", "taxc-bdtaxr", new Object[0]);
        boolean isManualAdjust = manualAdjust.equals(ruleFetchCardDto.getCardName());

        editRecord.set("adjusttype", isManualAdjust ? 2 : 1);
        editRecord.set("rulename", isManualAdjust ? "--" : ruleFetchCardDto.getRuleName());
        if (!isManualAdjust) {
            editRecord.set("editfetchorg", ruleFetchCardDto.getFetchOrg());
            editRecord.set("preadjust", cardObj.get("cardtotalamount"));
        }
        editRecord.set("editadjustamount", ruleFetchCardDto.getAdjustAmount());
        // For example, a rule card with a stored total of 120 edited to a total of 130 records pre
        // 120 and post 130, while a manual adjustment of 30 records post 30.
        editRecord.set("postadjust", isManualAdjust ? ruleFetchCardDto.getAdjustAmount() : ruleFetchCardDto.getTotalAmount());
        editRecord.set("editadjustexplain", ruleFetchCardDto.getAdjustExplain());
        editRecord.set("creator", RequestContext.get().getCurrUserId());
        editRecord.set("modifytime", new Date());
    }

    /**
     * Same history row as addEditRecord, but built as a DTO for the in-memory merge: the type is
     * the text "2" or "1", and the creation time is formatted text that doConvertEditList parses
     * back when saving.
     */
    private void addEditRecordObj(List<RuleFetchCardEditDto> editEntry, RuleFetchCardDto cardObj,
                               RuleFetchCardDto ruleFetchCardDto) {
        RuleFetchCardEditDto editRecord = new RuleFetchCardEditDto();
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "RuleFetchServiceImpl_1", "taxc-bdtaxr", new Object[0]);
        boolean isManualAdjust = manualAdjust.equals(ruleFetchCardDto.getCardName());

        editRecord.setAdjustType(isManualAdjust ? "2" : "1");
        editRecord.setRuleName(isManualAdjust ? "--" : ruleFetchCardDto.getRuleName());
        if (!isManualAdjust) {
            editRecord.setFetchOrg(ruleFetchCardDto.getFetchOrg());
            // cardObj is the stored card before it is overwritten, so its total is the pre-adjust
            // value.
            editRecord.setPreAdjust(cardObj.getTotalAmount());
        }
        editRecord.setAdjustAmount(ruleFetchCardDto.getAdjustAmount());
        editRecord.setPostAdjust(isManualAdjust ? ruleFetchCardDto.getAdjustAmount() : ruleFetchCardDto.getTotalAmount());
        editRecord.setAdjustExplain(ruleFetchCardDto.getAdjustExplain());
        editRecord.setCreator(String.valueOf(RequestContext.get().getCurrUserId()));
        editRecord.setCreateTime(DateUtils.formatHMS(new Date()));
        editEntry.add(editRecord);
    }

    /**
     * Writes the popup's adjustment, total and explanation onto the stored card; the fetched card
     * amount is left unchanged.
     */
    private void modifyCard(DynamicObject c, RuleFetchCardDto ruleFetchCardDto) {
        c.set("cardadjustamount", ruleFetchCardDto.getAdjustAmount());
        c.set("cardtotalamount", ruleFetchCardDto.getTotalAmount());
        c.set("adjustexplain", ruleFetchCardDto.getAdjustExplain());
    }
}
