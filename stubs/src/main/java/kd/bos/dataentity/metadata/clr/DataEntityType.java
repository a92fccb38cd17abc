// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityType: the type of a bean class, from its Simple/Complex/CollectionPropertyAttribute getters and DataEntityTypeAttribute.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType {

	private static final Map<Class<?>, DataEntityType> types = new ConcurrentHashMap<>();
	private final Class<?> beanClass;
	private final String name;
	private String alias;
	private String dbRouteKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	private DataEntityType(Class<?> beanClass) {
		this.beanClass = beanClass;
		this.name = beanClass.getSimpleName();
	}

	public static synchronized DataEntityType getDataEntityType(Class<?> beanClass) {
		DataEntityType type = types.get(beanClass);
		if (type == null) {
			type = new DataEntityType(beanClass);
			types.put(beanClass, type); // before the properties, so bean types can refer to each other
			type.read();
		}
		return type;
	}

	private void read() {
		DataEntityTypeAttribute t = beanClass.getAnnotation(DataEntityTypeAttribute.class);
		if (t != null) {
			alias = t.tableName().isEmpty() ? null : t.tableName();
			dbRouteKey = t.dbRouteKey().isEmpty() ? null : t.dbRouteKey();
		}
		List<Method> getters = new ArrayList<>();
		for (Method m : beanClass.getMethods())
			if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
					&& (m.getName().startsWith("get") || m.getName().startsWith("is")))
				getters.add(m);
		getters.sort(Comparator.comparing(Method::getName));
		for (Method getter : getters) {
			String bean = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3); // as named: getVchDateSet -> VchDateSet
			Method setter = setter(getter, bean);
			SimplePropertyAttribute s = annotation(getter, SimplePropertyAttribute.class);
			ComplexPropertyAttribute c = annotation(getter, ComplexPropertyAttribute.class);
			CollectionPropertyAttribute l = annotation(getter, CollectionPropertyAttribute.class);
			if (s != null)
				properties.add(new SimpleProperty(this, s.name().isEmpty() ? bean : s.name(), getter, setter, s));
			else if (c != null)
				properties.add(new ComplexProperty(this, c.name().isEmpty() ? bean : c.name(), getter, setter));
			else if (l != null)
				properties.add(new CollectionProperty(this, l.name().isEmpty() ? bean : l.name(), getter, setter,
						l.collectionItemPropertyType()));
		}
	}

	/** The annotation on the getter or on the method it overrides. */
	private static <A extends java.lang.annotation.Annotation> A annotation(Method getter, Class<A> a) {
		for (Class<?> c = getter.getDeclaringClass(); c != null && c != Object.class; c = c.getSuperclass())
			try {
				A found = c.getDeclaredMethod(getter.getName()).getAnnotation(a);
				if (found != null)
					return found;
			} catch (NoSuchMethodException e) {
				// not declared at this level
			}
		return null;
	}

	private Method setter(Method getter, String bean) {
		String set = "set" + Character.toUpperCase(bean.charAt(0)) + bean.substring(1);
		for (Method m : beanClass.getMethods())
			if (m.getName().equals(set) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0].isAssignableFrom(getter.getReturnType()))
				return m;
		return null;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public String getName() {
		return name;
	}

	public IDataEntityType getParent() {
		return null;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public ISimpleProperty getPrimaryKey() {
		for (IDataEntityProperty p : properties)
			if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())
				return (ISimpleProperty) p;
		return null;
	}

	public String getAlias() {
		return alias;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public boolean isDbIgnore() {
		return alias == null;
	}

	public Object createInstance() {
		try {
			Constructor<?> c = beanClass.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + beanClass.getName(), e);
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/** A property read and written through a bean's getter and setter. */
	abstract static class BeanProperty implements IDataEntityProperty {
		final DataEntityType parent;
		final String name;
		final Method getter, setter;

		BeanProperty(DataEntityType parent, String name, Method getter, Method setter) {
			this.parent = parent;
			this.name = name;
			this.getter = getter;
			this.setter = setter;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return null;
		}

		public LocaleString getDisplayName() {
			return new LocaleString(name);
		}

		public IDataEntityType getParent() {
			return parent;
		}

		public Class<?> getPropertyType() {
			return getter.getReturnType();
		}

		public boolean isDbIgnore() {
			return getAlias() == null;
		}

		public Object getValue(Object entity) {
			try {
				return getter.invoke(entity);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(name + ": " + e.getMessage(), e);
			}
		}

		public void setValue(Object entity, Object value) {
			if (setter == null)
				return;
			try {
				setter.invoke(entity, ObjectConverter.convert(value, setter.getParameterTypes()[0], !setter.getParameterTypes()[0].isPrimitive()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(name + ": " + e.getMessage(), e);
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static class SimpleProperty extends BeanProperty implements ISimpleProperty {
		final SimplePropertyAttribute attribute;

		SimpleProperty(DataEntityType parent, String name, Method getter, Method setter, SimplePropertyAttribute a) {
			super(parent, name, getter, setter);
			this.attribute = a;
		}

		@Override
		public String getAlias() {
			return attribute.alias().isEmpty() ? null : attribute.alias();
		}

		public boolean isPrimaryKey() {
			return attribute.isPrimaryKey();
		}
	}

	static class ComplexProperty extends BeanProperty implements IComplexProperty {
		ComplexProperty(DataEntityType parent, String name, Method getter, Method setter) {
			super(parent, name, getter, setter);
		}

		public IDataEntityType getComplexType() {
			return getDataEntityType(getter.getReturnType());
		}
	}

	static class CollectionProperty extends BeanProperty implements ICollectionProperty {
		final Class<?> itemClass;

		CollectionProperty(DataEntityType parent, String name, Method getter, Method setter, Class<?> itemClass) {
			super(parent, name, getter, setter);
			this.itemClass = itemClass;
		}

		public IDataEntityType getItemType() {
			return getDataEntityType(itemClass);
		}

		/** Replaces the items (through the setter, else in the list the getter gives). */
		@Override
		@SuppressWarnings("unchecked")
		public void setValue(Object entity, Object value) {
			Collection<Object> given = value == null ? List.of() : (Collection<Object>) value;
			Collection<Object> items = java.util.Set.class.isAssignableFrom(getter.getReturnType())
					? new java.util.LinkedHashSet<>(given) : new ArrayList<>(given);
			if (setter != null) {
				super.setValue(entity, items);
				return;
			}
			Collection<Object> list = (Collection<Object>) getValue(entity);
			list.clear();
			list.addAll(items);
		}
	}
}
