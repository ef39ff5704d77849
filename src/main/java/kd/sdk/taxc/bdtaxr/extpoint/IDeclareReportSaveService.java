/*
 * Declares a single callback that receives request parameters and result data as string-keyed
 * maps.
 */
package kd.sdk.taxc.bdtaxr.extpoint;

import java.util.Map;

public interface IDeclareReportSaveService {

  /** 纳税申报表保存完成后，保存业务单据 */
  void saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData);
}
