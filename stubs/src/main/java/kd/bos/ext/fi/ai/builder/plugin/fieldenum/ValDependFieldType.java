// Stand-in for the platform class kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType: where an extension field of a voucher template takes its value: a fixed value, a source bill field or a formula.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum ValDependFieldType {
	Fix, SourceField, Formula
}
