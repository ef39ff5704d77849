/*
 * Rejects records that declaration worksheets or reports still reference, with an error saying
 * they cannot be deleted. A validator added in onAddValidators collects the ids of all entities in
 * the operation and asks DeclareBaseDataServiceHelper.checkSingleReference once for the current
 * entity key. It then adds an error to each entity whose id maps to true. getPkValue and
 * getErrorMsg are overridable, so subclasses can change how ids are read and what text is shown.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareBaseDataServiceHelper;

public class BaseDataDeleteCheckReferenceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // One batched lookup covers every id. The outer getPkValue is called so subclass
                // overrides apply to both the lookup and the matching below.
                List<Long> ids = Stream.of(this.getDataEntities())
                        .map(v -> BaseDataDeleteCheckReferenceOp.this.getPkValue(v.getDataEntity()))
                        .collect(Collectors.toList());
                TaxResult<Map<Long, Boolean>> taxResult = DeclareBaseDataServiceHelper.checkSingleReference(getEntityKey(), ids);
                Map<Long, Boolean> referenceMap = taxResult.getData();
                DynamicObject object = null;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    object = dataEntity.getDataEntity();
                    // A null map skips every entity, so no error is added and the operation
                    // proceeds.
                    if (referenceMap != null && referenceMap.get(BaseDataDeleteCheckReferenceOp.this.getPkValue(object))) {
                        addErrorMessage(dataEntity, BaseDataDeleteCheckReferenceOp.this.getErrorMsg(object));
                    }
                }
            }
        });
    }

    public Long getPkValue(DynamicObject object) {
        return object.getLong("id");
    }

    protected String getErrorMsg(DynamicObject object) {
        // The message ignores the object; a subclass can override this to include record details.
        return String.format(ResManager.loadKDString("申报底稿或报表的基础资料引用了此数据，不能被删除。", "BaseDataDeleteCheckReferenceOp_0", "taxc-bdtaxr"));
    }

}
