/*
 * Recalculates tax-declaration formulas after cell edits and keeps repeatable (dynamic) table rows
 * consistent in both the sheet template and the entered data. Cell keys follow a
 * "table#row#column" pattern. changeData merges business parameters and current values, runs the
 * formula service and writes the results back into the caller's currentMap. parasValue and
 * changeToShow normalise values for saving and format them for display. The template methods add
 * or remove Cell rows and renumber their keys, while the data methods do the same to
 * DynamicRowModel row maps and currentMap, using the same "#n#" row segment.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.helper.TaxcPrivacyHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds no instance state; the logger and formula service are static and shared by every instance.
 */
public class ChangeDataServiceImpl implements ChangeDataService {
    private static Log logger = LogFactory.getLog(ChangeDataServiceImpl.class);
    private static FormulaService formulaService = new FormulaServiceImpl();
    public static final String EWBLXH = "ewblxh";
    /**
     * Separator between the table, row and column parts of a cell key, e.g. "t#3#amt" splits into
     * "t", "3" and "amt".
     */
    public static final String SPLIT_STRING = "#";

    /**
     * Recalculates formulas for the edited cells and returns only the calculated key/value pairs.
     * It also merges those pairs into currentMap, so the caller's map is changed in place.
     */
    @Override
    public Map<String, String> changeData(DeclareResponseModel responseModel, DeclareRequestModel requestModel, String value, Map<String, String> changCellMap,Map<String, String> currentMap, List<Map<String, Object>> listKeyValue, String... cellId){
        // With no cell ids there is nothing to recalculate, so the caller gets null rather than an
        // empty map.
        if(cellId==null) return null;
        long time1 = System.currentTimeMillis();
        Map<String, String> resultData = new HashMap<>(currentMap.size());
        if(cellId !=null){
            //计算完之后的值放入currentMap
            FormulaRequestModel formulaRequestModel=new FormulaRequestModel();
            long time2 = System.currentTimeMillis();
            Map<String, String> businessMap = requestModel.getBusinessMap();
            logger.info("logflag获取参数耗时:{}ms",
                    System.currentTimeMillis() - time2);
            //合并参数
            Map<String, Object> paramMap=new HashMap(currentMap.size());
            // Order matters: currentMap is put last, so a current cell value overrides a business
            // parameter with the same key.
            paramMap.putAll(businessMap);
            paramMap.putAll(currentMap);
            //公式计算
            FormulaCalVo formulaCalVo= new FormulaCalVo();
            formulaCalVo.setParamMap(paramMap);
            // formulaRequestModel is a freshly constructed instance with no setters called, so
            // this passes whatever its rule-parameter map is by default.
            formulaCalVo.setBusinessParam(formulaRequestModel.getRuleParamMap());
            List<String> cellKeyList = new ArrayList<>(cellId.length);
            for (String id:cellId) {
                cellKeyList.add(id);
            }
            formulaCalVo.setCellKeyList(cellKeyList);
            formulaCalVo.setCellValue(value);
            formulaCalVo.setTemplateId(responseModel.getTemplateId());
            formulaCalVo.setMetadataMap(responseModel.getMetaDataMap());
            List<DynamicRowModel> list = responseModel.getDynRowList();
            Map<String, String> initDbMap = new HashMap<String, String>();
            if (paramMap != null) {
                // Every parameter is stringified with String.valueOf, so a null value is stored as
                // the text "null".
                paramMap.entrySet().stream().forEach(v -> initDbMap.put(v.getKey(), String.valueOf(v.getValue())));
            }
            // Explicit key/value pairs take precedence; the single value is applied to every cell
            // id only when listKeyValue is null. Each entry must have non-null "cellKey" and
            // "value", because toString is called on both.
            if (listKeyValue != null) {
                for (Map<String, Object> el : listKeyValue) {
                    initDbMap.put(el.get("cellKey").toString(), el.get("value").toString());
                }
            } else if (value != null) {
                for (String id : cellId) {
                    initDbMap.put(id, value);
                }
            }
            formulaCalVo.setDataMap(initDbMap);
            formulaCalVo.setDynRowList(list);
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, list);
            formulaCalVo.setMetaTypeMap(typeMap);
            long time = System.currentTimeMillis();
            // The formulas are copied before calculation, so the calculation gets its own
            // container while the formula objects inside stay shared with the request.
            formulaCalVo.setFormulas(requestModel.getFormulas().clone());
            resultData = formulaService.cal(formulaCalVo);
            // Pruning happens before the merge below, so keys that removeInvalidKey drops never
            // reach currentMap.
            TaxDeclarePluginService.removeInvalidKey(requestModel.getMetaDataMap(), list, new DeclareService(), resultData);
            logger.info("logflag计算时间:"+(System.currentTimeMillis()-time));
            currentMap.putAll(resultData);
            formulaCalVo = null;
        }
        logger.info("logflag changeData耗时:"+(System.currentTimeMillis()-time1));
        return resultData;
    }

    /**
     * Prepares a single cell value for saving. It finds the cell's field type, either by its exact
     * key or by the equivalent key in the first dynamic row, and normalises the value only for
     * numeric types.
     */
    @Override
    public String parasValue(String cellId, String value, List<DynamicRowModel> dynRowList,Map<String, EntityField> typeMap) {
        EntityField entityField = null;
        // Whichever matching entry the map iteration yields first wins. The first-row key is
        // recomputed for every entry checked.
        for (Map.Entry<String, EntityField> entry : typeMap.entrySet()) {
            if (cellId.equals(entry.getKey())){
                entityField = entry.getValue();
                break;
            }
            if (getFirstDynRowCellId(cellId,dynRowList).equals(entry.getKey())) {
                entityField = entry.getValue();
                break;
            }
        }
        // For numeric fields a blank value becomes "0" and thousands separators are removed, e.g.
        // "1,234.50" becomes "1234.50", before dataFormatPreSave applies the field's format.
        if(null != entityField && Arrays.asList(TaxDeclareConstant.NUMBER_TYPES).contains(entityField.getFieldType())) {
            if (StringUtils.isNotBlank(value)) {
                value = value.replaceAll(",", "");
            } else {
                value = "0";
            }
            value=TemplateUtils.dataFormatPreSave(value,entityField);
        }
        return value;
    }

    /**
     * 获取row=1的动态行key
     */
    private String getFirstDynRowCellId(String cellId,List<DynamicRowModel> dynRowList) {
        if (dynRowList == null){
            return "";
        }
        DynamicRowModel obj = dynRowList.stream().
                filter(e -> e.getDynRowNo().split(SPLIT_STRING)[0].equals(cellId.split(SPLIT_STRING)[0])&&NumberUtils.isDigits(cellId.split(SPLIT_STRING)[1])&& Integer.parseInt(cellId.split(SPLIT_STRING)[1])>=e.getStartRow()).findFirst().orElse(null);
        if(obj==null){
            return "";
        }
        // The row and table parts come from the dynamic row number, so only the column part is
        // taken from cellId.
        return  obj.getDynRowNo() + SPLIT_STRING + cellId.split(SPLIT_STRING)[2];
    }

    /**
     * Converts stored values into display strings: per-key special cases first, then the field's
     * own format, and masking when operation is "read". Keys without '#' are copied through
     * unchanged.
     */
    @Override
    public Map<String,String> changeToShow(Map<String,String> srcMap, DeclareResponseModel responseModel, Map<String, EntityField> typeMap, String operation) {
        long l = System.currentTimeMillis();
        // Maps each dynamic table prefix to its full row number, so the loop can tell whether a
        // key belongs to a dynamic table.
        Map<String, String> dynRowMap = new HashMap<>();
        if (responseModel != null && responseModel.getDynRowList() != null) {
            for (DynamicRowModel dynRow : responseModel.getDynRowList()) {
                dynRowMap.put(dynRow.getDynRowNo().split(SPLIT_STRING)[0], dynRow.getDynRowNo());
            }
        }
        Map<String,String> dataMap = new HashMap<String,String>(16);
        Set<Map.Entry<String, String>> entrySet = srcMap.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        // These two sets are built once per call; zeroNoDisplay below builds a new set for every
        // entry it checks.
        Set<String> excludeFields = excludeField();
        Set<String> defaultFormatFields = defaultFormatFields();//特殊处理a107041
        while(it.hasNext()){
            Map.Entry<String, String> ent = it.next();
            String key = ent.getKey();
            EntityField entityField = typeMap.get(key);
            String result = ent.getValue();
            if (key.contains(SPLIT_STRING)) {
                String[] ary = key.split(SPLIT_STRING);
                // Key of the tax-type cell in the same row, e.g. "tcret_ccxws_zb_hb#2#ybse" looks
                // up "tcret_ccxws_zb_hb#2#taxtype".
                String taxTypeKey = ary[0] + SPLIT_STRING + ary[1] + SPLIT_STRING + "taxtype";
                // This applies only when the value already has a decimal point and the row's tax
                // type equals the localised stamp-duty label. A fixed two-decimal Decimal field
                // then replaces the metadata type.
                if ("tcret_ccxws_zb_hb".equals(ary[0]) && "ybse".equals(ary[2]) && result.contains(".") && ResManager.loadKDString("印花税", "ChangeDataServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(srcMap.get(taxTypeKey))) {
                    //印花税的ybse保留两位小数
                    entityField = new EntityField();
                    entityField.setScale(2);
                    entityField.setFieldType("Decimal");
                    result = TemplateUtils.dataFormat(result, entityField);
                } else {
                    // The month cell of the main declaration is always formatted as a Date,
                    // whatever its metadata type.
                    if ("tcetr_declare_main".equals(ary[0]) && "month".equals(ary[2])) {
                        entityField = new EntityField();
                        entityField.setFieldType("Date");
                        entityField.setFieldName("tcetr_declare_main#month");
                        result = TemplateUtils.dataFormat(result, entityField);
                    } else {
                        // toBigInteger truncates toward zero, so "1234.56" shows as "1234" and
                        // "-1.5" as "-1". The value must parse as a number.
                        if (excludeFields.contains(ent.getKey())) {
                            //取整显示
                            result = new BigDecimal(ent.getValue()).toBigInteger().toString();
                        } else if (zeroNoDisplay().contains(ent.getKey())) {
                            if (null != ent.getValue() && !StringUtils.equalsIgnoreCase("0", ent.getValue())) {
                                result = TemplateUtilsOld.dataFormat(ent.getValue(), entityField);
                            } else {
                                result = "";
                            }
                        } else if (defaultFormatFields.contains(ent.getKey())) {
                            result = TemplateUtilsOld.defaultDataFormat(ent.getValue(), entityField);
                        } else {
                            // Rows added to a dynamic table may have no metadata of their own. In
                            // that case the row-1 key is used, e.g. "t#3#amt" falls back to
                            // "t#1#amt".
                            if (StringUtils.isNotEmpty(dynRowMap.get(ary[0]))) {
                                String ketTemp = ary[0] + SPLIT_STRING + '1' + SPLIT_STRING + ary[2];
                                entityField = typeMap.get(key) == null ? typeMap.get(ketTemp) : typeMap.get(key);
                            }
                            result = TemplateUtils.dataFormat(ent.getValue(), entityField);
                        }
                    }
                }
                // Masking runs after formatting and uses the table and column parts of the key.
                if ("read".equals(operation)){
                    result = TaxcPrivacyHelper.desensitizeByMeta(ary[0],ary[2],result);
                }
            }
            dataMap.put(key,result);
        }
        long l1 = System.currentTimeMillis();
        logger.info("logflag changeToShow cost:{}ms",l1-l);
        return dataMap;
    }

    /**
     * 1.删除含指定cell的行 2.后续行cell的key中#后面的行号重排
     */
    @Override
    public Map<String, List<List<Cell>>> deleteTemplateRow(Map<String, List<List<Cell>>> dynamicRowMap, String dynamicRowNo, String cellKey){
        // dynamicRowNo must be a key of dynamicRowMap; the list it maps to is changed in place.
        List<List<Cell>> TempleteDynamicRowList  = dynamicRowMap.get(dynamicRowNo);
        // Removing inside a for-each and then continuing would throw
        // ConcurrentModificationException, so the labelled break leaves both loops right after the
        // removal. Only the first row containing the cell is removed. If no row contains it,
        // nothing is removed, but the renumbering below still runs.
        l1:for(List<Cell> listCell : TempleteDynamicRowList){
            for(Cell c : listCell){
                if(c.getCellKey().equals(cellKey)){
                    TempleteDynamicRowList.remove(listCell);
                    break l1;
                }
            }
        }
        //key 重排
        int startRow = Integer.parseInt(dynamicRowNo.split(SPLIT_STRING)[1]);
        // The list index i - startRow gets row number i. Example: startRow 1, rows 1..3, row 2
        // deleted; the old row 3 is now at index 1 and is renumbered to 2.
        for(int i=startRow;i<=TempleteDynamicRowList.size()+startRow-1;i++){//i:行号
            for(Cell c : TempleteDynamicRowList.get(i - startRow)){
                // A cell that already carries "#i#", or that is not a dynamic-row cell, ends the
                // check for that whole row, so the rest of the row is left as it is.
                if(c.getCellKey().contains(SPLIT_STRING + i + SPLIT_STRING) || !c.isDynRowCell()){
                    break;
                }
                int firstIndex = c.getCellKey().indexOf(SPLIT_STRING);
                int secondIndex = StringUtils.ordinalIndexOf(c.getCellKey(), SPLIT_STRING, 2);
                // Takes the row segment with both separators, e.g. "#3#" from "t#3#amt".
                String oldString = c.getCellKey().substring(firstIndex,secondIndex+1);
                String newString = SPLIT_STRING + i + SPLIT_STRING;
                // String.replace changes every occurrence of the old segment in the key, the text
                // and the formula key.
                c.setCellKey(c.getCellKey().replace(oldString, newString));
                c.setText(c.getText().replace(oldString, newString));
                if(c.getFormulaVo()!=null) {
                    c.getFormulaVo().setFormulaKey(c.getFormulaVo().getFormulaKey().replace(oldString, newString));
                }
            }
        }
        dynamicRowMap.put(dynamicRowNo, TempleteDynamicRowList);
        return dynamicRowMap;
    }

    /**
     * 删除SableDataMaodel动态行 1.删除符合条件的行 2.后面的行前移
     */
    @Override
    public void deleteDataRow(DeclareResponseModel responseModel, Map<String, String> currentMap, int startRow, String cellKey, List<Map<String, String>> list){
        // Mirrors deleteDataRow on the data side: it removes a row from the matching
        // DynamicRowModel, renumbers the later row maps and shifts the later rows' values in
        // currentMap up by one.
        List<DynamicRowModel> dynRowList = responseModel.getDynRowList();
        String[] cursorKeys = cellKey.split(SPLIT_STRING);
        // The row number is the second part of the key, e.g. "t#3#amt" gives 3.
        int rowNo = Integer.parseInt(cursorKeys[1]);
        boolean delete = false;
        List<Map<String, String>> dynamicRowList = null;
        // Every model with the same table prefix is processed; dynamicRowList ends up as the row
        // list of the last matching model.
        for(DynamicRowModel l : dynRowList) {
            if (l.getRowList() != null && cellKey.split(SPLIT_STRING)[0].equals(l.getDynRowNo().split(SPLIT_STRING)[0])) {
                for(int j = 0; j < l.getRowList().size(); ++j) {
                    Map<String, String> m = (Map)l.getRowList().get(j);
                    if (m.containsKey(cellKey)) {
                        delete = true;
                        l.getRowList().remove(m);
                        break;
                    }
                }
                // If no row map holds the key, the row is removed by position instead. Example:
                // startRow 1, rowNo 3, size 4 removes index 2. A row number beyond the list
                // removes nothing.
                if (!delete && l.getRowList().size() + startRow - 1 >= rowNo) {
                    l.getRowList().remove(rowNo - startRow);
                }
                dynamicRowList = l.getRowList();
            }
        }
        // No matching model with a row list means there is nothing to shift.
        if (dynamicRowList == null) {
            return;
        }
        // Row maps are renumbered only when the row was found by key. Example: after deleting row
        // 2, a map whose first key is "t#4#amt" is rebuilt with all "#4#" segments as "#3#".
        for(int i=0; i < dynamicRowList.size(); i++){//dynamicRowList前移操作
            if(delete){
                Map<String, String> map = (Map)dynamicRowList.get(i);
                String nextkey = map.keySet().iterator().next();
                if(nextkey.split(SPLIT_STRING)[0].equals(cellKey.split(SPLIT_STRING)[0])){
                    int nextNo = Integer.parseInt(nextkey.split(SPLIT_STRING)[1]);
                    if(nextNo >rowNo) {
                        Map<String, String> moveMap = new HashMap<String, String>(map.size());
                        Iterator entryIterator = map.entrySet().iterator();

                        while (entryIterator.hasNext()) {
                            Map.Entry<String, String> m = (Map.Entry) entryIterator.next();
                            moveMap.put(m.getKey().toString().replace("#" + nextNo + "#", "#" + (nextNo - 1) + "#"), m.getValue() == null ? null : m.getValue().toString());
                        }
                        // replaceAll matches by equals, so every element equal in content to map
                        // is replaced by the renumbered copy.
                        Collections.replaceAll(dynamicRowList,map,moveMap);
                    }
                }
            }
        }

        int cursorNo = rowNo;
        // Deleting the last row, e.g. startRow 1, rows 1..3, rowNo 3, leaves size 2, and 2 + 1
        // equals 3. Its cells and their "_text" companions are removed from currentMap, and the
        // shift loop below does not run.
        if (null != dynamicRowList && rowNo == dynamicRowList.size() + startRow) {
            for(int j = 0; j < list.size(); ++j) {
                currentMap.remove(list.get(j).get("cellKey"));
                currentMap.remove(list.get(j).get("cellKey") + "_text");
            }
        }
        // Each later row's values move up one. Example: startRow 1, rows 1..4, row 2 deleted (size
        // 3): row 2 takes row 3's values, row 3 takes row 4's, and then row 4's keys are removed.
        // list holds the deleted row's cells, whose keys contain "#rowNo#".
        for(int i = rowNo - startRow; i < dynamicRowList.size(); ++i) {//dynamicRowList对应的cell前移操作
            for(int j = 0; j < list.size(); ++j) {
                String cusorKey = list.get(j).get("cellKey").replace("#" + rowNo + "#", "#" + cursorNo + "#");
                String netxtKey = list.get(j).get("cellKey").replace("#" + rowNo + "#", "#" + (cursorNo + 1) + "#");
                currentMap.put(cusorKey, currentMap.get(netxtKey));
                // On the final step the old last row is now a duplicate, so its keys are dropped.
                if(i==dynamicRowList.size()-1){
                    currentMap.remove(netxtKey);
                    if (list.get(j).get("formulaVo") != null) {
                        Object o2=list.get(j).get("formulaVo");
                        // The stored formula object may be in any shape, so a JSON round trip
                        // converts it into a FormulaVo.
                        FormulaVo formulaVo=JSONObject.parseObject(JSONObject.toJSONString(o2),FormulaVo.class);
                        // For formula cells of type "5", the "_text" companion of the old last row
                        // is removed as well.
                        if (formulaVo != null && formulaVo.getCellType().equals("5")) {
                            currentMap.remove(netxtKey + "_text");
                        }
                    }
                }
            }
            cursorNo++;
        }

    }

    /**
     * 添加动态行 1.复制第一行cell并将行号改为新行号
     */
    @Override
    public TemplateVo addTemplateRow(TemplateVo templateMap, DynamicRowModel dynamicRow) {
        // Appends a copy of the first template row to the end of the dynamic row list and
        // registers the new cell keys in the sheet's cell map.
        String dynamicRowNo = dynamicRow.getDynRowNo();
        int startRowNo = dynamicRow.getStartRow().intValue();
        Map<String, List<List<Cell>>> dynamicRowMap = templateMap.getDynamicRow();
        List<List<Cell>> TempleteDynamicRowList = dynamicRowMap.get(dynamicRowNo);
        Map<String, Map<String, String>> sheetCellMap = templateMap.getSheetCellMap();

        List<Cell> cellListCopy = new ArrayList<>();
        // The JSON round trip followed by a serialization clone gives the new row its own Cell
        // objects, so editing them does not touch the first row.
        TempleteDynamicRowList.get(0).forEach(c1 -> {
            Cell cell = SerializationUtils.clone(JSON.parseObject(JSON.toJSONString(c1), Cell.class));
            cell.setDisablefrontop(cell.isDisablefrontop());
            cellListCopy.add(cell);
        });
        String sheetId = "-1";
        for(Cell c : cellListCopy){
            // The new row number is the start row plus the current row count, e.g. start row 1
            // with 3 rows turns "#1#" into "#4#" in the key, text and formula key.
            c.setCellKey(c.getCellKey().replace(SPLIT_STRING + startRowNo + SPLIT_STRING, SPLIT_STRING + (startRowNo+TempleteDynamicRowList.size()) + SPLIT_STRING));
            c.setText(c.getText().replace(SPLIT_STRING + startRowNo + SPLIT_STRING,SPLIT_STRING + ((startRowNo+TempleteDynamicRowList.size())) + SPLIT_STRING));
            if(c.getFormulaVo()!=null) {
                c.getFormulaVo().setFormulaKey(c.getFormulaVo().getFormulaKey().replace(SPLIT_STRING + startRowNo + SPLIT_STRING, SPLIT_STRING + ((startRowNo + TempleteDynamicRowList.size())) + SPLIT_STRING));
            }

            // sheetId starts at "-1" and is replaced while it is blank or negative. Once a
            // non-negative id is found, it is used for this cell and every later cell. Sheet ids
            // must parse as integers.
            if(StringUtil.isBlank(sheetId) || Integer.parseInt(sheetId) < 0) {
                sheetId = c.getSheetId();
            }
            Map<String, String> cells = sheetCellMap == null ? null : sheetCellMap.get(sheetId);
            if(cells != null) {
                String cellKey = c.getCellKey();
                // A trailing "%" is removed before the key is registered, e.g. "t#4#rate%" becomes
                // "t#4#rate".
                cellKey = cellKey.endsWith("%") ? cellKey.substring(0,cellKey.length()-1) : cellKey;
                cells.put(cellKey,cellKey);
                sheetCellMap.put(sheetId,cells);
            }
        }
        templateMap.setSheetCellMap(sheetCellMap);
        // The row is appended only after its keys have been renumbered, so its number equals the
        // row count before the add plus the start row.
        TempleteDynamicRowList.add(cellListCopy);
        dynamicRowMap.put(dynamicRowNo, TempleteDynamicRowList);
        templateMap.setDynamicRow(dynamicRowMap);
        return templateMap;
    }

    /**
     * Writes the new row's values into currentMap and appends one row map to the first dynamic row
     * model whose table prefix matches matchKey.
     */
    @Override
    public void addDataRow(DeclareResponseModel responseModel, Map<String, String> currentMap, List<Map<String, Object>> list, String matchKey){
        // A single map is created, which is safe because the loop stops after the first matching
        // model.
        Map<String, String> addMap = new HashMap<>(list.size());
        // Values go into currentMap even when no model matches. Each entry needs non-null
        // "cellKey" and "value".
        for (Map<String, Object> el : list) {
            currentMap.put(el.get("cellKey").toString(),el.get("value").toString());
        }
        for (DynamicRowModel m : responseModel.getDynRowList()) {
            if (!matchKey.split(SPLIT_STRING)[0].equals(m.getDynRowNo().split(SPLIT_STRING)[0])) {
                continue;
            }
            if (m.getRowList() == null) {
                m.setRowList(new ArrayList());
            }
            if (m.getRowList().size() == 0 || (m.getRowList().size() > 0 && existKey(m.getRowList(), matchKey))) {
                // 行列表为空或含上一行的key时，按传入的值新增行
                for (Map<String, Object> el : list) {
                    addMap.put(el.get("cellKey").toString(), el.get("value").toString());
                }
            } else {
                // 否则以第一行的key新增空白行
                for (String key : m.getRowList().get(0).keySet()) {
                    addMap.put(key, "");
                }
            }
            m.getRowList().add(addMap);
            break;
        }
    }

    /**
     * Checks whether the row just above the given key exists, e.g. "t#5#amt" looks for "t#4#amt"
     * in any row map. The key needs three parts and a numeric row.
     */
    private boolean existKey(List<Map<String, String>> list, String key) {
        String[] keys = key.split(SPLIT_STRING);
        key = keys[0] + SPLIT_STRING + (Integer.parseInt(keys[1]) - 1) + SPLIT_STRING + keys[2];
        for (Map<String, String> map : list) {
            if (map.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys shown with the default format: rows 4 to 32 of a107041 except 10, 13 and 30 (26 rows),
     * plus 8 rows of a107042. Each key is written with both '#' and '_' separators, giving 68
     * keys.
     */
    private Set<String> defaultFormatFields() {
        String table = "tccit_qysds_a107041", column = "hj";
        // range end is exclusive, so 33 stops at row 32.
        List<String> rows = IntStream.range(4, 33).boxed().filter(s -> (!Lists.newArrayList(10, 13, 30)
                .contains(s)))//这些行特殊
                .map(s -> s.toString()).collect(Collectors.toList());
        Set<String> excludeFields =Lists.newArrayList("#","_").stream().flatMap(flag->
                rows.stream().map(row -> table + flag+row + flag + column)).collect(Collectors.toSet())
                ;
        String table2 = "tccit_qysds_a107042", column2 = "je";
        List<String> rows2 = Lists.newArrayList("1","2","3","6","7","10","11","22");
        Set<String> excludeFields2= Lists.newArrayList("#","_").stream().flatMap(flag->
                rows2.stream().map(row -> table2 + flag+row + flag + column2)).collect(Collectors.toSet())
                ;
        excludeFields.addAll(excludeFields2);
        return excludeFields;
    }

    /**
     * The four row-1 cells of a000000 that display empty instead of zero.
     */
    private  Set<String> zeroNoDisplay(){
        Set<String> result=Sets.newHashSet("tccit_qysds_a000000"+SPLIT_STRING+"1"+SPLIT_STRING+"sbssqnd",
                "tccit_qysds_a000000"+SPLIT_STRING+"1"+SPLIT_STRING+"ssqxynd",
                "tccit_qysds_a000000"+SPLIT_STRING+"1"+SPLIT_STRING+"zsbh1",
                "tccit_qysds_a000000"+SPLIT_STRING+"1"+SPLIT_STRING+"zsbh2"
                );
        return result;
    }
    /**
     * Keys are table, "1", then a field name, e.g. "tccit_qysds_a105040#1#qwnd", each with both
     * '#' and '_' separators: 12 keys from 6 names.
     */
    private  Set<String> excludeField(){
        String table = "tccit_qysds_a105040", column = "1";
        ArrayList<String> rows = Lists.newArrayList("qwnd","qsind","qsand","qend","qynd","bn");
        Set<String> excludeFields=Lists.newArrayList("#","_").stream().flatMap(flag->
                rows.stream()
                        .map(row -> table + flag+column+ flag + row))
                        .collect(Collectors.toSet()
                )
                ;
        return excludeFields;
    }

    /**
     * Works like deleteDataRow, but takes Cell objects for the row's columns. It also removes the
     * deleted row's own keys and their "_text" companions from currentMap at the moment the row is
     * taken out.
     */
    @Override
    public void deleteDataRowWithCells(DeclareResponseModel responseModel, Map<String, String> currentMap, int startRow, String cellKey, List<Cell> cells) {
        List<DynamicRowModel> dynRowList = responseModel.getDynRowList();
        String[] cursorKeys = cellKey.split(SPLIT_STRING);
        int rowNo = Integer.parseInt(cursorKeys[1]);
        boolean delete = false;
        List<Map<String, String>> dynamicRowList = null;
        for(DynamicRowModel l : dynRowList) {
            if (l.getRowList() != null && cellKey.split(SPLIT_STRING)[0].equals(l.getDynRowNo().split(SPLIT_STRING)[0])) {
                for(int j = 0; j < l.getRowList().size(); ++j) {
                    Map<String, String> m = (Map)l.getRowList().get(j);
                    if (m.containsKey(cellKey)) {
                        delete = true;
                        l.getRowList().remove(m);
                        // 与需要删除的行绑定的cell映射关系删除
                        m.forEach((k, v) -> {
                            currentMap.remove(k);
                            currentMap.remove(k +"_text");
                        });
                        break;
                    }
                }
                // Positional fallback: the row at index rowNo - startRow is cleared from
                // currentMap before it leaves the list.
                if (!delete && l.getRowList().size() + startRow - 1 >= rowNo) {
                    Map<String, String> map = l.getRowList().get(rowNo - startRow);
                    // 与需要删除的行绑定的cell映射关系删除
                    map.forEach((k, v) -> {
                        currentMap.remove(k);
                        currentMap.remove(k +"_text");
                    });
                    l.getRowList().remove(rowNo - startRow);
                }
                dynamicRowList = l.getRowList();
            }
        }
        if (dynamicRowList == null) {
            return;
        }
        for(int i=0; i < dynamicRowList.size(); i++){//dynamicRowList前移操作
            if(delete){
                Map<String, String> map = dynamicRowList.get(i);
                String nextkey = map.keySet().iterator().next();
                if(nextkey.split(SPLIT_STRING)[0].equals(cellKey.split(SPLIT_STRING)[0])){
                    int nextNo = Integer.parseInt(nextkey.split(SPLIT_STRING)[1]);
                    if(nextNo >rowNo) {
                        Map<String, String> moveMap = new HashMap<String, String>(map.size());
                        Iterator entryIterator = map.entrySet().iterator();

                        while (entryIterator.hasNext()) {
                            Map.Entry<String, String> m = (Map.Entry) entryIterator.next();
                            moveMap.put(m.getKey().toString().replace("#" + nextNo + "#", "#" + (nextNo - 1) + "#"), m.getValue() == null ? null : m.getValue().toString());
                        }
                        Collections.replaceAll(dynamicRowList,map,moveMap);
                    }
                }
            }
        }

        int cursorNo = rowNo;
        // As in deleteDataRow: deleting the last row only removes its cells and their "_text"
        // companions.
        if (null != dynamicRowList && rowNo == dynamicRowList.size() + startRow) {
            for(int j = 0; j < cells.size(); ++j) {
                currentMap.remove(cells.get(j).getCellKey());
                currentMap.remove(cells.get(j).getCellKey() + "_text");
            }
        }
        // Shifts later rows up by one, as in deleteDataRow, with the column keys taken from the
        // given cells.
        for(int i = rowNo - startRow; i < dynamicRowList.size(); ++i) {//dynamicRowList对应的cell前移操作
            for(int j = 0; j < cells.size(); ++j) {
                String cusorKey = cells.get(j).getCellKey().replace("#" + rowNo + "#", "#" + cursorNo + "#");
                String netxtKey = cells.get(j).getCellKey().replace("#" + rowNo + "#", "#" + (cursorNo + 1) + "#");
                // 将下一行的数据拷贝到当前行
                currentMap.put(cusorKey, currentMap.get(netxtKey));
                if(i==dynamicRowList.size()-1){
                    currentMap.remove(netxtKey);
                    // The cell's FormulaVo is used directly, so no JSON conversion is needed here.
                    if (cells.get(j).getFormulaVo() != null) {
                        FormulaVo formulaVo = cells.get(j).getFormulaVo();
                        if (formulaVo != null && formulaVo.getCellType().equals("5")) {
                            currentMap.remove(netxtKey + "_text");
                        }
                    }
                }
            }
            cursorNo++;
        }
    }
}
