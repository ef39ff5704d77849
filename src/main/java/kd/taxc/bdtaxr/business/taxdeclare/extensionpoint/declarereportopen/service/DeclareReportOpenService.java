/*
 * Contract for opening a declaration report: load the record, build the custom parameters for its
 * form, and choose the edit form id and list form id. Each step can differ between history and
 * current records.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface DeclareReportOpenService {

    DynamicObject loadDecalre(String type, Long id, String number, Map<String, Object> params, boolean isHistory);

    Map<String, Object> getExtendParams(String type, DynamicObject object, boolean isHistory);

    String getDeclareFormId(String type, DynamicObject object, boolean isHistory);

    String getDecalreListFormId(String type, Map<String, Object> customParams, boolean isHistory);

}
