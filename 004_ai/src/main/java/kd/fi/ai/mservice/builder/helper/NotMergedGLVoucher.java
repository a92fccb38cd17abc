/*
 * Wraps a list of GL vouchers so CacheHelper can cache it under a merge code; the list starts
 * empty and setVouchers replaces it.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.GLVoucher;

class NotMergedGLVoucher {
    private List<GLVoucher> vouchers = new ArrayList<>();

    public List<GLVoucher> getVouchers() {
        return vouchers;
    }

    public void setVouchers(List<GLVoucher> vouchers) {
        this.vouchers = vouchers;
    }
}
