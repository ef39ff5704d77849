/*
 * Removes the provision bills generated from the selected drafts. After DeleteProvisionValidator
 * passes, it clears each draft's generatebusinessdoc flag and saves the drafts. It then deletes
 * every itp_proviston_taxes row whose entitynumber equals one of the drafts' bill numbers.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.validator.provision.DeleteProvisionValidator;

/**
 * 删除计提单时触发
 */
public class DeleteProvisionBillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Includes generatebusinessdoc, which is set in the transaction step, and businessdocno,
        // alongside the other header fields.
        e.getFieldKeys().addAll(Arrays.asList("templatetype", "generatebusinessdoc","businessdocno", "billstatus", "jtynsesum", "org", "accountorg",
                "taxsystem", "taxtype", "taxareagroup", "accountsettype", "skssqq", "skssqz"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DeleteProvisionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // These are the entities that passed the validator.
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            //修改生成单据标识
            dataEntity.set("generatebusinessdoc",Boolean.FALSE);
        }
        // The flag is saved before the rows are deleted, both inside the same operation
        // transaction.
        SaveServiceHelper.save(dataEntities);
        //删除计提单
        List<String> billnoList = Arrays.stream(e.getDataEntities()).map(d -> d.getString("billno")).collect(Collectors.toList());
        // Rows are matched on bill number alone, with no filter on draft type or entitytype, so
        // every provision row with a matching entitynumber is removed.
        QFilter billNoQ = new QFilter("entitynumber", "in", billnoList);
        DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{billNoQ});
    }
}
