/*
 * Collects ConfigItem annotations found on classes, methods and fields into property definitions,
 * each carrying references to where the name was declared, and seeds the RUNTIME properties loader
 * when the environment has no usable value. Class-level declarations also write a non-empty
 * default into the INITIAL loader. When a class is unresolved, its references are removed and
 * definitions left with none are dropped. When an annotated field's owner is instantiated, the
 * store is remerged and "${name}" is resolved through GlobalEnvironment and injected into String,
 * numeric or boolean fields. Definition lookups are delegated to one
 * DefaultPropertyDefinitionFactory.
 */
package com.belnonex.base.env.annotation.v1_0_0;

import com.belnonex.annotation.base.v1_0_0.handler.AbstractAnnotationHandler;
import com.belnonex.annotation.base.v1_0_0.registry.ClassDescriptor;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.base.env.v1_0_0.annotation.ConfigItem;
import com.belnonex.base.env.v1_0_0.config.PropertiesLoader;
import com.belnonex.base.env.v1_0_0.config.PropertiesStore;
import com.belnonex.base.env.v1_0_0.definition.DefaultPropertyDefinitionFactory;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinition;
import com.belnonex.base.env.v1_0_0.definition.PropertyDefinitionFactory;
import com.belnonex.base.env.v1_0_0.definition.PropertyReference;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class ConfigItemAnnotationHandler extends AbstractAnnotationHandler implements PropertyDefinitionFactory {

	/**
	 * Sole holder of definitions: the handle methods add to it, handleUnresolveClass removes from
	 * it, and the PropertyDefinitionFactory methods read from it.
	 */
	private DefaultPropertyDefinitionFactory factory = new DefaultPropertyDefinitionFactory();

	public void handleClass(Bundle bundle, Class<?> clazz, Annotation annotation) {
		// Any annotation type may arrive here; only ConfigItem is processed.
		if (!ConfigItem.class.equals(annotation.annotationType())) {
			return;
		}
		ConfigItem configItem = (ConfigItem) annotation;
		String name = configItem.name();
		System.out.println("Found ConfigItem " + annotation);
		storeInProperties(configItem);
		// An existing definition for the same name is reused, so several declarations share one
		// definition with several references; evaluate and type come from the first declaration
		// seen.
		PropertyDefinition pd = getDefinition(name);
		if (pd == null) {
			pd = new PropertyDefinition();
			pd.setEvaluate(configItem.evaluate());
			pd.setName(name);
			pd.setType(configItem.type());
			factory.addDefinition(pd);
		}
		PropertyReference ref = new PropertyReference();
		ref.setBundleId(bundle.getSymbolicName());
		ref.setClassName(clazz.getName());
		ref.setElementType(ElementType.TYPE);
		ref.setComment(configItem.comment());
		pd.addReference(ref);
		String defaultValue = configItem.defaultValue();
		// Only class-level declarations push the default into INITIAL; an empty default is
		// skipped.
		if (defaultValue != null && !"".equals(defaultValue)) {
			PropertiesStore.getInstance().getLoader("INITIAL").setProperty(name, defaultValue);
		}
	}

	/**
	 * Writes the annotation default into RUNTIME data when the environment value is null, or when
	 * it is "" and the default is not empty. Example: env "" with default "8080" stores "8080";
	 * env "" with default "" stores nothing; env null stores the default even if it is "".
	 */
	private void storeInProperties(ConfigItem configItem) {
		String name = configItem.name();
		PropertiesLoader runtimeLoader = PropertiesStore.getInstance().getLoader("RUNTIME");
		String current = GlobalEnvironment.getInstance().get(name);
		if (current == null) {
			PropertiesLoader.Value value = new PropertiesLoader.Value(configItem.defaultValue());
			runtimeLoader.getData().put(name, value);
		} else if ("".equals(current) && !"".equals(configItem.defaultValue())) {
			PropertiesLoader.Value value = new PropertiesLoader.Value(configItem.defaultValue());
			runtimeLoader.getData().put(name, value);
		}
	}

	public void handleMethod(Bundle bundle, Method method, Class<?> clazz, Annotation annotation) {
		if (!ConfigItem.class.equals(annotation.annotationType())) {
			return;
		}
		ConfigItem configItem = (ConfigItem) annotation;
		String name = configItem.name();
		System.out.println("Found ConfigItem " + annotation);
		storeInProperties(configItem);
		PropertyDefinition pd = getDefinition(name);
		if (pd == null) {
			pd = new PropertyDefinition();
			pd.setEvaluate(configItem.evaluate());
			pd.setName(name);
			pd.setType(configItem.type());
			factory.addDefinition(pd);
		}
		PropertyReference ref = new PropertyReference();
		ref.setBundleId(bundle.getSymbolicName());
		ref.setClassName(clazz.getName());
		ref.setElementType(ElementType.METHOD);
		// The method's signature text identifies the reference.
		ref.setMethod(method.toString());
		ref.setComment(configItem.comment());
		pd.addReference(ref);
	}

	public void handleField(Bundle bundle, Field field, Class<?> clazz, Annotation annotation) {
		if (!ConfigItem.class.equals(annotation.annotationType())) {
			return;
		}
		ConfigItem configItem = (ConfigItem) annotation;
		String name = configItem.name();
		System.out.println("Found ConfigItem " + configItem);
		storeInProperties(configItem);
		PropertyDefinition pd = getDefinition(name);
		if (pd == null) {
			pd = new PropertyDefinition();
			pd.setEvaluate(configItem.evaluate());
			pd.setName(name);
			pd.setType(configItem.type());
			factory.addDefinition(pd);
		}
		PropertyReference ref = new PropertyReference();
		ref.setBundleId(bundle.getSymbolicName());
		ref.setClassName(clazz.getName());
		ref.setElementType(ElementType.FIELD);
		// The field's text form is stored through setMethod as well, since the reference has no
		// separate field slot here.
		ref.setMethod(field.toString());
		ref.setComment(configItem.comment());
		pd.addReference(ref);
	}

	@Override
	public void handleUnresolveClass(Bundle bundle, ClassDescriptor classDescriptor) {
		for (PropertyDefinition pd : getAllDefinitions()) {
			List<PropertyReference> references = pd.getReferences();
			if (references != null) {
				// Iterates over a copy so deleteReference can change the definition's own list
				// without disturbing this loop.
				List<PropertyReference> refs = new ArrayList<PropertyReference>();
				refs.addAll(references);
				for (PropertyReference ref : refs) {
					if (classDescriptor.getClassName().equals(ref.getClassName())) {
						pd.deleteReference(ref);
					}
				}
				// A definition whose only references came from the unresolved class is removed
				// from the factory.
				if (pd.getReferences() == null || pd.getReferences().isEmpty()) {
					factory.removeDefinition(pd);
				}
			}
		}
	}

	@Override
	public void handleFieldOnInstantiate(Bundle bundle, Field field, Class<?> clazz, Object object, Annotation fieldAnnotation) {
		if (!ConfigItem.class.equals(fieldAnnotation.annotationType())) {
			return;
		}
		// Called before any lookup so the reads below see the store after remerging.
		PropertiesStore.getInstance().remerge();
		ConfigItem configItem = (ConfigItem) fieldAnnotation;
		String key = configItem.name();
		GlobalEnvironment env = GlobalEnvironment.getInstance();
		String expr = "${" + key + "}";
		// With evaluate off, a key with no value leaves the field untouched; with evaluate on,
		// resolution proceeds even without a direct value.
		if (!configItem.evaluate()) {
			String sValue = env.get(key);
			if (sValue == null) {
				return;
			}
		}

		try {
			// Field types other than String, Double, Float, Short, Integer, Long, Boolean and
			// their primitives are left unchanged.
			Class<?> type = field.getType();
			if (String.class.equals(type)) {
				// Unlike the other types, the String result is assigned without a null check.
				String sValue = env.resolveString(expr);
				field.setAccessible(true);
				field.set(object, sValue);
			} else if (Double.class.equals(type) || double.class.equals(type)) {
				Double dValue = env.resolveDouble(expr);
				// A null result leaves the field's current value in place; the same pattern
				// follows for each type below.
				if (dValue != null) {
					field.setAccessible(true);
					// Primitive fields use the typed setter with the unboxed value; boxed fields
					// take the object through set.
					if (double.class.equals(type)) {
						field.setDouble(object, dValue);
					} else {
						field.set(object, dValue);
					}
				}
			} else if (Float.class.equals(type) || float.class.equals(type)) {
				Float fValue = env.resolveFloat(expr);
				if (fValue != null) {
					field.setAccessible(true);
					if (float.class.equals(type)) {
						field.setFloat(object, fValue);
					} else {
						field.set(object, fValue);
					}
				}
			} else if (Short.class.equals(type) || short.class.equals(type)) {
				Short sValue = env.resolveShort(expr);
				if (sValue != null) {
					field.setAccessible(true);
					if (short.class.equals(type)) {
						field.setShort(object, sValue);
					} else {
						field.set(object, sValue);
					}
				}
			} else if (int.class.equals(type) || Integer.class.equals(type)) {
				Integer iValue = env.resolveInteger(expr);
				if (iValue != null) {
					field.setAccessible(true);
					if (int.class.equals(type)) {
						field.setInt(object, iValue);
					} else {
						field.set(object, iValue);
					}
				}
			} else if (long.class.equals(type) || Long.class.equals(type)) {
				Long lValue = env.resolveLong(expr);
				if (lValue != null) {
					field.setAccessible(true);
					if (long.class.equals(type)) {
						field.setLong(object, lValue);
					} else {
						field.set(object, lValue);
					}
				}
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				Boolean bValue = env.resolveBoolean(expr);
				if (bValue != null) {
					field.setAccessible(true);
					if (boolean.class.equals(type)) {
						field.setBoolean(object, bValue);
					} else {
						field.set(object, bValue);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// Reflection failures are printed and not rethrown, so the field keeps its previous
			// value.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public List<PropertyDefinition> getAllDefinitions() {
		// Reads straight from the shared factory.
		return factory.getAllDefinitions();
	}

	@Override
	public PropertyDefinition getDefinition(String name) {
		return factory.getDefinition(name);
	}
	
	@Override
	public int getOrder() {
		// Fixed order value declared by the parent handler type; how it ranks against other
		// handlers is decided by the caller.
		return 99999;
	}
}
