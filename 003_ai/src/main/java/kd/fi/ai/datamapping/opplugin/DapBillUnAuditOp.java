/*
 * Unaudit operation plugin whose validator hook only calls the inherited one and adds no
 * validators of its own.
 */
package kd.fi.ai.datamapping.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DapBillUnAuditOp extends AbstractOperationServicePlugIn {
   @Override
   public void onAddValidators(AddValidatorsEventArgs e) {
      super.onAddValidators(e);
   }

}
