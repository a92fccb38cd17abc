/*
 * Routes each voucher build, save, query and delete call to an IVchPlugin implementation and fills
 * in the fixed general ledger entity name and table names, so callers never pass them. Every
 * method that takes a task context looks up and creates its plugin through TypesContainer on each
 * call. It uses the source bill's voucher extension plugin if one is set, and otherwise the common
 * plugin from SourceBillHelper. getSqlBuilder and deleteVchEntryByFid take a Plugin definition
 * directly, and the two entity-name lookups use the class named by VoucherExtUtil. No state is
 * kept between calls apart from the constants.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.util.VoucherExtUtil;

public class VchPlugProxy {
	/**
	 * Entity key handed to the plugin as its entityId, dataEntityType or dataentityTypeId
	 * argument.
	 */
	public static final String GL_VOUCHER = "gl_voucher";
	/**
	 * Voucher header table, passed where a plugin method takes a table for voucher rows.
	 */
	public static final String T_GL_VOUCHER = "T_GL_VOUCHER";
	/**
	 * Voucher entry table, passed to plugin methods that work on entry rows.
	 */
	public static final String T_GL_VOUCHERENTRY = "T_GL_VOUCHERENTRY";

	/**
	 * Resolves the plugin class for a task in two steps: the source bill's extension definition
	 * first, then the common plugin if the bill is absent or defines none.
	 */
	private static IVchPlugin getVchPlugin(ISingleTaskContext taskContext) {
		Plugin plugin = null;
		SourceBillInfo sourceBill = taskContext.getSourceBill();
		// A task with no source bill skips straight to the common plugin.
		if (null != sourceBill) {
			plugin = sourceBill.getVchExtPluginDefine();
		}
		if (null == plugin) {
			plugin = new SourceBillHelper().getCommonPlugin();
		}
		// The class named by the chosen definition is returned as an IVchPlugin, so it has to
		// implement that interface.
		return TypesContainer.createInstance(plugin.getClassName());
	}

	public static void setVoucherId(List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext,SingleTaskResult taskResult) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.setVoucherId(GL_VOUCHER, T_GL_VOUCHER, T_GL_VOUCHERENTRY, glVouchers, taskContext,taskResult);
	}

	public static void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers,
			ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.setGlvoucherBillNo(noMergeVouchers, mergeVouchers, taskContext);
	}

	/**
	 * The plugin method takes the context first, so the arguments are swapped here.
	 */
	public static Object[] saveGlvoucher(List<IVoucher<?>> noMergeVouchers, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.saveGlvoucher(taskContext, noMergeVouchers);
	}

	public static Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.saveMergeVouchers(taskContext, mergeVouchers);
	}

	public static DataSet getSubmitVoucherDataset(List<Object> voucherIds, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.getSubmitVoucherDataset(GL_VOUCHER, voucherIds, taskContext);
	}

	/**
	 * The caller's join argument becomes the plugin's table argument, after the fixed entity key.
	 */
	public static DataSet getVoucherDataset(String join, List<Long> voucherids, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.getVoucherDataset(GL_VOUCHER, join, voucherids, taskContext);
	}

	/**
	 * Uses the Plugin definition given by the caller rather than a task lookup, so it needs no
	 * ISingleTaskContext.
	 */
	public static SqlBuilder getSqlBuilder(Set<Long> allGLVoucherIds, Plugin plugin) {
		IVchPlugin vchPlugin = TypesContainer.createInstance(plugin.getClassName());
		return vchPlugin.getSqlBuilder(T_GL_VOUCHER, allGLVoucherIds);
	}

	/**
	 * Like getSqlBuilder, this creates the plugin from the given definition; it passes the entry
	 * table as the first argument.
	 */
	public static void deleteVchEntryByFid(List<Object[]> params, Plugin plugin) {
		IVchPlugin vchPlugin = TypesContainer.createInstance(plugin.getClassName());
		vchPlugin.deleteVchEntryByFid(T_GL_VOUCHERENTRY, params);
	}

	public static void deleteVoucherEntry(List<List<Object[]>> entryParamsList, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.deleteVoucherEntry(T_GL_VOUCHERENTRY, entryParamsList, taskContext);
	}

	public static OperationResult executeOperate(String operationCode, List<Object> glVoucherIdsList,
			OperateOption option, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.executeOperate(operationCode, GL_VOUCHER, glVoucherIdsList, option, taskContext);
	}

	public static void deleteVchBySql(List<Object[]> paramsl, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.deleteVchBySql(T_GL_VOUCHER, paramsl, taskContext);
	}

	public static void updateVoucherentry(List<Object[]> params, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.updateVoucherentry(T_GL_VOUCHERENTRY, params, taskContext);
	}

	public static void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.saveVouchers(result, taskContext);
	}

	public static void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.saveGlvoucherEntry(v, taskContext);
	}

	/**
	 * size becomes the plugin's seq and newGlvoucheSize its sqlSeq, after the header table name.
	 */
	public static Long[] genarateGlVoucherId(int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.genarateGlVoucherId(T_GL_VOUCHER, size, newGlvoucheSize, taskContext);
	}

	public static void setVoucherEntryId(String vchnumber, IVoucher<?> voucher, Long startId, int newEntrySeq,
			ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.setVoucherEntryId(vchnumber, voucher, T_GL_VOUCHERENTRY, startId, newEntrySeq, taskContext);
	}

	/**
	 * id is passed as the plugin's actualStartId and oldID as its voucherId, with the entry table
	 * first.
	 */
	public static void updateVoucherEntryId(long id, Long oldID, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.updateVoucherEntryId(T_GL_VOUCHERENTRY, id, oldID, taskContext);
	}

	public static DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.getGlVoucherEntry(glVoucher, taskContext);
	}

	public static DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.getGlvoucherDynamicObject(glVoucher, taskContext);
	}

	public static DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.genVoucherDynamicObject(voucher, taskContext);
	}

	/**
	 * The context moves from first position here to last in the plugin call, with gl_voucher
	 * inserted as the entity type.
	 */
	public static OperationResult excuteOperationResult(ISingleTaskContext taskContext, String operationKey,
			Object[] ids, OperateOption option) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		return plugin.excuteOperationResult(operationKey, GL_VOUCHER, ids, option, taskContext);
	}

	public static void deleteVoucher(ISingleTaskContext taskContext, Set<Object> ids) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.deleteVoucher(GL_VOUCHER, ids, taskContext);
	}

	/**
	 * The entity key is appended as the plugin's last argument.
	 */
	public static void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		IVchPlugin plugin = getVchPlugin(taskContext);
		plugin.reyGLVoucherBillNo(vouchers, taskContext, GL_VOUCHER);
	}

	/**
	 * The plugin class name comes from VoucherExtUtil rather than from a task, so this works
	 * without a task context.
	 */
	public static String getVoucherEntity(Long voucherid){
		String plugin = VoucherExtUtil.getVchExtPlugin();
		IVchPlugin vchPlugin = TypesContainer.createInstance(plugin);
		return vchPlugin.getVoucherEntity(voucherid);
	}

	/**
	 * Resolves its plugin the same way as getVoucherEntity and passes both IDs through unchanged.
	 */
	public static String getPreviewVoucherEntity(Long orgId,Long booktypeId) {
		String plugin = VoucherExtUtil.getVchExtPlugin();
		IVchPlugin vchPlugin = TypesContainer.createInstance(plugin);
		return vchPlugin.getPreviewVoucherEntity(orgId,booktypeId);
	}
}
