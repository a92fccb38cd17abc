/*
 * Validation plugin for asset change bills that rejects a business voucher whose entries cancel
 * out completely. Entries cancel when they share account, local amount and assist group but have
 * opposite directions. When everything cancels, it marks the event invalid with an error, then
 * sets the source bill's voucherflag to A and saves it.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.AbstractBuildVchPlugin;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

public class FaChangeBillBVPlugin extends AbstractBuildVchPlugin {

    public void validataVoucher(ValidateVoucherEventArgs e)
    {
        /* 资产变更单生成凭证时，若分录两两成对（科目、金额、辅助核算相同且借贷相反），
            抵消后为空，则无需生成凭证，直接报错并将变更单的凭证标记置为A
         */
        BizVoucher v = e.getBizVoucher();
        List<BizVoucherEntry> entries = v.getEntryRows();

        // 分录必须成对出现
        if(entries.size()%2!=0){
            // An odd count can never cancel out fully, so such vouchers pass unchecked.
            return;
        }
        Map<String, Integer>  entryTmp = new HashMap<>();
        for(BizVoucherEntry entry:entries)
        {
            long accountid = entry.getAccountId();
            int dc = entry.getDcDirectory();
            // Entries are grouped by account, local amount and assist group, joined with hyphens.
            String key = accountid+"-"+entry.getLocalAmount()+"-"+entry.getAssgrpId();
            // 科目、本位币金额、辅助核算相同且借贷相反的分录相互抵消
            if(entryTmp.containsKey(key))
            {
                // Directions are summed per key. Two entries with equal and opposite direction
                // values sum to zero and drop their key, while two in the same direction keep a
                // nonzero total.
                int net=entryTmp.get(key)+dc;

                // Keeps the running sum of directions per key; the key is removed only when
                // the sum returns to zero.
                if(net==0){
                    entryTmp.remove(key);
                }
                else {
                    entryTmp.put(key,net);
                }
            }
            else {
                entryTmp.put(key,dc);
            }
        }
        // An empty map means every key netted to zero.
        if(entryTmp.isEmpty()){
            e.setValid(false);
            e.setErrorMsg(ResManager.loadKDString(
            "变更前后科目相同、借贷相反、金额相同，无需生成凭证", "FaChangeBillBVPlugin_0", "fi-ai-mservice", new Object[0]));
            e.setErrorLevel(VoucherErrLevel.Error);
            BizVoucher bizVoucher = e.getBizVoucher();
            String billNUmber=bizVoucher.getSourceBill();
            long billid=bizVoucher.getSourceBillId();
            // Loads only the voucherflag field of the source bill, by its entity number and id. If
            // the load does not yield exactly one bill, the flag is left unchanged.
            DynamicObject[] changebills=BusinessDataServiceHelper.load(billNUmber,"voucherflag",new QFilter[]{new QFilter("id","=",billid)});
            if(changebills == null || changebills.length!=1){
                return;
            }
            changebills[0].set("voucherflag","A");
            SaveServiceHelper.save(changebills);
        }
    }
}
