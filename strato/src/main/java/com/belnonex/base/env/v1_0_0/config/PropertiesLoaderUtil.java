package com.belnonex.base.env.v1_0_0.config;

import com.belnonex.base.env.v1_0_0.config.loader.InitialsLoader;
import com.belnonex.base.env.v1_0_0.config.loader.RuntimeLoader;
import com.belnonex.base.env.v1_0_0.config.loader.SystemLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

public class PropertiesLoaderUtil {

	/**
	 * The key is strato.env.loader.<loaderName>.<key>, e.g. loader "DB" and key "class" give
	 * "strato.env.loader.DB.class".
	 */
	public static final String getInitialProperty(Properties initials,String loaderName,String key,String defaultValue){
		String value = initials.getProperty("strato.env.loader."+loaderName+"."+key,defaultValue);
		if(value == null)value=defaultValue;
		return value;
	}
	
	/**
	 * Three built-in names. Any other needs a class property naming a class with a public no-arg
	 * constructor. Returns null if that property is absent or the class cannot be loaded or
	 * created.
	 */
	public static PropertiesLoader getLoader(Properties initials,String loaderName){
		if("RUNTIME".equals(loaderName))return new RuntimeLoader();
		if("SYSTEM".equals(loaderName))return new SystemLoader();
		if("INITIAL".equals(loaderName))return new InitialsLoader(initials);
		
		String loaderClass = getInitialProperty(initials,loaderName,"class",null);
		if(loaderClass==null)return null;
		try {
			Class<?> clazz = Class.forName(loaderClass);
			PropertiesLoader loader = (PropertiesLoader)clazz.newInstance();
			// sets the loader's fields from the initial properties
			List<Field> fields = BeanUtil.getFields(clazz);
			// Every field, including private and inherited ones, takes the initial property of the
			// same name. Values are Strings, turned into a boolean for a boolean field; a matching
			// field of another type makes field.set throw IllegalArgumentException out of this
			// method.
			for(Field field:fields){
				field.setAccessible(true);
				String value = getInitialProperty(initials,loaderName,field.getName(),null);
				if(value!=null){
					field.set(loader, boolean.class.equals(field.getType()) ? Boolean.valueOf(value) : value);
				}
			}
			return loader;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
