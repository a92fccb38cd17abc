/*
 * Records or removes book-date transfer rows of entity ai_bookdatereconds as one step of an
 * eventual-consistency transaction. execute reads the operation from a BookdateRecondsParam and
 * dispatches to insertReconds for TransBookdate or to deleteReconds for BackTransBookdate; any
 * other operation writes nothing. Both helpers build DynamicObjects through createReconds and then
 * save or delete the whole batch in one call. Any failure rolls back the new transaction and is
 * rethrown as NoRetryException.
 */
package kd.fi.ai.upgradeservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.fi.ai.BookdateReconds;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransbookdateUtilService extends EventualConsistencyService {

	private static Log logger = LogFactory.getLog(TransbookdateUtilService.class);
	/**
	 * Returns null whether or not an operation matched, so the caller learns of a failure only
	 * through the NoRetryException thrown from the catch block.
	 */
	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		logger.info("enter TransbookdateUtilService execute.. .");
		BookdateRecondsParam reconds = (BookdateRecondsParam) param;
		// requiresNew opens a transaction separate from any caller's, so these saves or deletes
		// commit or roll back on their own.
		try (TXHandle transdate = TX.requiresNew();){
			try {
				
				if (reconds.getOperation().equals(VoucherOperation.TransBookdate)) {
					insertReconds(reconds.getMap(),reconds.getList());
				}
				else if (reconds.getOperation().equals(VoucherOperation.BackTransBookdate)) {
					deleteReconds(reconds.getMap(),reconds.getList());
				}
			}
			catch (Throwable e) {
				logger.error("#"+reconds.getList()+"#转入下月或者取消转入下月调用失败###");
				logger.error(e);
				// Rollback is marked before rethrowing so nothing written by this call is
				// committed; the cause is wrapped in NoRetryException.
				transdate.markRollback();
		        throw new NoRetryException("invoke TransbookdateUtilService fail", e);
			}
		}
		logger.info("finish TransbookdateUtilService execute.");
		return null;
		
	}
	
	/**
	 * Builds one record per id in list and fills it from the BookdateReconds stored under that id,
	 * so every id in list must be a key of map.
	 */
	public static void insertReconds(Map<Long, BookdateReconds> map, List<Long> list) {
		DynamicObject[] recondsForSave = new DynamicObject[list.size()];
		MainEntityType dt = EntityMetadataCache.getDataEntityType("ai_bookdatereconds");
		for (int i = 0; i < list.size(); i++) {
			Long id = list.get(i);
			DynamicObject drecond = createReconds(dt);
			drecond.set("sourcebillid", id);
			// billno receives the same id as sourcebillid.
			drecond.set("billno", id);
			drecond.set("billtype", map.get(id).getBilltype());
			drecond.set("oldbookdate", map.get(id).getOldbookdate());
			drecond.set("bookdate", map.get(id).getBookdate());
			drecond.set("index", map.get(id).getIndex());

			recondsForSave[i] = drecond;
		}
		// One save call covers the whole batch; an empty list saves an empty array.
		SaveServiceHelper.save(recondsForSave);
	}
	
	//批量删除
	public static void deleteReconds(Map<Long, BookdateReconds> map, List<Long> list) {
		// Each object carries only its id and the defaults from createReconds, and the id alone
		// identifies the row that DeleteServiceHelper removes.
		DynamicObject[] recondsForDelete = new DynamicObject[list.size()];
		MainEntityType dt = EntityMetadataCache.getDataEntityType("ai_bookdatereconds");
		for (int i = 0; i < list.size(); i++) {
			Long id = list.get(i);
			DynamicObject drecond = createReconds(dt);
			drecond.set("id", id);    //流水的id
			
			recondsForDelete[i] = drecond;
		}
		DeleteServiceHelper.delete(dt, recondsForDelete);
	}

	/**
	 * Every new record gets status C, the current request user as creator and the current time for
	 * both timestamps.
	 */
	private static DynamicObject createReconds(MainEntityType dt) {
		DynamicObject drecond = new DynamicObject(dt);

		drecond.set("billstatus", "C");
		String uid = RequestContext.get().getUserId();
		// creator is a basedata property, so the user id is written through its reference-id
		// property rather than set directly.
		BasedataProp prop = (BasedataProp)dt.getProperty("creator");
		prop.getRefIdProp().setValue(drecond, uid);
		drecond.set("createtime", new Date());
		drecond.set("modifytime", new Date());
		return drecond;
	}	

}
