/*
 * Maps spreadsheet cell positions to field descriptors for a template. The first
 * queryTemplateField reads the template's row/column keys from tpo_template and wraps each one in
 * an EntityField. It then hands these, with the template's JSON content, to the second overload.
 * That overload walks the sheets that are neither hidden nor excluded, matches each cell's text
 * against the keys, and records hits under sheetName#row#col.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

@Deprecated
public class ImportService {
	private static Log logger = LogFactory.getLog(ImportService.class);
	
	/**
	 * The user's home directory followed by template and a trailing separator.
	 */
	public static final String BASE_PATH = System.getProperty("user.home") +
            File.separator + "template" + File.separator;
	/**
	 * 获取指含取数规则的单元格集合 Map<Sheet页名称#行号#列号,EntityField>
	 */
	public static Map<String, EntityField> queryTemplateField(DynamicObject templateObject) {
		Map<String, EntityField> map = new HashMap<>(16);
		// A null template gives an empty map, never null.
		if (templateObject != null) {
			DynamicObject typeObject = (DynamicObject)templateObject.get("type");
			Map<String, EntityField> fieldMap = new HashMap<String, EntityField>(16);
			Long templateID = (Long)templateObject.get("id");
			QFilter filter = new QFilter("id", "=", templateID);
			DynamicObjectCollection reportItem = QueryServiceHelper.query("tpo_template", "entryentity.rowcol", new QFilter[]{filter});
			Map<String, String> listTab = new HashMap<>(reportItem.size());
			for (DynamicObject object : reportItem) {
				// Keys are stored in a map, so duplicate rows collapse into one entry and null
				// keys are dropped.
				String key = object.getString("entryentity.rowcol");
				if (key == null) {
					continue;
				}
				// The entity id is the text before the first '#', e.g. "A#1#2" gives "A".
				String value = key.split("#")[0];
				listTab.put(key,value);
			}
			Iterator<Entry<String, String>> iterator_ = listTab.entrySet().iterator();
			while (iterator_.hasNext()) {
				Entry<String, String> entity_ = iterator_.next();
				EntityField e = new EntityField();
				e.setEntityId(entity_.getValue());
				e.setFieldId(entity_.getKey());
				fieldMap.put(entity_.getKey(), e);
			}
		
			// The sheet layout comes from the template's content_tag JSON, not from the query
			// result.
			String jsonString = templateObject.getString("content_tag");
			return queryTemplateField(fieldMap,jsonString);
			
		}
		return map;
	}
	
	public static Map<String,EntityField> queryTemplateField(Map<String, EntityField> fieldMap,String jsonString){
		Map<String, EntityField> map = new HashMap<String, EntityField>(16);
		LinkedHashMap<String, LinkedHashMap> jsonMap = (LinkedHashMap)SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
		Iterator<Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, LinkedHashMap> entry = iterator.next();
			if (null == entry) {
				continue;
			}
			// Sheets listed by isContainsExcludeSheet and invisible sheets add nothing to the
			// result.
			if(isContainsExcludeSheet(entry) || SpreadUtils.isSheetInvisible(entry)) {
				continue;
			}
			
			String sheetName = (String) entry.getValue().get("name");

			List<Cell> resultList = new ArrayList();
			Map<String, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), resultList);

			for (Entry<String, List<Cell>> data : dataMap.entrySet()) {
				for (Cell cell : data.getValue()) {
					String text = cell.getText();
					// Only texts containing '#' can match a key.
					if (text != null && text.contains("#")) {
						if (text.contains("{")) {
							// Strips a ${...} wrapper and a trailing percent sign: "${A#1} %"
							// becomes "${A#1}", then "A#1".
							text = text.replaceAll("\\}\\s*%$", "}").replace("${", "").replace("}", "");
						}
						EntityField entityField = fieldMap.get(text);
						if (entityField != null) {
							if (cell.getStyle() != null) {
								// The EntityField is shared, so when one key sits in several
								// styled cells, the last cell's formatter is kept for every entry.
								entityField.setExcelFormatter(cell.getStyle().getFormatter());
							}
							map.put(sheetName + "#" + cell.getRow() + "#" + cell.getCol(), entityField);
						}
					}
				}
			}
		
		}
		return map;
	
	}
	
	/**
	 * 判断是否包含排除的SHEET页
	 */
	private static boolean isContainsExcludeSheet(Entry<String, LinkedHashMap> entry) {
		boolean check = false;
		if (null != entry) {
			Set<String> set = new HashSet<>();
			// The set holds one localized sheet name, compared with the sheet's map key.
			set.add(ResManager.loadKDString("名册信息表", "ImportService_0", "taxc-bdtaxr", new Object[0]));
			check = set.contains(entry.getKey());
		}
		return check;
	}

}
