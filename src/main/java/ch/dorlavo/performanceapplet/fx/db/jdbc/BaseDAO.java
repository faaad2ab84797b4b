/*
 * Shared JDBC helpers for data-access subclasses: a typed key/value preference store, SQL
 * parameter binding for WHERE arguments, ID lookup after inserts, transactional deletion of
 * results with their detail rows, and test-detail upserts. Preferences are written as a type code
 * plus a string value by setPreference and read back by getPreference, which turns the string into
 * Boolean, Long, Double or String from that code. Subclasses supply the DataSource and the table
 * and column names as ordered lists, which format() places into SQL templates. Queries that take
 * list arguments must pass through updateSQLQueryWithListArguments before
 * setStatementParametersFromWhereArguments binds the remaining placeholders.
 */
package ch.dorlavo.performanceapplet.fx.db.jdbc;

import ch.dorlavo.performanceapplet.fx.db.DAOException;
import ch.dorlavo.performanceapplet.fx.db.DeletionException;
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle;
import ch.dorlavo.uxtest.db.IPAddressType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseDAO {

    protected static final Logger LOGGER = LogManager.getLogger(BaseDAO.class.getName());

    /**
     * Type codes kept in the type column of a preference row; both reading and the update type
     * check compare them ignoring case.
     */
    protected static final String TYPE_BOOLEAN = "b";
    protected static final String TYPE_LONG = "l";
    protected static final String TYPE_DOUBLE = "d";
    protected static final String TYPE_STRING = "s";


    /**
     * Subclass lookup that the Internal helpers below call; it returns null when no preference is
     * stored under the name.
     */
    abstract <T> T getPreference(String name) throws DAOException;

    abstract <T> boolean setPreference(String name, T value) throws DAOException;



    /**
     * An empty String counts as missing, so an explicitly stored "" still yields defaultValue; a
     * null default is simply returned.
     */
    protected <T> T getPreferenceOrDefaultInternal(String name, T defaultValue) throws DAOException {
        T value = getPreference(name);
        if (value != null) {
            if (value instanceof String v) {
                if (v.isEmpty()) {
                    return defaultValue;
                }
            }
            return value;
        }

        return defaultValue;
    }

    /**
     * Unlike the default variant, an empty stored String is returned as is. When the name is
     * missing the default is written first, but a null default is not stored because setPreference
     * rejects null.
     */
    protected <T> T getPreferenceOrSaveInternal(String name, T defaultValue) throws DAOException {
        T value = getPreference(name);
        if (value != null) {
            return value;
        }
        setPreference(name, defaultValue);
        return defaultValue;
    }

    /**
     * The supplier runs only when nothing is stored, so an expensive default is built only once
     * and then persisted.
     */
    protected <T> T getPreferenceOrSaveInternal(String name, Supplier<T> defaultValueFunction) throws DAOException {
        T value = getPreference(name);
        if (value != null) {
            return value;
        }
        T defaultValue = defaultValueFunction.get();
        setPreference(name, defaultValue);
        return defaultValue;
    }


    /**
     * colsAndTable needs four entries in this order: type column, value column, table, name
     * column, because parsePreferenceResult reads column 1 as the type and column 2 as the value.
     * Returns null for a null or empty name, or when no row matches.
     */
    protected <T> T getPreference(DataSource ds, String which, String name, List<String> colsAndTable) throws DAOException {
        if (name == null || name.isEmpty()) {
            LOGGER.debug("Cannot fetch {} preference without a name!", () -> which);
            return null;
        }

        LOGGER.trace("Get {} preference: {}", () -> which, () -> name);

        // note: LIKE is used instead of "=" to match case-insensitively.
        //       "%" and "_" in the name are escaped, so they only match themselves.
        final String sql = format(
                "SELECT %s, %s FROM %s WHERE %s LIKE ? ESCAPE '!'",
                colsAndTable.toArray()
        );

        try (
                Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql);
        ) {
            // Only the stored name equal to name, ignoring case, matches. For example, "port"
            // does not match "proxyport".
            stmt.setString(1, escapeLike(name));
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first matching row is used; parsePreferenceResult closes the ResultSet
                // itself.
                return parsePreferenceResult(which, rs);
            }
            rs.close();

        }
        catch (SQLException e) {
            throw new DAOException(e);
        }

        return null;
    }

    /**
     * The unchecked casts leave T to the caller, so asking for a type that differs from the stored
     * one fails with ClassCastException where the value is used, not here. Parse errors such as
     * "abc" under type "l" throw NumberFormatException, which the SQLException handler in
     * getPreference does not turn into a DAOException.
     */
    private <T> T parsePreferenceResult(String which, ResultSet rs) throws SQLException {
        String type = rs.getString(1);
        String pref = rs.getString(2);
        rs.close();
        LOGGER.trace("Get {} preference: result={}", () -> which, () -> pref);

        // missing or string type
        if (type == null || type.isEmpty() || type.equalsIgnoreCase(TYPE_STRING)) {
            return (T) pref;
        }
        if (type.equalsIgnoreCase(TYPE_BOOLEAN)) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other non-empty
            // text, e.g. "yes", becomes false.
            return (pref == null || pref.isEmpty() ? null : (T) Boolean.valueOf(Boolean.parseBoolean(pref)));
        }
        if (type.equalsIgnoreCase(TYPE_LONG)) {
            return (pref == null || pref.isEmpty() ? null : (T) Long.valueOf(Long.parseLong(pref)));
        }
        if (type.equalsIgnoreCase(TYPE_DOUBLE)) {
            return (pref == null || pref.isEmpty() ? null : (T) Double.valueOf(Double.parseDouble(pref)));
        }
        // An unknown type code falls back to the raw string, matching how
        // parseToTypeAndValueStrings stores values of unknown type.
        return (T) pref;
    }

    /**
     * selectColsAndTable is ordered type column, value column, table, name column;
     * insertColsAndTable is table, name, type, value column; updateColsAndTable is table, value
     * column, name column, matching the bind order below. Returns false only for a null or empty
     * name or a null value; otherwise true once the statements run, and a DAOException on SQL
     * errors or a type mismatch.
     */
    protected <T> boolean setPreference(DataSource ds, String which, String name, T pref,
                                        List<String> selectColsAndTable, List<String> insertColsAndTable, List<String> updateColsAndTable) throws DAOException {
        if (name == null || name.isEmpty()) {
            LOGGER.debug("Cannot set {} preference without a name!", () -> which);
            return false;
        }

        if (pref == null) {
            LOGGER.debug("Cannot set {} preference with no content: {} >> null", () -> which, () -> name);
            return false;
        }

        LOGGER.trace("Set {} preference: {} >> {}", () -> which, () -> name, () -> pref);



        final String sqlSelect = format(
                "SELECT %s, %s FROM %s WHERE %s LIKE ? ESCAPE '!'",
                selectColsAndTable.toArray());
        final String sqlInsert = format(
                "INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                insertColsAndTable.toArray());
        final String sqlUpdate = format(
                "UPDATE %s SET %s=? WHERE %s LIKE ? ESCAPE '!'",
                updateColsAndTable.toArray());

        // The value is converted before opening the connection, so an unknown type is only logged
        // and stored through toString().
        Pair<String, String> typeValuePair = parseToTypeAndValueStrings(name, pref);

        try (
                Connection conn = ds.getConnection();
                PreparedStatement stmtSelect = conn.prepareStatement(sqlSelect);
                PreparedStatement stmtInsert = conn.prepareStatement(sqlInsert);
                PreparedStatement stmtUpdate = conn.prepareStatement(sqlUpdate)
        ) {
            stmtInsert.setString(1, name);
            stmtInsert.setString(2, typeValuePair.getKey());
            stmtInsert.setString(3, typeValuePair.getValue());

            stmtUpdate.setString(1, typeValuePair.getValue());
            stmtUpdate.setString(2, escapeLike(name));

            stmtSelect.setString(1, escapeLike(name));

            // Existence is decided by the SELECT: a found row means update, no row means insert,
            // so a name is never inserted twice through this path.
            try (ResultSet rsSelect = stmtSelect.executeQuery()) {
                String rsType = null;
                if (rsSelect.next()) {
                    // Only the stored type code is needed; it decides between update and rejection
                    // in handleSetPreference.
                    rsType = rsSelect.getString(1);
                }
                handleSetPreference(stmtInsert, stmtUpdate, name, typeValuePair, rsType);
            }
        }
        catch (SQLException e) {
            throw new DAOException(e);
        }

        return true;
    }

    /**
     * Column names are fixed as name, type and pref; overrideTableName replaces the default table
     * "preferences" when it is non-null and non-empty. All rows are gathered ordered by name and
     * written in a single info entry framed by the delimiter lines.
     */
    protected void logPreferences(DataSource ds, String which, String overrideTableName, Logger logger) throws DAOException {
        final String delimiter = "================================================================================";
        final String tn = overrideTableName != null && !overrideTableName.isEmpty() ? overrideTableName : "preferences";
        final String sql = format(
                "SELECT %s, %s, %s FROM %s ORDER BY %s",
                "name",
                "type",
                "pref",
                tn,
                "name"
        );

        try (
                Connection conn = ds.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)
        ) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                final String name = rs.getString(1);
                final String type = rs.getString(2);
                final String pref = rs.getString(3);
                sb.append(name).append(" [").append(type).append("] = ").append(pref);
            }
            logger.info("{} database preferences:\n{}\n{}\n{}", which, delimiter, sb, delimiter);
        }
        catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Integer and Short are stored with the Long code and Float with the Double code, so they read
     * back as Long and Double. For example Integer 42 becomes ("l", "42") and is returned later as
     * Long 42.
     */
    private <T> Pair<String, String> parseToTypeAndValueStrings(String name, T pref) {
        String type;
        String value;
        if (pref instanceof Boolean) {
            final Boolean boolPref = (Boolean) pref;
            type = TYPE_BOOLEAN;
            value = Boolean.toString(boolPref);
        }
        else if (pref instanceof final String stringPref) {
            type = TYPE_STRING;
            value = stringPref;
        }
        else if (pref instanceof final Long longPref) {
            type = TYPE_LONG;
            value = Long.toString(longPref);
        }
        else if (pref instanceof final Integer intPref) {
            // treat integers as longs as well
            type = TYPE_LONG;
            value = Integer.toString(intPref);
        }
        else if (pref instanceof final Short shortPref) {
            // treat shorts as longs as well
            type = TYPE_LONG;
            value = Short.toString(shortPref);
        }
        else if (pref instanceof final Double doublePref) {
            type = TYPE_DOUBLE;
            value = Double.toString(doublePref);
        }
        else if (pref instanceof final Float floatPref) {
            // treat floats as doubles as well
            type = TYPE_DOUBLE;
            value = Float.toString(floatPref);
        }
        else if (pref instanceof final ServerToggle toggle) {
            // store toggles by their enum name
            type = TYPE_STRING;
            // ServerToggle is stored as its constant name under the String code, so it reads back
            // as a String, not as the enum.
            value = "" + toggle.name();
        }
        else {
            // An empty type code reads back as a String in parsePreferenceResult.
            type = "";
            value = pref.toString();
            LOGGER.info("Can't determine the the preferences type: {} >> {} -- using #toString().", name, pref);
        }
        return new Pair<>(type, value);
    }

    /**
     * An update needs the stored code to equal the new one ignoring case: a stored "l" accepts an
     * Integer (also "l"), while a stored "s" given a Boolean ("b") throws. A null databaseType
     * means no row exists, so the value is inserted.
     */
    private boolean handleSetPreference(PreparedStatement stmtInsert, PreparedStatement stmtUpdate, String name,
                                        Pair<String, String> typeValuePair, String databaseType) throws DAOException, SQLException {
        if (databaseType != null) {
            if (databaseType.equalsIgnoreCase(typeValuePair.getKey())) {
                return updatePreference(stmtUpdate, name, typeValuePair);
            }
            else {
                throw new DAOException(
                        format("Can't update preference '%s'! Their types does not match: db='%s' ./. new='%s'",
                                name, databaseType, typeValuePair.getKey())
                );
            }
        }
        return insertPreference(stmtInsert, name, typeValuePair);
    }

    private boolean updatePreference(PreparedStatement stmtUpdate, String name, Pair<String, String> typeValuePair) throws SQLException {
        stmtUpdate.setString(1, typeValuePair.getValue());
        stmtUpdate.setString(2, escapeLike(name));
        return stmtUpdate.executeUpdate() > 0;
    }

    private boolean insertPreference(PreparedStatement stmtInsert, String name, Pair<String, String> typeValuePair) throws SQLException {
        stmtInsert.setString(1, name);
        stmtInsert.setString(2, typeValuePair.getKey());
        stmtInsert.setString(3, typeValuePair.getValue());
        return stmtInsert.executeUpdate() > 0;
    }

    /**
     * Each List argument replaces its own '?' with a comma-separated list of quoted literals,
     * because a single placeholder cannot carry a variable-length IN list. The index counts
     * placeholders still in the query: once a '?' is replaced, the index is stepped back so later
     * arguments keep pointing at the right remaining '?'.
     */
    protected String updateSQLQueryWithListArguments(final String originalQuery, List<?> whereArgs) {
        String query = originalQuery;
        if (whereArgs != null) {
            AtomicInteger index = new AtomicInteger(0);
            for (Object arg : whereArgs) {
                final int i = index.incrementAndGet();
                if (arg instanceof List<?> list) {
                    // quote each value, escaping embedded single quotes
                    String string = list
                            .stream()
                            .map(o -> "'" + o.toString().replace("'", "''") + "'")
                            .collect(Collectors.joining(","));
                    // Scans for the i-th '?' left in the current query. Example: "a=? AND b IN
                    // (?)" with args [5, [x, y]] becomes "a=? AND b IN ('x','y')", and the index
                    // goes back to 1.
                    int count = 0;
                    int p = 0;
                    for ( ; p < query.length(); p++) {
                        if (query.charAt(p) == '?') {
                            count++;
                        }
                        if (count == i) {
                            query = query.substring(0, p) + string + query.substring(p + 1);
                            index.decrementAndGet();
                            break;
                        }
                    }
                }
            }
        }
        return query;
    }

    /**
     * Binds arguments in list order to 1-based parameters and must run on the query rewritten by
     * updateSQLQueryWithListArguments. List arguments step the index back, because their
     * placeholder no longer exists: with args [5, [x, y], 7], 5 goes to parameter 1 and 7 to
     * parameter 2. An argument of any other type is skipped but still takes its position.
     */
    protected void setStatementParametersFromWhereArguments(PreparedStatement statement, List<?> whereArgs) throws DAOException {
        if (whereArgs != null) {
            AtomicInteger index = new AtomicInteger(0);
            HashSet<Exception> exceptions = new HashSet<>();
            whereArgs.forEach(arg -> {
                int i = index.incrementAndGet();
                try {
                    if (arg instanceof Integer intArg) {
                        statement.setInt(i, intArg);
                    }
                    else if (arg instanceof Long longArg) {
                        statement.setLong(i, longArg);
                    }
                    else if (arg instanceof Float floatArg) {
                        statement.setFloat(i, floatArg);
                    }
                    else if (arg instanceof Double doubleArg) {
                        statement.setDouble(i, doubleArg);
                    }
                    else if (arg instanceof Boolean boolArg) {
                        // Booleans are bound as the text "true" or "false", not as SQL booleans.
                        statement.setString(i, "" + boolArg);
                    }
                    else if (arg instanceof String stringArg) {
                        statement.setString(i, stringArg);
                    }
                    else if (arg instanceof java.util.List) {
                        // already solved in #updateSQLQueryWithListArguments
                        index.decrementAndGet();
                    }
                }
                catch (SQLException e) {
                    // Each argument is still tried after a failure; the errors are logged one by
                    // one and reported together as a single DAOException afterwards.
                    exceptions.add(e);
                    LOGGER.warn(e.getMessage(), e);
                }
            });
            if (!exceptions.isEmpty()) {
                throw new DAOException("At least one exception occurred while applying the WHERE arguments.");
            }
        }
    }


    /**
     * Returns -1 when the query gives no row; by JDBC rules a SQL NULL maximum, as from an empty
     * table, reads as 0.
     */
    protected long getMaxResultId(PreparedStatement stmtSelectResultMax) throws SQLException {
        long maxResultId = -1;
        ResultSet rsResultMax = stmtSelectResultMax.executeQuery();

        if (rsResultMax.next()) {
            maxResultId = rsResultMax.getLong(1);
        }

        rsResultMax.close();
        return maxResultId;
    }

    /**
     * The direct SELECT wins when it returns a row. Otherwise the max-ID difference decides:
     * before=10 and after=11 gives 11, while after=10 (nothing new visible) gives -1.
     */
    protected long getFinalResultId(PreparedStatement stmtSelectResult, long maxResultIdBefore, long maxResultIdAfter) throws SQLException {
        // the max ID was fetched before and after the INSERT.
        // if the "after" value is greater than the "before" value, it is taken as the inserted result's ID.
        long resultId;

        ResultSet rsSelectResult = stmtSelectResult.executeQuery();

        if (!rsSelectResult.next()) {
            LOGGER.trace("old_max(id)={} ./. new_max(id)={}", () -> maxResultIdBefore, () -> maxResultIdAfter);
            LOGGER.debug(() -> "Could not fetch the ID from the inserted performance result! ==> FIRST ROUND");
            if (maxResultIdAfter <= maxResultIdBefore) {
                LOGGER.debug(() -> "Could not fetch the ID from the inserted performance result! ==> SECOND ROUND");

                // no valid first round result.
                resultId = -1;
            }
            else {
                resultId = maxResultIdAfter;
            }
        }
        else {
            // prefer this approach
            resultId = rsSelectResult.getLong(1);
        }

        rsSelectResult.close();

        LOGGER.trace("Inserted Result ID: {}", () -> resultId);
        return resultId;
    }

    /**
     * Generic helper method for deleting results and their details from database with transaction guarantee.
     * Executes both DELETE statements within a single transaction.
     *
     * @param dataSource          the DataSource to get database connections from
     * @param ids                 the list of result IDs to delete
     * @param detailsTableName    the name of the results details table
     * @param detailsIdCol        the ID column name in the details table
     * @param resultsTableName    the name of the results table
     * @param resultsIdCol        the ID column name in the results table
     * @return the number of results that were deleted from the results table, or 0 if no IDs were given
     * @throws DeletionException  if a database error occurs during deletion
     */
    protected int deleteResults(
            final DataSource dataSource,
            final List<Long> ids,
            final String detailsTableName,
            final String detailsIdCol,
            final String resultsTableName,
            final String resultsIdCol
    ) throws DeletionException {
        // Returning before building SQL avoids an empty "IN ()" clause.
        if (ids == null || ids.isEmpty()) {
            LOGGER.debug("No result IDs provided for deletion");
            return 0;
        }

        LOGGER.info("Starting deletion transaction for {} result(s) with IDs: {}", () -> ids.size(), () -> ids);

        // build the IN clause placeholder string (e.g., "?,?,?")
        final String questionMarks = buildPlaceholdersForInClause(ids.size());
        final String sqlDeleteDetails = format(
                "DELETE FROM %s WHERE %s IN (%s)",
                detailsTableName, detailsIdCol, questionMarks
        );
        final String sqlDeleteResult = format(
                "DELETE FROM %s WHERE %s IN (%s)",
                resultsTableName, resultsIdCol, questionMarks
        );

        LOGGER.trace("Details deletion SQL: {}", () -> sqlDeleteDetails);
        LOGGER.trace("Results deletion SQL: {}", () -> sqlDeleteResult);

        int detailsDeletedCount = 0;
        int resultsDeletedCount = 0;
        // Held outside try-with-resources so the catch block can still roll back on the same
        // connection before finally closes it.
        Connection conn = null;

        try {
            conn = dataSource.getConnection();

            // disable auto-commit to enable transaction management
            conn.setAutoCommit(false);
            LOGGER.debug("Transaction started - AutoCommit disabled");

            try (
                    final PreparedStatement stmtDeleteDetails = conn.prepareStatement(sqlDeleteDetails);
                    final PreparedStatement stmtDeleteResult = conn.prepareStatement(sqlDeleteResult)
            ) {
                // bind all IDs to both deletion statements
                for (int idIndex = 0; idIndex < ids.size(); idIndex++) {
                    // Both statements share the same placeholder list, so the same ID sits at the
                    // same 1-based position in each.
                    stmtDeleteDetails.setLong(idIndex + 1, ids.get(idIndex));
                    stmtDeleteResult.setLong(idIndex + 1, ids.get(idIndex));
                }
                LOGGER.trace("Bound {} IDs to prepared statements", () -> ids.size());

                // execute details deletion first (child records before parent records)
                detailsDeletedCount = stmtDeleteDetails.executeUpdate();

                // then execute results deletion
                resultsDeletedCount = stmtDeleteResult.executeUpdate();

                // commit if both deletions succeeded
                conn.commit();
                LOGGER.debug("Transaction committed successfully - Total deleted: {} result(s) with {} detail record(s)",
                        resultsDeletedCount, detailsDeletedCount);
            }
        }
        catch (SQLException e) {
            LOGGER.error("Error during deletion operation - Rolling back transaction", e);
            if (conn != null) {
                try {
                    // Undoes a details deletion that already ran when the results deletion or the
                    // commit fails, so details are never removed without their results.
                    conn.rollback();
                    LOGGER.warn("Transaction rolled back successfully");
                }
                catch (SQLException rollbackEx) {
                    LOGGER.error("Error during rollback", rollbackEx);
                }
            }
            // report the count of deleted records before rollback
            throw new DeletionException(
                    format("Failed to delete results: %s", e.getMessage()),
                    e,
                    resultsDeletedCount,
                    ids.size()
            );
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    LOGGER.error("Error closing connection", e);
                }
            }
        }

        return resultsDeletedCount;
    }

    /**
     * Helper method to build a comma-separated string of question marks (placeholders).
     * Example: for 3 items, returns "?,?,?"
     *
     * @param count the number of placeholders to build
     * @return comma-separated question marks
     */
    private static String buildPlaceholdersForInClause(final int count) {
        // Collections.nCopies with a count of 0 gives an empty string; deleteResults never asks
        // for that because it returns early on an empty list.
        return String.join(",", Collections.nCopies(count, "?"));
    }


    /**
     * Opens and closes its own connection around the Connection overload; callers that already
     * hold a connection, e.g. within a transaction, should use that overload directly.
     */
    protected void setTestDetailsString(
            DataSource ds, String which, long id, String key, String value, List<String> selectColsAndTable
    ) throws DAOException {

        try (Connection conn = ds.getConnection()) {
            setTestDetailsString(conn, which, id, key, value, selectColsAndTable);
        }
        catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    protected void setTestDetailsString(
            Connection conn, String which, long id, String key, String value, List<String> selectColsAndTable
    ) throws DAOException {

        // selectColsAndTable needs six entries: table, four column names, and a literal stored as
        // the third value inside single quotes, as it is formatted into the SQL and not bound.
        // INSERT OR REPLACE replaces a row that collides on a unique key rather than failing.
        final String query = format(
                "INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES(?, ?, '%s', ?)",
                selectColsAndTable.toArray()
        );

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setLong(1, id);
            stmt.setString(2, key);
            stmt.setString(3, value);
            int updated = stmt.executeUpdate();
            // One affected row is the expected outcome; any other count is only logged and the
            // method still returns normally.
            if (updated != 1) {
                LOGGER.warn("{} setTestDetailsString - {} entries updated. Duplicate IDs detected.", which, updated);
            }
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }


    /**
     * Same as the String variant, but it opens its own connection and the value is bound as a
     * long.
     */
    protected void setTestDetailsLong(
            DataSource ds, String which, long id, String key, long value, List<String> selectColsAndTable
    ) throws DAOException {

        try (Connection conn = ds.getConnection()) {
            setTestDetailsLong(conn, which, id, key, value, selectColsAndTable);
        }
        catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    protected void setTestDetailsLong(
            Connection conn, String which, long id, String key, long value, List<String> selectColsAndTable
    ) throws DAOException {

        // Same six-entry layout as setTestDetailsString: table, four columns, and a literal for
        // the third value.
        final String query = format(
                "INSERT OR REPLACE INTO %s (%s, %s, %s, %s) VALUES(?, ?, '%s', ?)",
                selectColsAndTable.toArray()
        );

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setLong(1, id);
            stmt.setString(2, key);
            stmt.setLong(3, value);
            int updated = stmt.executeUpdate();
            if (updated != 1) {
                LOGGER.warn("{} setTestDetailsString - {} entries updated. Duplicate IDs detected.", which, updated);
            }
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }



    /**
     * Read the distinct IP address types from the database.
     *
     * @param dataSource        the [DataSource] to get the database [Connection] from
     * @param sql               the SQL query to execute -- its first column must hold the IP address type's database name
     * @return                  all distinct IP address types found, in order of first appearance
     * @throws DAOException     if the database query fails
     */
    public List<IPAddressType> getDistinctIPAddressTypes(
            final DataSource dataSource,
            final String sql
    ) throws DAOException {
        // ArrayList with a contains check keeps first-appearance order while dropping duplicates;
        // that costs a linear scan for each row, which suits the small number of distinct types.
        final var result = new ArrayList<IPAddressType>();

        try (
                final Connection conn = dataSource.getConnection();
                final PreparedStatement stmt = conn.prepareStatement(sql);
                final ResultSet rs = stmt.executeQuery()
        ) {
            while (rs.next()) {
                final String ipv = rs.getString(1);
                // Null or empty values are skipped before fromDbName is called.
                if (ipv != null && !ipv.isEmpty()) {
                    IPAddressType v = IPAddressType.fromDbName(ipv);
                    if (!result.contains(v)) {
                        result.add(v);
                    }
                }
            }
        }
        catch (final SQLException e) {
            throw new DAOException("Error fetching distinct IP address types: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Always English, so the generated SQL and messages do not depend on the default locale;
     * callers must pass exactly as many arguments as the template has placeholders.
     */
    protected static String format(final String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * Escapes LIKE wildcards with '!' to match the ESCAPE '!' clauses. '!' is doubled first so the
     * escapes added next are not doubled again: "a_b%" becomes "a!_b!%".
     */
    private static String escapeLike(final String s) {
        return s.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }
}
