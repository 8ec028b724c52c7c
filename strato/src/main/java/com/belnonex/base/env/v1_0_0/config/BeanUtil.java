/*
 * Reflection helpers that walk a class and each superclass up to Object, collecting declared
 * fields, methods or directly implemented interfaces, or finding one named member. Subclass
 * entries come first, so a lookup returns the most derived declaration.
 */
package com.belnonex.base.env.v1_0_0.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeanUtil {

	public static List<Field> getFields(Class<?> clazz){
		List<Field> list = new ArrayList<Field>();
		while(clazz!=null){
			list.addAll(Arrays.asList(clazz.getDeclaredFields()));
			clazz=clazz.getSuperclass();
		}
		return list;
	}
	
	public static Field getField(Class<?> clazz,String fieldName){
		// A missing name or a security refusal on one class is swallowed and the search moves to
		// the superclass; null means no class in the chain declares it.
		while(clazz!=null){
			try{
			Field field = clazz.getDeclaredField(fieldName);
			if(field == null){
				clazz=clazz.getSuperclass();
				continue;
			}
			return field;
			}catch(NoSuchFieldException e){
			}catch(SecurityException e){
			}
			clazz=clazz.getSuperclass();
		}
		return null;
	}
	
	public static List<Method> getMethods(Class<?> clazz){
		List<Method> list = new ArrayList<Method>();
		while(clazz!=null){
			list.addAll(Arrays.asList(clazz.getDeclaredMethods()));
			clazz=clazz.getSuperclass();
		}
		return list;
	}

	public static Method getMethod(Class<?> clazz,String methodName,Class<?>[] parameterTypes){
		while(clazz!=null){
			try{
			Method method = clazz.getDeclaredMethod(methodName,parameterTypes);
			if(method == null){
				clazz=clazz.getSuperclass();
				continue;
			}
			return method;
			}catch(NoSuchMethodException e){
			}catch(SecurityException e){
			}
			clazz=clazz.getSuperclass();
		}
		return null;
	}

	public static List<Class<?>> getInterfaces(Class<?> clazz){
		List<Class<?>> list = new ArrayList<Class<?>>();
		// Only interfaces each class names directly are listed; superinterfaces are not followed
		// and duplicates stay.
		while(clazz!=null){
			list.addAll(Arrays.asList(clazz.getInterfaces()));
			clazz=clazz.getSuperclass();
		}
		return list;
	}


}
