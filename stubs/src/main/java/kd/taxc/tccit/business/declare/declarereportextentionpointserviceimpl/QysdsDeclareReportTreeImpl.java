package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * Other-app stand-in (tccit, CIT): the sheet tree of the annual CIT declaration qysdsnb (DeclareReportTreeFactory).
 * That app's tree is not here: the tree data is empty.
 */
public class QysdsDeclareReportTreeImpl implements DeclareReportTreeService {
    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {
        return new HashMap<>();
    }
}
