/*
 * Previews the general-ledger voucher that has just been built. After the base action runs, it
 * takes one voucher from the book result and sorts its entry rows by the template's sort setting.
 * It then caches the voucher as JSON in the accSys distributed cache. Other keys hold the first
 * selected entity name, the source bill ids of the new business vouchers, the template id and its
 * event flag. Every cache key starts with the scheme's page id. Nothing is cached when the book
 * result holds no GL voucher.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;

public class PreviewVoucherAction extends AbstractSingleTaskAction {

    private static Log logger = LogFactory.getLog(PreviewVoucherAction.class);

    public PreviewVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }
    @Override
    public void DoAction(){
        super.DoAction();
        Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = taskResult.getBookResult().getGlVouchers();
        Set<Map.Entry<GLVoucherGroupKey,GLVoucher>> entrySet =newGLVouchers.entrySet();
        BuildVchContext con = (BuildVchContext) taskContext.getBuildVchContext();

        if(taskContext.getShowInfo()) {
            logger.info("--DAP--preVoucher:size：" + entrySet.size());
        }
            //预览只取集合第一个元素

            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);

            if(!entrySet.isEmpty()){

                // Only one voucher is previewed, and it is whichever entry the map's iterator
                // returns first, so the choice depends on the map's iteration order.
                GLVoucher glVoucher = entrySet.iterator().next().getValue();
                if(taskContext.getShowInfo()) {
                    logger.info("--DAP--preVoucher：billno" + glVoucher.getNumber() + ";" + glVoucher);
                }
                //排序分录
                if(taskContext.getTemplate()!=null){
                    // The new sort option wins when present, and the older entry-order setting is
                    // used only when it is null. With neither set, or with no template, the rows
                    // keep the order in which they were built.
                    if(taskContext.getTemplate().getEntryNewSortOption()!=null){
                        VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
                        IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op,taskContext);
                        entrySort.SortVchEntryRows(glVoucher);

                    }else if(taskContext.getTemplate().getEntryOrder()!=null){
                        int sortType = taskContext.getTemplate().getEntryOrder().getValue();
                        IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType,taskContext);
                        entrySort.SortVchEntryRows(glVoucher);
                    }

                }

                String serialize = SerializationUtils.toJsonString(glVoucher);
                // Prefixing the key with the page id keeps each preview page's entries apart; the
                // later keys use the same prefix so they can be read back together.
                cache.put(con.getScheme().getPageId() + "_perviewvoucher",serialize);

                //缓存
                Set<Map.Entry<String, SelectedSourceEntity>> entityNameSet=taskResult.getSelectedEntities().entrySet();

                if(!entityNameSet.isEmpty()){
                    // Only the key of the first selected entity is stored, even when several
                    // source entities were selected.
                    String entityName = entityNameSet.iterator().next().getKey();
                    cache.put(con.getScheme().getPageId() + "_entityname",entityName);
                }

                Set<Map.Entry<String, BizVoucher>> bizVoucherSet =taskResult.getBookResult().getNewBizVouchers().entrySet();
                // A set is used so that business vouchers from the same source bill yield one id;
                // for example, two vouchers both from bill 5 give [5].
                Set<Long> billIds = new HashSet<Long>(100);
                if(!bizVoucherSet.isEmpty()){
                    for(Map.Entry<String,BizVoucher> voucher:bizVoucherSet){
                        billIds.add(voucher.getValue().getSourceBillId());
                    }
                }
                if(taskContext.getShowInfo()){
                    logger.info("--DAP--preVoucher--sourcebillid："+billIds);
                }
                cache.put(con.getScheme().getPageId() + "_billid", SerializationUtils.toJsonString(billIds));
                cache.put(con.getScheme().getPageId() + "_vchtemplateid", taskContext.getTemplate().getId());
                // The event flag is stored as the text "true" or "false" by concatenating it with
                // an empty string.
                cache.put(con.getScheme().getPageId() + "_isevent",taskContext.getTemplate().isEvent()+"");


            }
    }
 }
