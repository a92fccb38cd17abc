// Stand-in for the platform class kd.bos.dataentity.entity.ILocaleString: a text per language code.
package kd.bos.dataentity.entity;

public interface ILocaleString extends ILocaleValue<String> {

	String getLocaleValue_zh_CN();

	String getLocaleValue_zh_TW();

	String getLocaleValue_en();
}
