// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.CacheModule: the modules of the voucher build's shared cache.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
	GenerateVoucherTaskProcess
}
