/*
 * Declares the state of one build task: its id, the run-wide IBuildVchContext, the book, source
 * bill, entity type and template, the source bill ids and HistBizVchIds it covers, plugin hooks,
 * and many per-task caches of DynamicObject, entity types and flags. Most members are get/set
 * pairs; a few setters instead take ids or nothing and leave the resulting Boolean to the
 * implementation.
 */
package kd.fi.ai.builder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.FunctionManage;
import kd.bos.ext.fi.lock.IShareLock;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.Function;

public interface ISingleTaskContext {

     String getTaskId();
     void setTaskId(String taskId);
     
     IBuildVchContext getBuildVchContext();
     void setBuildVchContext(IBuildVchContext buildVchContext);
     
     /**
      * Returns the AcctBookInfo itself; not to be confused with AcctBookInfo.getBookInfo, which
      * returns a DynamicObject.
      */
     AcctBookInfo getBookInfo();
     void setBookInfo(AcctBookInfo bookInfo);
     
     SourceBillInfo getSourceBill();
     void setSourceBill(SourceBillInfo sourceBill);
     
     MainEntityType getSrcEntityType();
     void setSrcEntityType(MainEntityType srcEntityType);
     
     VCHTemplate getTemplate();
     void setTemplate(VCHTemplate template);
     
     String getTemplateName();
     
     /**
      * List<Object>, so the bill id type is not fixed; ISingleBillContext likewise holds a single
      * id as Object.
      */
     List<Object> getSrcBillIds();
     void setSrcBillIds(List<Object> srcBillIds);
     
     List<Long> getHistBizVchIds();
     void setHistBizVchIds(List<Long> histBizVchIds);
     
     Map<String, PlugCustEntity> getCustEntities();
     void setCustEntities(Map<String, PlugCustEntity> custEntities);
     
     Map<String, PlugCustField> getCustFields();
     void setCustFields(Map<String, PlugCustField> custFields);
     
     BuildVchPlugProxy getPlugProxy();
     void setPlugProxy(BuildVchPlugProxy plugProxy);
     

     FunctionManage getFuncLib();
     void setFuncLib(FunctionManage funcLib);
     

     
     /**
      * These five caches share names with IBuildVchContext caches but hold DynamicObject values
      * instead of the typed objects there.
      */
     Map<Long, DynamicObject> getAsstmaptypeCache();
     void setAsstmaptypeCache(Map<Long, DynamicObject> asstmaptypeCache);
     
     
     Map<Long, DynamicObject> getVchTypeCache();
     void setVchTypeCache(Map<Long, DynamicObject> vchTypeCache);
     
     Map<String, DynamicObject> getVchTypeNameOrgCache();
     void setVchTypeNameOrgCache(Map<String, DynamicObject> vchTypeNameOrgCache);
     
     Map<Long, DynamicObject> getPeriodCache();
     void setPeriodCache(Map<Long, DynamicObject> periodCache);
     
     Map<Long, DynamicObject> getOrgCache();
     void setOrgCache(Map<Long, DynamicObject> orgCache);
     

     /**
      * Same map type as getAttachs below, but declared as a separate get/set pair.
      */
     Map<Object, Integer> getAttachmentCount();
     void setAttachmentCount(Map<Object, Integer> attachmentCount);
     
     String getGroupEntryName();
     void setGroupEntryName(String groupEntryName);
     
     List<Long> getEntryIds();
     void setEntryIds(List<Long> entryIds);
     
     Map<Object,Integer> getAttachs();
     void setAttachs(Map<Object,Integer> attachs);
     
     Map<String, MainEntityType> getBaseDateEntityTypeCache();
     void setBaseDateEntityTypeCache(Map<String, MainEntityType> baseDateEntityTypeCache); 
     
     Map<String, Boolean> getTreeEntityMap();
     void setTreeEntityMap(Map<String, Boolean> treeEntityMap);
     
     Map<String, Boolean> getAsstConditionCache();
     void setAsstConditionCache(Map<String, Boolean> asstConditionCache); 
     
     Map<String, FlexProperty> getFlexProps();
     void setFlexProps(Map<String, FlexProperty> flexProps);

     Map<Date, Date> getShortDataCache();
     void setShortDataCache(Map<Date, Date> shortDataCache);
     
     Map<String, DynamicObject> getCacheCreator();
     void setCacheCreator(Map<String, DynamicObject> cacheCreator);
     
     /**
      * No setter for this map; its values are keyed by Function, and the only way in declared here
      * is addBatchFunVars, which takes a set of functions, not values.
      */
     Map<Function, Object> getBatchFunValues();
     void addBatchFunVars(Set<Function> functions);
     /**
      * Also read-only here: no setter is declared for this nested map.
      */
     Map<String, Map<Object, Object>> getAssItemMasterIDs();

     Map<Long, String> getCfItemNumberCache();
     void setCfItemNumberCache(Map<Long, String> cfItemNumberCache);
            
     Map<String, Boolean> getReCompileCache();
     void setReCompileCache(Map<String, Boolean> reCompileCache);
     
     /**
      * The getter returns a Boolean while the setter takes a book id and a source id, so the flag
      * is worked out by the implementation from those ids.
      */
     Boolean getShowInfo();
     void setShowInfo(Long bookId, Long sourceId);

   String getOpr();
    void setOpr(String opr);
    
    Map<String, Map<String,Object>> getCustomKey();

    void setCustomKey(Map<String, Map<String, Object>> customKey);
    
    String getBuildType();
     void setBuildType(String buildType);
     
     List<IShareLock> getReBillLock();
     void setReBillLock(List<IShareLock> reBillLock);

     String getReOper();
     void setReOper(String reOper);
     
     /**
      * Same pattern: setEnableBizVoucherByOrg takes an org id, setEnableBizVoucher takes nothing
      * and setVoucherByAcct takes an accounting org id, each with a Boolean getter.
      */
     Boolean isEnableBizVoucherByOrg();
     void setEnableBizVoucherByOrg(Long orgId);
     
     Boolean isEnableBizVoucher();
     void setEnableBizVoucher();
     
     Boolean isVoucherByAcct();
     void setVoucherByAcct(Long acctOrgId);
     
     Map<Long, DynamicObject> getBooktypeCache();
     void setBooktypeCache(Map<Long, DynamicObject> booktypeCache);
    
     Object getLock();
     void setLock(Object lock);
     
     Map<String, Boolean> getIsNeedGetValueByBizasst();
     void setIsNeedGetValueByBizasst(Map<String, Boolean> map);     
     
	 void setAttachmentType(String s);
	 
	 String getAttachmentType();
	 
	 String getTemplateEntityName();
     void setTemplateEntityName(String templateEntityName);
     
	 Map<String, String> getCommonAndSourceFieldcol();
	 
	 void setCommonAndSourceFieldcol(Map<String, String> commonAndSourceFieldcol);

	 Set<String> getDulipyCustomkeyCol();

	 void setDulipyCustomkeyCol(Set<String> dulipyCustomkeyCol);

	 GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask();

	 void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask genVoucherMemoryMergeTask);
}
