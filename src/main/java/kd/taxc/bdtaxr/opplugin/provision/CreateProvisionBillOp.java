/*
 * Generates provision bills for the selected drafts when the operation runs. It first adds the
 * header and entry fields the work needs, then registers CreateProvisionValidator. Inside the
 * operation transaction, it passes all the remaining entities to
 * TaxProvisionService.createTaxprovision.
 */
package kd.taxc.bdtaxr.opplugin.provision;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.bdtaxr.business.provision.TaxProvisionService;
import kd.taxc.bdtaxr.validator.provision.CreateProvisionValidator;

/**
 * 生成计提单时
 */
public class CreateProvisionBillOp extends AbstractOperationServicePlugIn {
    private TaxProvisionService taxProvisionService = new TaxProvisionService();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These header fields and entryentity fields are added to the field list prepared for the
        // entities, so the validator and the service can read them.
        e.getFieldKeys().addAll(Arrays.asList("templatetype",
                "generatebusinessdoc", "billstatus", "jtynsesum", "org", "accountorg",
                "taxsystem", "taxtype", "taxareagroup", "accountsettype", "skssqq", "skssqz",
                "entryentity.taxitem", "entryentity.jtynse", "entryentity.accorg", "entryentity.bizdimensiontype",
                "entryentity.bizdimensionname", "entryentity.bizdimensionid", "entryentity.btse"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new CreateProvisionValidator());
    }

    /**
     * Runs after validation, so only entities that passed CreateProvisionValidator reach
     * createTaxprovision.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //批量生成
        taxProvisionService.createTaxprovision(e.getDataEntities());
    }
}
