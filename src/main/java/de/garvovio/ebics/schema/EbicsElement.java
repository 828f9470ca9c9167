package de.garvovio.ebics.schema;

import de.garvovio.util.Currency;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An element of an XML document read with {@link EbicsHandler} or written with
 * {@link EbicsPrintStream}. The children and attributes of an element are the fields of its class,
 * in the order they are declared (those of the superclass first):
 * <ul>
 * <li>a field whose type is an element class is a child element named like the field with a
 * capital first letter (<code>partnerInfo</code> is <code>&lt;PartnerInfo&gt;</code>);</li>
 * <li>a <code>List</code> field holds a repeated child; its name is the field name without the
 * trailing "s";</li>
 * <li>a field of a plain type (String, Boolean, Integer, Long, BigDecimal, Currency, an enum) is a
 * child with text content, or an attribute if it is marked so;</li>
 * <li>{@link Xml} gives other names, the attribute flag, the class to create for each name (for a
 * field of an abstract type) and the namespace of the child.</li>
 * </ul>
 * Static and transient fields are not bound. An element with text content overrides
 * {@link #getText()} and {@link #setText(String)}. Each element class has a constructor without
 * arguments (it may be private) that the reader uses.
 */
public abstract class EbicsElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The namespace of XML signatures. */
	public static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Xml {
		/** The element or attribute names the field takes. */
		String[] value() default {};
		/** For each name, the class created for it; needed where the field type is abstract. */
		Class<?>[] type() default {};
		/** True if the field is an attribute. */
		boolean attribute() default false;
		/** The namespace a child is written in, if not the one of the document. */
		String namespace() default "";
	}

	/**
	 * The text content; null for an element without text content.
	 */
	public String getText() {
		return null;
	}

	/**
	 * Takes the text content of the element. Elements without text content ignore it.
	 */
	public void setText(String text) {
	}

	/**
	 * The namespace written on this element when it is the root of a document, or when it is a
	 * child that lies in another namespace than its parent.
	 */
	public String getNamespace() {
		return null;
	}

	/**
	 * The name of this element when it is the root of a document.
	 */
	public String getRootName() {
		return getClass().getSimpleName();
	}

	/**
	 * Marks the field that holds the text content of an element; it is not bound to a child.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	// ----------------------------------------------------------------------------------------
	// Binding of fields, shared by the reader and the printer

	static final class Binding {
		final Field field;
		final String[] names;
		final Class<?>[] types;
		final boolean attribute;
		final boolean list;
		final Class<?> valueType;
		final String namespace;

		Binding(Field field) {
			this.field = field;
			field.setAccessible(true);
			Xml xml = field.getAnnotation(Xml.class);
			this.list = List.class.isAssignableFrom(field.getType());
			if (list) {
				Class<?> t = Object.class;
				if (field.getGenericType() instanceof ParameterizedType pt
						&& pt.getActualTypeArguments()[0] instanceof Class<?> c) {
					t = c;
				}
				valueType = t;
			} else {
				valueType = field.getType();
			}
			String name = field.getName();
			if (list && name.endsWith("s")) {
				name = name.substring(0, name.length() - 1);
			}
			name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			if (xml != null && xml.value().length > 0) {
				names = xml.value();
			} else {
				names = new String[] { name };
			}
			types = xml != null ? xml.type() : new Class<?>[0];
			attribute = xml != null && xml.attribute();
			namespace = xml != null && !xml.namespace().isEmpty() ? xml.namespace() : null;
		}

		int indexOf(String localName) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(localName)) {
					return i;
				}
			}
			return -1;
		}

		Class<?> typeFor(int index) {
			if (index >= 0 && index < types.length) {
				return types[index];
			}
			return valueType;
		}

		/** The name a value of the given class is written under. */
		String nameFor(Object value) {
			for (int i = 0; i < types.length && i < names.length; i++) {
				if (types[i].isInstance(value)) {
					return names[i];
				}
			}
			return names[0];
		}

		Object get(EbicsElement owner) {
			try {
				return field.get(owner);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings("unchecked")
		void set(EbicsElement owner, Object value) {
			try {
				if (list) {
					List<Object> l = (List<Object>) field.get(owner);
					if (l == null) {
						l = new ArrayList<>();
						field.set(owner, l);
					}
					l.add(value);
				} else {
					field.set(owner, value);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static final Map<Class<?>, List<Binding>> BINDINGS = new ConcurrentHashMap<>();

	static List<Binding> bindings(Class<?> cls) {
		List<Binding> known = BINDINGS.get(cls);
		if (known != null) {
			return known;
		}
		List<Binding> result = new ArrayList<>();
		if (cls.getSuperclass() != null && EbicsElement.class.isAssignableFrom(cls.getSuperclass())) {
			result.addAll(bindings(cls.getSuperclass()));
		}
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Content.class)) {
				continue;
			}
			result.add(new Binding(f));
		}
		BINDINGS.putIfAbsent(cls, result);
		return BINDINGS.get(cls);
	}

	static <T> T newInstance(Class<T> cls) {
		try {
			Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Can not create " + cls.getName(), e);
		}
	}

	static boolean isSimpleType(Class<?> type) {
		return type == String.class || type == Boolean.class || type == boolean.class || type == Integer.class
				|| type == int.class || type == Long.class || type == long.class || type == BigDecimal.class
				|| type == BigInteger.class || type == Currency.class || type.isEnum();
	}

	/**
	 * Converts text to a value of the given type.
	 */
	static Object convert(String text, Class<?> type) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		if (type == String.class || type == Object.class) {
			return text;
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf("true".equals(t) || "1".equals(t));
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(t);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(t);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(t);
		} else if (type == BigInteger.class) {
			return new BigInteger(t);
		} else if (type == Currency.class) {
			return Currency.getInstance(t);
		} else if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (t.equalsIgnoreCase(((Enum<?>) constant).name()) || t.equalsIgnoreCase(format(constant))) {
					return constant;
				}
			}
			throw new IllegalArgumentException("Unknown value " + t + " for " + type.getSimpleName());
		} else if (EbicsElement.class.isAssignableFrom(type)) {
			EbicsElement e = (EbicsElement) newInstance(type);
			e.setText(text);
			return e;
		}
		throw new IllegalArgumentException("Can not convert to " + type.getName());
	}

	/**
	 * Converts a value to its text.
	 */
	static String format(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof BigDecimal b) {
			return b.toPlainString();
		} else if (value instanceof Currency c) {
			return c.getCurrencyCode();
		} else if (value instanceof EbicsElement e) {
			return e.getText();
		} else if (value instanceof Enum<?> e) {
			try {
				Method m = e.getClass().getMethod("getValue");
				return String.valueOf(m.invoke(e));
			} catch (ReflectiveOperationException ignored) {
				return e.name();
			}
		}
		return value.toString();
	}
}
