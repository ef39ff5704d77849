/*
 * Locks or unlocks input cells on the second sheet of the consumption-tax surcharge template
 * according to two flags read from the current cell data. A missing flag counts as "0", which
 * leaves the general-taxpayer cell editable and locks the six reduction-code and ratio cells
 * listed in lockList.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class TcctDeclareReportTemplateServiceImpl implements DeclareReportTemplateService {

    @Override
    public TemplateVo parseTemplateByData(TemplateVo templateVo, Map<String, String> dataMap, List<DynamicRowModel> dynRowList) {

        // Entries are compared with the raw cell text, so they keep the ${ } wrapper, unlike the
        // dataMap keys.
        List<String> lockList = Arrays.asList(new String[]{"${xfscswhjss#xfsxxwljmxzdm}", "${xfsjyffj#xfsxxwljmxzdm}", "${xfsdfjyfj#xfsxxwljmxzdm}",
            "${xfscswhjss#xfsjzbl}", "${xfsjyffj#xfsjzbl}", "${xfsdfjyfj#xfsjzbl}"});

        String xfszzsxgmnsr = dataMap.getOrDefault("xfsthirdrow#xfszzsxgmnsr", "0");
        String xfssfxxwlqy = dataMap.getOrDefault("xfsthirdrow#xfssfxxwlqy", "0");
        // Index 1 is the second sheet, so the template must contain at least two sheets.
        Sheet sheet = templateVo.getTemplate().get(1);
        List<List<Cell>> rowList = sheet.getRowList();
        // xfszzsxgmnsr 为 1 时锁定 xfszzsybnsr 单元格；xfssfxxwlqy 为 0 时锁定 lockList 中的单元格
        for (List<Cell> row : rowList) {
            for (Cell cell : row) {
                if (cell.getText() != null && "${xfsfourthrow#xfszzsybnsr}".equals(cell.getText()) && cell.getStyle() != null) {
                    cell.getStyle().setLocked("1".equals(xfszzsxgmnsr));
                }
                // A cell whose text fits both checks would be handled by both, with the second
                // setLocked call taking effect, but the two texts tested here do not overlap.
                if (cell.getText() != null && lockList.contains(cell.getText()) && cell.getStyle() != null) {
                    cell.getStyle().setLocked("0".equals(xfssfxxwlqy));
                }
            }
        }
        return templateVo;
    }
}
