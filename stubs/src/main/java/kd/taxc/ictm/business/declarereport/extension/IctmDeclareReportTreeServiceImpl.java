package kd.taxc.ictm.business.declarereport.extension;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * Other-app stand-in (ictm, related-party transactions): the sheet tree of the gljysb/gljydg pages
 * (DeclareReportTreeFactory). That app's tree is not here: the tree data is empty.
 */
public class IctmDeclareReportTreeServiceImpl implements DeclareReportTreeService {
    @Override
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {
        return new HashMap<>();
    }
}
