// Stand-in for the platform class kd.bos.entity.operate.result.IOperateInfo: one message of an operation's result about one row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();
}
