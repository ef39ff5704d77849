/*
 * Clears every validator added for the operation this plugin is attached to, so it runs with none
 * of them.
 */
package kd.taxc.bdtaxr.formplugin.taxlinelog;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class TaxlineLogOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // Passing the list to its own removeAll empties it in place.
        validators.removeAll(validators);
    }
}
