// Stand-in for the platform class kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort: whether an extension field belongs to the voucher head or its entries.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum VchTplFieldSort {
	Head, Entry
}
