/*
 * Handles two annotations: for an @OsgiService class it creates the bean through BeanCreator and
 * exports it with properties built from the resolved attributes; for an @OsgiWired field it builds
 * a value and writes it reflectively into the new instance. createFieldValue picks that value by
 * field type: a logger, the bundle, its context, a DelegateOsgiServiceList for collections, or an
 * AOP proxy for interfaces, with services looked up through bundle 0. getClass and getGenericClass
 * reduce a reflective Type to a Class.
 */
package com.belnonex.annotation.osgi.v1_0_0.service.handler;

import com.belnonex.annotation.base.v1_0_0.handler.AbstractAnnotationHandler;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiWired;
import com.belnonex.aop.v1_0_0.AopFactory;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;
import com.belnonex.beans.factory.v1_0_0.BeanCreator;
import com.belnonex.base.env.v1_0_0.config.BeanUtil;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class OsgiServiceAnnotationHandler extends AbstractAnnotationHandler {
	private Log log = LogFactory.getLog(this.getClass());

	public void handleClass(Bundle bundle, Class<?> cls, Annotation annotation) {
		if (!OsgiService.class.equals(annotation.annotationType())) {
			return;
		}
		OsgiService osgiService = cls.getAnnotation(OsgiService.class);
		Object service = BeanCreator.getInstance(bundle, cls);
		Map<String, Object> props = new HashMap<String, Object>();
		GlobalEnvironment ge = GlobalEnvironment.getInstance();
		String id = ge.resolveString(osgiService.id());
		// An attribute that resolves to the empty string is left out; if id resolves to svc and
		// the other two to empty, only {id=svc} is exported.
		if (!"".equals(id)) {
			props.put("id", id);
		}
		String version = ge.resolveString(osgiService.version());
		if (!"".equals(version)) {
			props.put("version", version);
		}
		String usefor = ge.resolveString(osgiService.usefor());
		if (!"".equals(usefor)) {
			props.put("usefor", usefor);
		}
		BundleUtil.exportServices(bundle.getBundleContext(), service, null,
				props);

	}

	public void handleFieldOnInstantiate(Bundle bundle, Field field,
			Class<?> cls, Object obj, Annotation annotation) {
		if (OsgiWired.class.equals(annotation.annotationType())) {
			Object fieldValue = createFieldValue(bundle, field, cls, obj,
					annotation);

			// The flag is read from the annotated field and restored on the looked-up field in the
			// finally block, even when setting fails.
			boolean accessible = field.isAccessible();
			Field wrappedField = null;
			try {
				// The field written is looked up by name on obj's runtime class rather than taken
				// from the passed Field.
				wrappedField = BeanUtil.getField(obj.getClass(), field
						.getName());
				wrappedField.setAccessible(true);
				wrappedField.set(obj, fieldValue);
				log.info("Wired " + fieldValue.getClass() + " to " + obj + "."
						+ field.getName());
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} finally {
				if (wrappedField != null) {
					wrappedField.setAccessible(accessible);
				}	
			}
		}
	}

	private Object createFieldValue(Bundle bundle, Field field, Class<?> cls,
			Object obj, Annotation a) {
		OsgiWired osgiWired = field.getAnnotation(OsgiWired.class);
		String query = osgiWired.query();
		PropertiesStore.getInstance().remerge();
		query = GlobalEnvironment.getInstance().resolveString(query);
		// A query that resolves to empty becomes null, which the lookups treat as no filter.
		if ("".equals(query)) {
			query = null;
		}
		Class<?> type = field.getType();
		// These three types are served directly and checked first, so such fields never become
		// service lookups and their query is ignored.
		if (Log.class.isAssignableFrom(type)) {
			return LogFactory.getLog(cls);
		} else if (Bundle.class.isAssignableFrom(type)) {
			return bundle;
		} else if (BundleContext.class.isAssignableFrom(type)) {
			return bundle.getBundleContext();
		} else {
			// services are looked up through the system bundle
			Bundle felix = bundle.getBundleContext().getBundle(0);
			if (Collection.class.isAssignableFrom(type)) {
				// The element class must come from type(); type = Foo.class on a List field gives
				// a list of every Foo service. The value is always a List, so the field must be of
				// a type a List can be assigned to.
				if (Object.class.equals(osgiWired.type())) {
					throw new IllegalArgumentException(type.getName() + " "
							+ cls.getName() + "." + field.getName()
							+ ":must specify type() to @OsgiWired");

				}
				return new DelegateOsgiServiceList(
						felix, query, getClass(osgiWired.type(), 0));

			} else {
				// Proxies are made only for interfaces; a field typed as a class is rejected here,
				// at wiring time.
				if (type.isInterface()) {
					return createBeanProxyReference(felix, query, type);
				} else {
					throw new IllegalArgumentException(type.getName() + " "
							+ cls.getName() + "." + field.getName()
							+ ":the return type must be an interface due to @OsgiWired");
				}
			}
		}
	}

	/**
	 * A parameterized type yields its i-th argument, a type variable its first bound, and anything
	 * else is cast; a plain Class such as Foo.class comes back unchanged, and List<Foo> with i = 0
	 * gives Foo.
	 */
	private static Class getClass(Type type, int i) {
		if (type instanceof ParameterizedType) {
			return getGenericClass((ParameterizedType) type, i);
		} else if (type instanceof TypeVariable) {
			return getClass(((TypeVariable) type).getBounds()[0], 0);
		} else {
			return (Class) type;
		}
	}

	private static Class getGenericClass(ParameterizedType parameterizedType,
			int i) {
		// Nested arguments are reduced further: Map<String, List<Bar>> with i = 1 gives the raw
		// type List.
		Object genericClass = parameterizedType.getActualTypeArguments()[i];
		if (genericClass instanceof ParameterizedType) {
			return (Class) ((ParameterizedType) genericClass).getRawType();
		} else if (genericClass instanceof GenericArrayType) {
			return (Class) ((GenericArrayType) genericClass)
					.getGenericComponentType();
		} else if (genericClass instanceof TypeVariable) {
			return getClass(((TypeVariable) genericClass).getBounds()[0], 0);
		} else {
			return (Class) genericClass;
		}
	}

	private Object createBeanProxyReference(Bundle bundle, String query,
			Class<?> type) {
		return AopFactory.createProxy(type, new FieldProxyInvocationInterceptor(
				bundle, query, type));
	}

	/**
	 * The handler holds no resources, so there is nothing to release.
	 */
	public void destroy() {

	}
}
