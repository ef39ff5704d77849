/*
 * Abstract base for declare-report import that builds a dynamic-row mapping from field entries and
 * accepts every Excel payload. getDynMapper keeps only the entries whose entity is listed as a
 * dynamic row, getDynRows turns that mapping into a list of field ids, and validExcelData performs
 * no checks.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * @description: 关联交易引入附表申报引入抽象类
 **/
public abstract class AbstractGljysbDeclareReportImportServiceImpl implements DeclareReportImportService {

    private static Log logger = LogFactory.getLog(AbstractGljysbDeclareReportImportServiceImpl.class);


    @Override
    public Map<String, String> getDynMapper(String sheetName, List<Map.Entry<String, EntityField>> datas, List<String> dynRowNoList) {
        Map<String, String> dynMapper = new HashMap<>(dynRowNoList.size());
        for (Map.Entry<String, EntityField> entry : datas) {
            // A match needs the entity id with "#1" appended: entity "E1" is kept only if
            // dynRowNoList holds "E1#1".
            if (dynRowNoList.contains(entry.getValue().getEntityId() + "#1")) {
                // A key repeated in datas keeps the field id of its last matching entry.
                dynMapper.put(entry.getKey(), entry.getValue().getFieldId());

            }
        }
        return dynMapper;
    }

    @Override
    public List<String> getDynRows(Map<String, String> mapper) {
        // Order follows the map's iteration order, not the order of datas.
        return mapper.entrySet().stream().map(s -> s.getValue()).collect(Collectors.toList());
    }

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {

        // Succeeds for any input, including null or empty maps.
        return ValidDataResultVo.success();
    }

}
