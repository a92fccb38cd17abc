/*
 * Operation plugin that keeps the inherited validators and then adds one DapBillVchValidator,
 * which checks the records this operation handles.
 */
package kd.fi.ai.dap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.ai.validate.DapBillVchValidator;

public class DapBillVchOp extends AbstractOperationServicePlugIn {
   @Override
   public void onAddValidators(AddValidatorsEventArgs e) {
      super.onAddValidators(e);
      e.addValidator(new DapBillVchValidator());
   }
}
