/*
 * Names the cache modules; DistributeCache and CacheKey use each constant's name as a key prefix,
 * so renaming a constant changes the stored keys.
 */
package kd.fi.ai.cache;

/**
 * 缓存模块名
 */
public enum CacheModule {
	book,

	periodClose,

	accSys,

	blockChain,

	generationvoucherfail,

	report,
	
	aieventclass,
	
	ISBIZVOUCHER,

    SYS_PARAM,

	OPEN_BIZVOUCHER,

	DAPNTABLEIDS,

	aiBuildVchWizard,

	aiReconBaseData,

	sysparam
}
