/*
 * Declares an alias-keyed registry of JDBC DataSource objects with four predefined aliases, and a
 * static lookup of the registered implementation through the OSGi service helper.
 */
package com.belnonex.jdbc.datasource.v1_0_0;

import com.belnonex.jdbc.datasource.v1_0_0.activator.Activator;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceFactory {
	public static final String COMMON_DATASOURCE = "commonDS";
	public static final String MERCHANT_DATASOURCE = "merchantDS";
	public static final String SEQUENCE_DATASOURCE = "sequenceDS";
	public static final String QUEUE_DATASOURCE = "queueDS";

	DataSource getDataSource(String alias);

	void setDataSource(String alias, final DataSource dataSource);

	DataSource removeDataSource(String alias);

	void destroy();

	/**
	 * Passes the context saved by Activator.start, which is null before start runs and after stop.
	 */
	public static DataSourceFactory getInstance() {
		return BundleUtil.getCachedService(Activator.getContext(), DataSourceFactory.class, null);

	}

	Map<String, DataSource> getDatasources();
}
