/*
 * Holds converters in registration order and returns the first one whose canConvert accepts the
 * type.
 */
package kd.fi.ai.convert.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 转换器注册表：按类型查找转换器
 */
public class DefaultConverterLookup {

	private final List<Converter> converters = new ArrayList<Converter>();

	public void registerConverter(Converter converter) {
		converters.add(converter);
	}

	/**
	 * When several converters accept a type, the earliest registered wins. If none does, a
	 * KDBizException naming the type is thrown rather than returning null.
	 */
	public Converter lookupConverterForType(String type) {
		for (Converter converter : converters) {
			if (converter.canConvert(type)) {
				return converter;
			}
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("没有类型<%s>的转换器", "DefaultConverterLookup_0", "fi-ai-common", new Object[0]),
				type));
	}
}
