/*
 * Builds one shared converter registry and puts a marshalling and an unmarshalling context over
 * it, then fills the registry from the classpath resource default-converter.txt. In that file each
 * non-blank line not starting with # names a converter class after an equals sign. Callers take
 * the contexts from getInstance(). Converters added later through registerConverter go into the
 * same lookup that both contexts read, so initContext has to run before any registration.
 */
package kd.fi.ai.convert.core;

import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.ai.util.ClassUtil;
import kd.fi.ai.util.IOUtils;

/**
 * 默认的convert对象
 */
public class DefaultStream {

	private static final Log log = LogFactory.getLog(DefaultStream.class);

	/** 转换异常 **/
	public static final String CONVERT_ERROR_MESSAGE = "convert-error-message";

	public static final String NULL = "null";

	private MarshallingContext marshallingContext;

	private UnmarshallingContext unmarshallingContext;

	private DefaultConverterLookup defaultConverterLookup;

	// 单例模式
	private static DefaultStream defaultStream = null;

	/**
	 * Creates the instance on the first call and returns that same one on later calls.
	 */
	public static DefaultStream getInstance() {
		if (null == defaultStream) {
			defaultStream = new DefaultStream();
		}

		return defaultStream;
	}

	private DefaultStream() {
		// 初始化上下文
		initContext();
		// 初始化转换器
		registerDefaultConverter();
	}

	/**
	 * 初始化转换器查找对象及编组/解组上下文
	 */
	private void initContext() {
		defaultConverterLookup = new DefaultConverterLookup();
		marshallingContext = new DefaultMarshaller(defaultConverterLookup);
		unmarshallingContext = new DefaultUnmarshaller(defaultConverterLookup);
	}

	/**
	 * 初始化转换器
	 */
	private void registerDefaultConverter() {
		InputStream inputStream = null;
		try {
			// 加载默认的转换器配置信息
			inputStream = DefaultStream.class
					.getResourceAsStream("/default-converter.txt");

			String content = IOUtils.readFully(inputStream, "UTF-8");
			// Lines split on "\n" keep any trailing "\r"; the trim below removes it before the
			// class name is read.
			String[] classes = content.split("\n");
			for (int i = 0; i < classes.length; i++) {
				if (false == StringUtils.isEmpty(classes[i].trim())
						&& false == classes[i].startsWith("#")) {
					// 每行以=分隔, 等号后为转换器类名
					String[] config = classes[i].trim().split("=");

					// For a line "key=SomeConverter", config is ["key","SomeConverter"], and the
					// class at config[1] is instantiated.
					Object object = ClassUtil.newInstance(config[1]);
					if (null != object && object instanceof Converter) {
						Converter converter = (Converter) object;
						defaultConverterLookup.registerConverter(converter);
					} else {
						// An object that is null or not a Converter is logged and skipped, and
						// loading goes on with the next line.
						log.error("无法添加转换器" + config[1]);
					}
				}
			}

		} catch (Exception e) {
			// Any exception while reading or registering stops construction, so getInstance fails
			// with this unchecked wrapper.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeInputStreamQuietly(inputStream);
		}
	}

	/**
	 * @return marshallingContext
	 */
	public MarshallingContext getMarshallingContext() {
		return marshallingContext;
	}

	/**
	 * @return unmarshallingContext
	 */
	public UnmarshallingContext getUnmarshallingContext() {
		return unmarshallingContext;
	}

	/**
	 * 添加Convert
	 * 
	 * @param converter
	 */
	public void registerConverter(Converter converter) {
		defaultConverterLookup.registerConverter(converter);
	}
}
