/*
 * A DataSource wrapper whose delegate the default factory returns in its place.
 */
package com.belnonex.jdbc.datasource.v1_0_0;

import javax.sql.DataSource;

public interface DynamicDataSource extends DataSource {

	DataSource getDyamicDataSource();

}
