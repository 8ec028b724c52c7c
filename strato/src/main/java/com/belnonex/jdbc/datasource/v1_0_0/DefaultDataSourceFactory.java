/*
 * Keeps DataSources in a HashMap keyed by alias; lookups unwrap a DynamicDataSource to its current
 * delegate, while removal and the map accessor return the stored object unchanged.
 */
package com.belnonex.jdbc.datasource.v1_0_0;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DefaultDataSourceFactory implements DataSourceFactory {

	private Map<String, DataSource> datasources = new HashMap<String, DataSource>();

	@Override
	public DataSource getDataSource(String alias) {
		DataSource ds = this.datasources.get(alias);
		if (ds == null) return null;
		// The delegate is fetched on every call rather than cached here.
		if (DynamicDataSource.class.isInstance(ds)) {
			DynamicDataSource dds = DynamicDataSource.class.cast(ds);
			ds = dds.getDyamicDataSource();
		}
		return ds;
	}

	@Override
	public void setDataSource(String alias, final DataSource dataSource) {
		this.datasources.put(alias, dataSource);
	}

	@Override
	public DataSource removeDataSource(String alias) {
		return this.datasources.remove(alias);
	}

	@Override
	public void destroy() {

	}

	@Override
	public Map<String, DataSource> getDatasources() {
		// Returns the live map, not a copy, so edits made through it change the registry.
		return this.datasources;
	}

}
