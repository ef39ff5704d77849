/*
 * Holds a template passed between services: its id, number and name, the sheet list, and several
 * string-keyed maps whose keys are set by whoever fills them. Every field starts null, and the
 * accessors store and return the given references without checks or copies.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

public class TemplateVo {
    private Long templateId;
    private String templateNumber;
    private String templateName;
    private List<Sheet> template;
    /**
     * Per string key, a list of rows, each row a list of cells.
     */
    private Map<String, List<List<Cell>>> dynamicRow;
    /**
     * Two-level map: an outer string key to an inner string-to-string map.
     */
    private Map<String, Map<String, String>> sheetCellMap;
    private Map<String, String> sheetIdNames;
    private Map<String, String> showItems;

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public List<Sheet> getTemplate() { return template; }
    public void setTemplate(List<Sheet> template) { this.template = template; }
    public Map<String, List<List<Cell>>> getDynamicRow() { return dynamicRow; }
    public void setDynamicRow(Map<String, List<List<Cell>>> dynamicRow) { this.dynamicRow = dynamicRow; }
    public Map<String, Map<String, String>> getSheetCellMap() { return sheetCellMap; }
    public void setSheetCellMap(Map<String, Map<String, String>> sheetCellMap) { this.sheetCellMap = sheetCellMap; }
    public Map<String, String> getSheetIdNames() { return sheetIdNames; }
    public void setSheetIdNames(Map<String, String> sheetIdNames) { this.sheetIdNames = sheetIdNames; }
    public Map<String, String> getShowItems() { return showItems; }
    public void setShowItems(Map<String, String> showItems) { this.showItems = showItems; }
}
