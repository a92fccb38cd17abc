// Stand-in for the platform class kd.bos.form.IClientViewProxy: client-side actions of a form; the shell records and prints them.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String action, Object param);

	void invokeControlMethod(String key, String method, Object... args);

	void preInvokeControlMethod(String key, String method, Object... args);

	void setFieldProperty(String key, String property, Object value);
}
