/*
 * Wraps an ORMLite DAO so that callers never handle SQLException. The constructor builds the
 * checked DAO through DaoManager and hands it to RuntimeExceptionDao, whose methods rethrow
 * database errors as unchecked exceptions.
 */
package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * ORMLite DAO whose calls, construction included, report database failures as unchecked
 * exceptions.
 *
 * @param <T> the persisted class
 * @param <ID> the type of its id column
 */
public class SuperDao<T, ID> extends RuntimeExceptionDao<T, ID> {

    /**
     * Creates the DAO of dataClass on the given connection.
     *
     * @throws IllegalStateException when ORMLite cannot map the class
     */
    public SuperDao(ConnectionSource connectionSource, Class<T> dataClass) {
        // The static helper runs before the superclass is built, because a super call must be the
        // first statement and cannot sit inside a try block.
        super(SuperDao.<T, ID>openDao(connectionSource, dataClass));
    }

    private static <T, ID> Dao<T, ID> openDao(ConnectionSource connectionSource, Class<T> dataClass) {
        try {
            return DaoManager.createDao(connectionSource, dataClass);
        } catch (SQLException e) {
            // The SQLException is kept as the cause, and the class's simple name makes clear which
            // entity failed to map.
            throw new IllegalStateException("Cannot create the DAO of " + dataClass.getSimpleName(), e);
        }
    }

    /**
     * Runs a raw SQL statement that returns no rows.
     */
    public void execRaw(String statement) {
        executeRaw(statement);
    }
}
