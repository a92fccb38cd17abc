// Stand-in for the platform class kd.bos.dataentity.entity.ILocaleValue: a value per language code.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {

	T getLocaleValue();

	void setLocaleValue(T value);

	T getItem(String lcid);

	void setItem(String lcid, T value);
}
