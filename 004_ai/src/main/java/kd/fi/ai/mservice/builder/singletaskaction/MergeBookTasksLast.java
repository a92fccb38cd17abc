/*
 * Tidies the cash-flow item fields on generated general-ledger voucher entries, both in memory
 * and, for vouchers already pre-saved, in the t_gl_voucherentry table. For each voucher, one pass
 * finds whether any cash account row carries an amount and whether any profit-and-loss account is
 * present. On each cash row with an amount, it clears both the main and supplementary items. Later
 * passes decide which rows keep a supplementary item, based on the account type and on whether the
 * main item is a dealactivity item. The same rules run as SQL against saved rows.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class MergeBookTasksLast extends AbstractSingleTaskAction {
	private static Log logger = LogFactory.getLog(MergeBookTasksLast.class);

	public MergeBookTasksLast(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	@Override
	protected void DoAction() {
		super.DoAction();
		
		// Vouchers are modified in place inside the book result.
		Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = taskResult.getBookResult().getGlVouchers();
		for(GLVoucher glVoucher : newGLVouchers.values()) {
			//凭证中是否没有有金额的现金科目行
			boolean allNotCash = true;
			//凭证中是否没有损益科目
			boolean allNotSunyi = true;
			// Pre-saved vouchers start from flags stored on the voucher, so earlier saved entries
			// affect the decision and not only the rows held here.
			if(glVoucher.isPreSaveEntry()) {
				allNotCash = glVoucher.isAllNotCash();
				allNotSunyi = glVoucher.isAllNotSunyi();
			}
				
			
			List<GLVoucherEntry> allRows = glVoucher.getEntryRows();
			for (GLVoucherEntry row : allRows) {
				 // isAmount is true when both local debit and local credit equal zero, so the
				 // condition below picks cash rows that do carry an amount.
				 boolean isAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO)
				 		&& BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);
				//有金额的现金科目行
				if(row.isCashAcct() && !isAmount) {
					// On a cash row with an amount, the main and supplementary items are both
					// cleared, whatever the later branches decide.
					allNotCash = false;
					//清空主表及附表现金流量项
					row.setMaincfitemID(0);
					row.setMaincfamount(BigDecimal.ZERO);
					row.setMaincfassgrp(0);
					row.setSupcfitemID((long) 0);
					row.setSupcfamount(BigDecimal.ZERO);
					
				}

				//判定科目是否为损益科目
				AccountView loadAccount = BaseDataLoader.loadAccount(this.context, row.getAccountId());
				// Each row's account is loaded through BaseDataLoader to test isIssunyi, and later
				// passes load it again for the same row.
				if(loadAccount.isIssunyi()) {
					allNotSunyi = false;
				}
			}
			//无现金科目，清空主表现金流量项
			if(allNotCash) {
				// With no cash row carrying an amount, no row keeps a main cash-flow item.
				for (GLVoucherEntry row : allRows) {
					row.setMaincfitemID(0);
					row.setMaincfamount(BigDecimal.ZERO);
					row.setMaincfassgrp(0);
				}
				if(glVoucher.isPreSaveEntry()){
					//更新现金流量项
					executeSql(DBRoute.of("gl"), "update t_gl_voucherentry set fmaincfitemid=0,fmaincfamount=0,fmaincfassgrpid=0 where fid=?", new Object[] {glVoucher.getId()});
				}
			
				
				//也无损益科目，清空所有行的附表现金流量项
				if(allNotSunyi) {
					// With neither cash nor profit-and-loss rows, all supplementary items are
					// cleared and the voucher needs no further checks.
					for (GLVoucherEntry row : allRows) {
						row.setSupcfitemID((long) 0);
						row.setSupcfamount(BigDecimal.ZERO);
						
						
					}
					if(glVoucher.isPreSaveEntry()){
						//更新现金流量项
						executeSql(DBRoute.of("gl"), "update t_gl_voucherentry set fsuppcfitemid=0,fsuppcfamount=0 where fid=?", new Object[] {glVoucher.getId()});
					}
					continue;
				}
				
				//有损益科目，清空损益科目行的附表现金流量项
				
				for (GLVoucherEntry row : allRows) {
					// Without cash rows, only profit-and-loss rows lose their supplementary item,
					// and other rows keep theirs.
					AccountView loadAccount = BaseDataLoader.loadAccount(this.context, row.getAccountId());
					if(loadAccount.isIssunyi()) {
						row.setSupcfitemID((long) 0);
						row.setSupcfamount(BigDecimal.ZERO);
					}
				}
				
				if(glVoucher.isPreSaveEntry()){
					// Only saved rows that still have a supplementary item or amount are read
					// back, and only those on profit-and-loss accounts are chosen for clearing.
					List<Long> entryIds = query(DBRoute.of("gl"),
							 "select fentryid,faccountid  from t_gl_voucherentry where fid = ? and (fsuppcfitemid!=0 or fsuppcfamount!=0)",
							 new Object[] { glVoucher.getId() }, rs->{
							List<Long> ids = new ArrayList<>(8);
							while(rs.next()) {
								long accid = rs.getLong("faccountid");
								AccountView account = BaseDataLoader.loadAccount(this.context, accid);
								if(account.isIssunyi()) {
									ids.add(rs.getLong("fentryid"));
								}
							}
							return ids;
						});
					clearSupItem(entryIds);
				}
				continue;
			}
			
			//有现金科目
			for (GLVoucherEntry row : allRows) {
				//判定科目是否为损益科目
				AccountView loadAccount = BaseDataLoader.loadAccount(this.context, row.getAccountId());
				// Profit-and-loss rows keep their supplementary item only when their main item is
				// set and is not a dealactivity item.
				if(loadAccount.isIssunyi()){
					if(row.getMaincfitemID() == 0) {
						//无主表项目，清空附表项目
						row.setSupcfitemID((long) 0);
						row.setSupcfamount(BigDecimal.ZERO);
					}else {
						//主表项目为 dealactivity 项目时清空附表项目
						CashFlowItem loadCashflowItem = BaseDataLoader.loadCashflowItem(this.context, row.getMaincfitemID());
						if(loadCashflowItem.isIsdealactivity()) {
							row.setSupcfitemID((long) 0);
							row.setSupcfamount(BigDecimal.ZERO);
						}
					}
					continue;
				}
				//非损益科目
				if(row.getMaincfitemID() > 0) {
					//主表项目不是 dealactivity 项目时清空附表项目
					CashFlowItem loadCashflowItem = BaseDataLoader.loadCashflowItem(this.context, row.getMaincfitemID());
					// Other rows with a main item keep their supplementary item only when that
					// main item is a dealactivity item. Rows with no main item always lose it.
					if(!loadCashflowItem.isIsdealactivity()) {
						row.setSupcfitemID((long) 0);
						row.setSupcfamount(BigDecimal.ZERO);
					}
					continue;
				}
				//无主表项目，清空附表项目
				row.setSupcfitemID((long) 0);
				row.setSupcfamount(BigDecimal.ZERO);
			}
			
			if(glVoucher.isPreSaveEntry()){
				// The same keep-or-clear rules as the loop above are applied to saved rows that
				// still carry a supplementary value, so that the database matches memory.
				List<Long> entryIds = query(DBRoute.of("gl"),
						 "select fentryid,faccountid,fmaincfitemid  from t_gl_voucherentry where fid = ? and (fsuppcfitemid!=0 or fsuppcfamount!=0)",
						 new Object[] { glVoucher.getId() }, rs->{
						List<Long> ids = new ArrayList<>(8);
						while(rs.next()) {
							long accid = rs.getLong("faccountid");
							AccountView account = BaseDataLoader.loadAccount(this.context, accid);
							if(account.isIssunyi()) {
								//损益科目
								long mcfid = rs.getLong("fmaincfitemid");
								if(mcfid == 0) {
									ids.add(rs.getLong("fentryid"));
								}else {
									CashFlowItem cashFlowItem = BaseDataLoader.loadCashflowItem(this.context, mcfid);
									if(cashFlowItem.isIsdealactivity()) {
										ids.add(rs.getLong("fentryid"));
									}
								}
								
							}else {
								//非损益科目
								long mcfid = rs.getLong("fmaincfitemid");
								if(mcfid >0) {
									CashFlowItem cashFlowItem = BaseDataLoader.loadCashflowItem(this.context, mcfid);
									if(!cashFlowItem.isIsdealactivity()) {
										ids.add(rs.getLong("fentryid"));
									}
								}else {
									//无主表项目，清空附表项目
									ids.add(rs.getLong("fentryid"));
								}
							}
						}
						return ids;
					});
				clearSupItem(entryIds);
			}
			
			
		}
		
	}
	
	/**
	 * Clears the supplementary item and amount by entry id. A null or empty list does nothing.
	 */
	private void clearSupItem(List<Long> entryIds) {
		if(entryIds!=null && entryIds.size()>0) {
			List<Object[]> params = new ArrayList<>(32);
			for(Long entryId : entryIds) {
				Object[] param = new Object[] { entryId };
                params.add(param);
                // Updates are sent in batches of at most 10000. For example, 25000 ids give
                // batches of 10000, 10000 and 5000.
                if (params.size() >= 10000) {
                	batchExecuteSql(DBRoute.of("gl"), "update t_gl_voucherentry set fsuppcfitemid=0,fsuppcfamount=0  where fentryid = ?", params);
                    params.clear();
                }
			}
			if(params.size()> 0) {
				batchExecuteSql(DBRoute.of("gl"), "update t_gl_voucherentry set fsuppcfitemid=0,fsuppcfamount=0  where fentryid = ?", params);
			}
			
		}
	}
	
	
	/**
	 * These wrappers send all SQL through the DB class on the route passed in, which is always
	 * "gl" here.
	 */
	private void executeSql(DBRoute db, String sql, Object[] param) {
        DB.execute(db, sql, param);
    }

    private <T> T query(DBRoute db, String sql, Object[] param, ResultSetHandler<T> rh) {
        return DB.query(db, sql, param, rh);
    }
    
    private void batchExecuteSql(DBRoute db, String sql, List<Object[]> params) {
        DB.executeBatch(db, sql, params);
    }

}
