/*
 * Fills the main assistant group of one voucher entry from its main cash-flow item. Both public
 * methods load the item through the build context and take its assistant flex fields. They then
 * collect one FlexData per field that is found, in the item's field order. getMainAsst filters
 * data the caller gives it, while getMainAsstFromAcctAsst builds the data from the entry's account
 * flex values. Both store the result through setMainAsst, which changes the entry only when at
 * least one field was found.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Sets the dimension values of an entry's main cash-flow item (its main assistant group): only
 * the dimensions the cash-flow item carries are kept.
 */
public class CashFlowMainAsstUtil {

    private BizVoucherEntry entry;

    private long maincfitemId;

    private ISingleTaskContext taskContext;

    public CashFlowMainAsstUtil(BizVoucherEntry entry, long maincfitemId, ISingleTaskContext taskContext) {
        this.entry = entry;
        this.maincfitemId = maincfitemId;
        this.taskContext = taskContext;
    }

    /**
     * Takes the values read by the template's main assistant settings.
     */
    public void getMainAsst(FlexEntireData flexEntireData) {
        List<String> flexFields = getItemFlexFields();
        // If the item cannot be loaded or no data is given, the entry is left as it is.
        if (flexFields == null || flexEntireData == null || flexEntireData.getFlexDatas() == null) {
            return;
        }
        List<FlexData> flexDatas = new ArrayList<>();
        for (String flexField : flexFields) {
            for (FlexData flexData : flexEntireData.getFlexDatas()) {
                // Field names match ignoring case; only the first match per field is taken, and
                // fields with no data are left out.
                if (flexData.getPropId().equalsIgnoreCase(flexField)) {
                    flexDatas.add(flexData);
                    break;
                }
            }
        }
        // The caller's FlexEntireData is reused: its flex data list is replaced by the filtered
        // one.
        setMainAsst(flexEntireData, flexDatas);
    }

    /**
     * Takes the values of the entry account's dimensions that the cash-flow item carries too.
     */
    public void getMainAsstFromAcctAsst() {
        List<String> flexFields = getItemFlexFields();
        if (flexFields == null) {
            return;
        }
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexData> flexDatas = new ArrayList<>();
        for (String flexField : flexFields) {
            for (Map.Entry<String, Object> acctValue : entry.getFlexData().entrySet()) {
                // Account values that are null are skipped, so those dimensions stay out of the
                // main group.
                if (acctValue.getKey().equalsIgnoreCase(flexField) && acctValue.getValue() != null) {
                    flexDatas.add(BaseDataLoader.createSinlgeFlexData(flexEntireData, BaseDataLoader.getFlexProperty(flexField),
                            acctValue.getValue()));
                    break;
                }
            }
        }
        setMainAsst(flexEntireData, flexDatas);
    }

    private List<String> getItemFlexFields() {
        CashFlowItem cashFlowItem = BaseDataLoader.loadCashflowItem(taskContext.getBuildVchContext(), maincfitemId);
        // Null when the cash-flow item cannot be loaded; both callers then return without change.
        return cashFlowItem == null ? null : cashFlowItem.asstactitemFlexFields;
    }

    private void setMainAsst(FlexEntireData flexEntireData, List<FlexData> flexDatas) {
        // An empty list keeps whatever main group the entry already had.
        if (flexDatas.isEmpty()) {
            return;
        }
        flexEntireData.setFlexDatas(flexDatas);
        entry.setMainGrpFlexData(flexEntireData);
    }
}
