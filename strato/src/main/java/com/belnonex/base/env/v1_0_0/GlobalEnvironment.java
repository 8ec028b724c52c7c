package com.belnonex.base.env.v1_0_0;

import com.belnonex.base.env.v1_0_0.impl.GlobalEnvironmentImpl;

import java.util.Map;

/**
 * Process-wide string key/value environment. Each KEY_ constant names a variable; the indented
 * VALUE_ constants under it are the values defined for that key.
 */
public interface GlobalEnvironment {
	
	public static final String KEY_MODE="strato.deployment.mode";
		public static final String VALUE_MODE_DEVELOPMENT="development";
		public static final String VALUE_MODE_PRODUCTION="production";
	/**
	 * PropertiesStore reads this same name as a literal, so renaming the constant does not change
	 * that lookup.
	 */
	public static final String KEY_NODE_ID="strato.node.id";
	
	public static final String KEY_OS_PLATFORM="strato.os.platform";
		public static final String VALUE_OS_WINDOWS="windows";
		public static final String VALUE_OS_UNIX="unix";
	public static final String KEY_OS_VERSION="strato.os.version";
	
	public static final String KEY_SERVER="strato.server.name";
		public static final String VALUE_SERVER_JBOSS="jboss";
		public static final String VALUE_SERVER_WEBLOGIC="weblogic";
		public static final String VALUE_SERVER_WEBSPHERE="websphere";
		public static final String VALUE_SERVER_TOMCAT="tomcat";
		public static final String VALUE_SERVER_JETTY="jetty";
	public static final String KEY_SERVER_VERSION="strato.server.version";
	
	public static final String KEY_DATABASE="strato.database.name";
		public static final String VALUE_DATABASE_HSQLDB="hsqldb";
		public static final String VALUE_DATABASE_MYSQL="mysql";
		public static final String VALUE_DATABASE_ORACLE="oracle";
		public static final String VALUE_DATABASE_DB2="db2";
	public static final String KEY_DATABASE_VERSION="strato.database.version";
	


	/**
	 * Delegates to GlobalEnvironmentImpl's shared instance, so every caller works on the same
	 * environment.
	 */
	public static GlobalEnvironment getInstance(){
		return GlobalEnvironmentImpl.getInstance();
	}
	
	
	/**
	 * Puts a variable's value to the environment
	 * @param key The name of the variable
	 * @param value The value of the variable
	 */
	void set(String key,String value);
	
	/**
	 * Puts all variables to the environment
	 * @param env Variables to put
	 */
	void set(Map<String,String> env);
	
	/**
	 * Returns a variable's value of the given key
	 * @param key The name of the variable to return
	 * @return The value of the variable
	 */
	String get(String key);
	
	/**
	 * Returns a variable's value of the given key
	 * @param key The name of the variable to return
	 * @param def A default value to use in case the variable is not set
	 * @return The value of the variable
	 */
	String get(String key,String def);
	
	/**
	 * Returns all variables within the environment
	 * @return The variables
	 */
	Map<String,String> getEnv();
	
	/**
	 * Resolves the given variable value as string without further transformations
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	String resolveString(String key);
	
	/**
	 * Resolves the given variable value as a Boolean object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Boolean resolveBoolean(String key);
	
	/**
	 * Resolves the given variable value as an Integer object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Integer resolveInteger(String key);
	
	/**
	 * Resolves the given variable value as a Long object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Long resolveLong(String key);
	
	/**
	 * Resolves the given variable value as a Double object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Double resolveDouble(String key);
	
	/**
	 * Resolves the given variable value as a Float object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Float resolveFloat(String key);
	
	/**
	 * Resolves the given variable value as a Short object
	 * @param key The name of the variable to resolve
	 * @return The value of the variable
	 */
	Short resolveShort(String key);

}
