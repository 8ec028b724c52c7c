/*
 * Holds at most one JDBC connection per DataSource for one transaction, with auto-commit off,
 * opened on first request and reused afterwards. commit, rollback and close each walk every held
 * connection, and close also drops the map so a later getConnection starts over. Before the first
 * connection is opened, all three return at once.
 */
package com.belnonex.transaction.v1_0_0.api.jdbc;

import com.belnonex.transaction.v1_0_0.api.TransactionStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

public class DataSourceTransactionStatus implements TransactionStatus {

	/**
	 * Null until the first getConnection and again after close; lookups depend on the DataSource's
	 * equals and hashCode.
	 */
	private Map<DataSource, Connection> connections;
	
	@Override
	public Connection getConnection(DataSource datasource) {
		if(connections == null) {
			connections = new HashMap<DataSource, Connection>();
		}
		Connection connection = connections.get(datasource);
		if(connection == null) {
			try {
				connection = datasource.getConnection();
				// With auto-commit off, this connection's statements wait for the whole status to
				// commit or roll back.
				connection.setAutoCommit(false);
				if(connections == null) {
					connections = new HashMap<DataSource, Connection>();
				}
				connections.put(datasource, connection);
			} catch (SQLException e) {
				// The checked SQLException is wrapped so the interface method needs no throws
				// clause, and nothing is put in the map.
				throw new RuntimeException(e);
			}
		}
		return connection;
	}

	@Override
	public void close() {
		if(connections == null) {
			return;
		}
		Iterator<Entry<DataSource, Connection>> iter = connections.entrySet().iterator();
		while(iter.hasNext()){
			Entry<DataSource, Connection> entry = iter.next();
			Connection connection = entry.getValue();
			if(connection != null) {
				try {
					// A failure closing one connection is only printed, so the loop still closes
					// the rest.
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		connections = null;
	}
	
	@Override
	public void rollback() {
		if(connections == null) {
			return;
		}
		Iterator<Entry<DataSource, Connection>> iter = connections.entrySet().iterator();
		while(iter.hasNext()){
			Entry<DataSource, Connection> entry = iter.next();
			Connection connection = entry.getValue();
			if(connection != null) {
				try {
					connection.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void commit() {
		if(connections == null) {
			return;
		}
		SQLException failure = null;
		Iterator<Entry<DataSource, Connection>> iter = connections.entrySet().iterator();
		while(iter.hasNext()){
			Entry<DataSource, Connection> entry = iter.next();
			Connection connection = entry.getValue();
			if(connection != null) {
				try {
					// After a failed commit the other connections roll back, and the caller is
					// told once the loop is over.
					if(failure == null) {
						connection.commit();
					} else {
						connection.rollback();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					if(failure == null) {
						failure = e;
					}
				}
			}
		}
		if(failure != null) {
			throw new IllegalStateException("Commit failed", failure);
		}
	}

}
