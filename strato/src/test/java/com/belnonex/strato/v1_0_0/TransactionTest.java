/*
 * Runs DataSourceTransactionManager against an in-memory H2 database, where required commits a
 * block that returns and rolls back one that throws. requiresNew commits apart from a failing
 * outer block, and a failed commit surfaces as IllegalStateException. Inserts use the connection
 * the current transaction status hands out, while count opens its own connection, so it sees only
 * committed rows.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belnonex.transaction.v1_0_0.api.TransactionStatusHolder;
import com.belnonex.transaction.v1_0_0.api.jdbc.DataSourceTransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

public class TransactionTest {

	private JdbcDataSource dataSource = new JdbcDataSource();

	@Before
	public void createTable() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
		// closes, so the table outlives this method.
		dataSource.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			// Dropped and recreated before every test, so each test starts with zero rows.
			s.execute("DROP TABLE IF EXISTS t");
			s.execute("CREATE TABLE t (v INT)");
		}
	}

	private void insert(int v) {
		// Called only inside a transaction block, where the holder has a current status; only the
		// statement is closed, not the transaction's connection.
		try (PreparedStatement s = TransactionStatusHolder.get().getConnection(dataSource).prepareStatement("INSERT INTO t VALUES (?)")) {
			s.setInt(1, v);
			s.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private int count() throws SQLException {
		// A connection outside any transaction, so only committed rows are counted.
		try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void requiredCommitsOnSuccessAndRollsBackOnFailure() throws Exception {
		DataSourceTransactionManager.required(() -> {
			insert(1);
			return null;
		});
		assertEquals(1, count());
		try {
			DataSourceTransactionManager.required(() -> {
				insert(2);
				// The throw rolls back insert 2, and the same exception reaches the caller.
				throw new IllegalStateException("rollback");
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(1, count());
		// The holder is empty again after the block, even after a failure.
		assertNull(TransactionStatusHolder.get());
	}

	@Test
	public void requiresNewCommitsApartFromTheOuterTransaction() throws Exception {
		try {
			DataSourceTransactionManager.required(() -> {
				insert(1);
				// The inner block commits when it returns, before the outer block throws.
				DataSourceTransactionManager.requiresNew(() -> {
					insert(2);
					return null;
				});
				throw new IllegalStateException("outer fails");
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		// the inner insert stands, the outer one is rolled back
		assertEquals(1, count());
	}

	@Test
	public void aFailedCommitFailsTheTransaction() throws Exception {
		// A second data source for the same database; closing its transaction connection inside
		// the block makes the final commit fail.
		JdbcDataSource other = new JdbcDataSource();
		other.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
		try {
			DataSourceTransactionManager.required(() -> {
				try {
					TransactionStatusHolder.get().getConnection(other).close();
				} catch (SQLException e) {
					throw new IllegalArgumentException(e);
				}
				return null;
			});
			fail("committed");
		} catch (IllegalStateException expected) {
		}
		assertNull(TransactionStatusHolder.get());
	}
}
