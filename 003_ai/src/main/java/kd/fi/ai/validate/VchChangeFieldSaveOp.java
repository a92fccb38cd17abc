/*
 * Operation plugin that adds VchChangeFieldSaveVaildator after the base class handling, so its
 * checks run for this operation.
 */
package kd.fi.ai.validate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class VchChangeFieldSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VchChangeFieldSaveVaildator());
    }

}
