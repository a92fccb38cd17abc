// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix: the prefixes that keep the local cache's keys apart.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
	GL_ACCOUNT_BASEDATAFILED, GL_ASSGRP_REPLACE
}
