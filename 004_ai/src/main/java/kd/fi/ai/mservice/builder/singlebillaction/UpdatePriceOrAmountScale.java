/*
 * After the base action runs, recomputes the price of each new business voucher row with a
 * positive quantity: original debit plus credit, divided by quantity, rounded half-up.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.fi.ai.Currency;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class UpdatePriceOrAmountScale extends AbstractSingleBillAction {
    public UpdatePriceOrAmountScale(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        List<BizVoucherEntry> allRows = billResult.getNewBizVoucher().getEntryRows();
        for (BizVoucherEntry row : allRows) {
            // Rows with zero or negative quantity keep their price, which also avoids dividing by
            // zero.
            if(BigDecimal.ZERO.compareTo(row.getQty()) < 0){
                BigDecimal oriAmount = row.getOriDebit().add(row.getOriCredit());
                Currency cu = BaseDataLoader.loadCurrency(taskContext.getBuildVchContext(),row.getOriCurrencyId());
                // A currency price precision of 0 is treated as 4 digits; for example, 250 divided
                // by 3 gives 83.3333.
                BigDecimal price = oriAmount.divide(row.getQty(), cu.getPriceprecision() == 0 ? 4 : cu.getPriceprecision(), RoundingMode.HALF_UP);
                row.setPrice(price);
            }
        }


    }
}
