/*
 * Declares the operations a voucher extension plugin supplies while building general ledger
 * vouchers in a single task: assigning voucher and entry IDs, assigning bill numbers, saving
 * normal and merged vouchers, reading voucher data, and updating or deleting vouchers and their
 * entries. VchPlugProxy picks an implementation and supplies the entity name and table names as
 * arguments, so implementations receive them rather than fixing them. Most methods also take the
 * ISingleTaskContext of the running task. getSqlBuilder, deleteVchEntryByFid, getVoucherEntity and
 * getPreviewVoucherEntity take none.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public interface IVchPlugin {
	/* 设置凭证表的流水号 */
	void setVoucherId(String entityId, String vchTable, String vchEntryTable, List<IVoucher<?>> vouchs,
			ISingleTaskContext taskContext,SingleTaskResult taskResult);

	/* 设置凭证单据号 */
	void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers,
			ISingleTaskContext taskContext);

	/* 保存普通凭证 */
	Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> vouchers);

	/* 保存合并凭证 */
	Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers);

	DataSet getSubmitVoucherDataset(String entityId, List<Object> voucherIds, ISingleTaskContext taskContext);

	DataSet getVoucherDataset(String entityId, String table, List<Long> voucherids, ISingleTaskContext taskContext);

	SqlBuilder getSqlBuilder(String table, Set<Long> allGLVoucherIds);

	/**
	 * Despite the parameter name, VchPlugProxy passes the entry table name T_GL_VOUCHERENTRY here,
	 * not an entity name.
	 */
	void deleteVchEntryByFid(String entityId, List<Object[]> paramsl);

	void deleteVoucherEntry(String entityId, List<List<Object[]>> entryParamsList, ISingleTaskContext taskContext);

	OperationResult executeOperate(String operationCode, String dataEntityType, List<Object> glVoucherIdsList,
			OperateOption option, ISingleTaskContext taskContext);

	void deleteVchBySql(String table, List<Object[]> paramsl, ISingleTaskContext taskContext);

	void updateVoucherentry(String table, List<Object[]> params, ISingleTaskContext taskContext);

	void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext);

	void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext);

	/**
	 * VchPlugProxy passes T_GL_VOUCHER, then its size argument as seq and its newGlvoucheSize
	 * argument as sqlSeq.
	 */
	Long[] genarateGlVoucherId(String table, int seq, int sqlSeq, ISingleTaskContext taskContext);

	void setVoucherEntryId(String vchnumber, IVoucher<?> voucher, String voucherEntryTable, Long startId,
                           int newEntrySeq, ISingleTaskContext taskContext);

	/**
	 * VchPlugProxy passes its id argument as actualStartId and its oldID argument as voucherId.
	 */
	void updateVoucherEntryId(String table, long actualStartId, Long voucherId, ISingleTaskContext taskContext);

	DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext);

	DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext);

	DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext);

	OperationResult excuteOperationResult(String operationKey, String dataEntityType, Object[] obj, OperateOption option,
			ISingleTaskContext taskContext);

	void deleteVoucher(String dataentityTypeId, Set<Object> ids, ISingleTaskContext taskContext);

	/**
	 * Unlike most methods here, the entity name comes last; VchPlugProxy passes gl_voucher.
	 */
	void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext,String dataentityTypeId);

	/**
	 * This lookup and the next take no task context; VchPlugProxy reaches them through the plugin
	 * class named by VoucherExtUtil.
	 */
	public String getVoucherEntity(Long voucherId);
	public String getPreviewVoucherEntity(Long org,Long bookType);

}
