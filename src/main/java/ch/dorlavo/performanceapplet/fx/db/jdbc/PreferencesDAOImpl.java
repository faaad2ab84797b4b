/*
 * Reads and writes named preferences through one DataSource and hands the SQL work to inherited
 * BaseDAO helpers, passing table and column names as lists. An optional override table name
 * replaces the default "preferences" table for later get and set calls and is passed unchanged to
 * the logging helper.
 */
package ch.dorlavo.performanceapplet.fx.db.jdbc;

import ch.dorlavo.performanceapplet.fx.db.DAOException;
import ch.dorlavo.performanceapplet.fx.db.PreferencesDAO;

import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

public class PreferencesDAOImpl extends BaseDAO implements PreferencesDAO {

    private final DataSource preferencesDataSource;
    /**
     * Null or empty means the default "preferences" table. The field is mutable, so a change
     * affects every later call on this instance.
     */
    private String overrideTableName;

    public PreferencesDAOImpl(DataSource preferencesDataSource)
            throws DAOException {

        // Rejecting null here makes a missing source fail at construction rather than at the first
        // query.
        if (preferencesDataSource == null) {
            throw new DAOException("No DataSource for general settings available!");
        }
        this.preferencesDataSource = preferencesDataSource;
    }

    @Override
    public void setOverrideTableName(String tableName) {
        overrideTableName = tableName;
    }

    @Override
    public <T> T getPreference(String name) throws DAOException {
        // Example: with the override "bb_prefs" the lookup uses that table, while with "" or null
        // it uses "preferences".
        String tn = overrideTableName != null && !overrideTableName.isEmpty()
                ? overrideTableName : "preferences";

        // The list names the value columns (type, pref), the table, then the key column and the
        // looked-up name. How it becomes SQL is up to the inherited helper.
        return getPreference(preferencesDataSource,
                             "preference",
                             name,
                             List.of("type",
                                     "pref",
                                     tn,
                                     "name",
                                     name));
    }

    @Override
    public <T> T getPreferenceOrDefault(String name, T defaultValue) throws DAOException {
        return getPreferenceOrDefaultInternal(name, defaultValue);
    }

    /**
     * @inheritDoc
     */
    @Override
    public <T> T getPreferenceOrSave(String name, T defaultValue) throws DAOException {
        // Both getPreferenceOrSave overloads delegate to inherited helpers, one with a ready value
        // and one with a Supplier.
        return getPreferenceOrSaveInternal(name, defaultValue);
    }

    /**
     * @inheritDoc
     */
    @Override
    public <T> T getPreferenceOrSave(String name, Supplier<T> defaultValueFunction) throws DAOException {
        return getPreferenceOrSaveInternal(name, defaultValueFunction);
    }

    @Override
    public <T> boolean setPreference(String name, T pref) throws DAOException {
        String tn = overrideTableName != null && !overrideTableName.isEmpty()
                    ? overrideTableName : "preferences";

        // The second and third lists give the table followed by columns in the order name, type,
        // pref and pref, name respectively. Any change to column order must match how the
        // inherited helper uses them.
        return setPreference(preferencesDataSource,
                             "preference",
                             name,
                             pref,
                             List.of("type",
                                     "pref",
                                     tn,
                                     "name",
                                     name),
                             List.of(tn,
                                     "name",
                                     "type",
                                     "pref"),
                             List.of(tn,
                                     "pref",
                                     "name"));
    }

    @Override
    public void logPreferences(Logger logger) throws DAOException {
        // Passes overrideTableName as stored, including null or empty, rather than the resolved
        // name that get and set compute.
        logPreferences(preferencesDataSource, "Preference", overrideTableName, logger);
    }

}
