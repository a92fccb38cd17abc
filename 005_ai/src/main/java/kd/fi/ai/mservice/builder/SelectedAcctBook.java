/*
 * Describes one account book chosen for voucher building. It holds the book and
 * business-organization ids, how the period is picked, whether existing GL vouchers are covered,
 * the voucher type to build, and the source bills scoped to that book. Instances are collected in
 * BuildVchScheme's selectedBooks list.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.BuildVoucherType;

/**
 * 单据与当前账簿的关系
 *
 */
public class SelectedAcctBook implements Serializable{
    
    private static final long serialVersionUID = -1433842574480737309L;

    /**
     * Primitive ids default to 0, so an unset bizOrgId or bookId reads as 0, never null.
     */
    private long bizOrgId = 0;
    
    private long bookId = 0;

    /**
     * 是否使用账簿当前期间
     */
    private boolean withBookCurrPeriod = false;

    /**
     * 期间
     */
    private long periodId;

    /**
     * 覆盖原来的
     */
    private boolean coverGLVoucher = false;

    /**
     * 生成过账凭证类型
     */
    private BuildVoucherType buildVoucherType;

    /**
     * Starts as an empty list; the setter replaces it outright, so a caller may leave null here.
     */
    private List<SelectedSourceBill> selectedSourceBills = new ArrayList<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public boolean isWithBookCurrPeriod() {
        return withBookCurrPeriod;
    }

    public void setWithBookCurrPeriod(boolean withBookCurrPeriod) {
        this.withBookCurrPeriod = withBookCurrPeriod;
    }

    /**
     * Returns 0 when no period was set, since periodId is a primitive long with no initializer.
     */
    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isCoverGLVoucher() {
        return coverGLVoucher;
    }

    public void setCoverGLVoucher(boolean coverGLVoucher) {
        this.coverGLVoucher = coverGLVoucher;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }

    public void setBuildVoucherType(BuildVoucherType buildVoucherType) {
        this.buildVoucherType = buildVoucherType;
    }

    public List<SelectedSourceBill> getSelectedSourceBills() {
        return selectedSourceBills;
    }

    public void setSelectedSourceBills(List<SelectedSourceBill> selectedSourceBills) {
        this.selectedSourceBills = selectedSourceBills;
    }

    public long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }
}
