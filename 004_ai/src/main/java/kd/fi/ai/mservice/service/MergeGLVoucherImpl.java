/*
 * mergeGLVouchers returns null whatever merge code and entity key it receives.
 */
package kd.fi.ai.mservice.service;

public class MergeGLVoucherImpl {
  
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
    	return null;
    }

}
