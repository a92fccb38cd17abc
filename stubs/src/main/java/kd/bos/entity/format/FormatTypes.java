// Stand-in for the platform class kd.bos.entity.format.FormatTypes: the kinds of value format.
package kd.bos.entity.format;

public enum FormatTypes {
	Currency
}
