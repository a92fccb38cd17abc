// Stand-in for the platform class kd.bos.entity.validate.ErrorLevel: an error stops its row, a warning does not.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, Warning
}
