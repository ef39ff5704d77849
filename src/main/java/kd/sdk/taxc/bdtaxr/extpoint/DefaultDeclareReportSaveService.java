/*
 * Supplies a no-op implementation of the save hook whose only effect is one info-level log entry
 * per call.
 */
package kd.sdk.taxc.bdtaxr.extpoint;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DefaultDeclareReportSaveService implements IDeclareReportSaveService {

  private static Log logger = LogFactory.getLog(DefaultDeclareReportSaveService.class);

  @Override
  public void saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
    // Neither map is read or modified here.
    logger.info("kd.sdk.taxc.bdtaxr.extpoint.DefaultDeclareReportSaveService.saveBusinessData");
  }
}
