package ch.dorlavo.performanceapplet.fx.db;

import ch.dorlavo.performanceapplet.fx.db.jdbc.PreferencesDAOImpl;

import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Interface definition of all functionality the tests need from the database to store and access their preferences.
 * Keep in mind: ONLY the available functionality SHOULD be specified here.
 */
public interface PreferencesDAO {
	
	/**
	 * Sets the table name used to store the preferences.
	 * 
	 * @param tableName which the DAO stores preferences in (beyond the default) 
	 */
	void setOverrideTableName(String tableName);

	/**
	 * Returns a preference for this test based on a specific key.
	 * The purpose of generics is this method allows returning objects in their right type.
	 * 
	 * @param key Name of the preference
	 * @return the preference of the defined type
	 * @throws DAOException if an error occurs
	 */
	<T> T getPreference(final String key) throws DAOException;

	/**
	 * Returns a preference for this test based on a specific key.
	 * Return defaultVal if this preference is not found in the database.
	 * 
	 * @param key Name of the preference
	 * @param defaultVal a default value which gets returned if not value is found for the key
	 * @return the preference of the defined type (or {@code defaultVal})
	 * @throws DAOException if an error occurs
	 */
	<T> T getPreferenceOrDefault(final String key, final T defaultVal) throws DAOException;

	/**
	 * Returns a preference for this test based on a specific key.
	 * Saves value if this preference is not found in database.
	 * 
	 * @param key Name of the preference
	 * @param value default preference to store in the database if not found
	 * @return the preference (or {@code value} if no preference was found)
	 * @throws DAOException if an error occurs
	 */
	<T> T getPreferenceOrSave(final String key, final T value) throws DAOException;

	/**
	 * Returns a preference for this test based on a specific key.
	 * Saves result of supplier if this preference is not found in database.
	 * 
	 * @param key Name of the preference
	 * @param supplier will be called (and its result stored in the DAO) if no preference was found
	 * @return the preference (or the result of {@code supplier} if no preference was found)
	 * @throws DAOException if an error occurs
	 */
	<T> T getPreferenceOrSave(String key, Supplier<T> supplier) throws DAOException;

	/**
	 * Stores a preference for this test based on a specific key.
	 * 
	 * @param key Name of the preference
	 * @param value a preference object which gets stored
	 * @return true if stored successfully.
	 * @throws DAOException if an error occurs
	 */
	<T> boolean setPreference(final String key, final T value) throws DAOException;

	/**
	 * Prints all the preferences to the logger
	 *
	 * @param logger a logger objects from log4j used for the logging
	 * @throws DAOException if a database error occurs
     */
	void logPreferences(Logger logger) throws DAOException;

	/**
	 * Creates a new {@code PreferencesDAO} for a defined datasource (device-specific database!).
	 *
	 * @param dataSource the data source to the database
	 * @return a new {@code PreferencesDAOImpl} object
	 */
	static PreferencesDAO createFromDataSource(final DataSource dataSource) throws DAOException {
		// Every call returns a new instance, which uses the default table until
		// setOverrideTableName is called on it.
		return new PreferencesDAOImpl(dataSource);
	}

	/**
	 * Creates a new {@code PreferencesDAO} for a defined datasource (device-specific database!).
	 * The the provided table name will be used to store the preferences.
	 *
	 * @param dataSource the data source to the database
	 * @param overrideTableName override the table name used in the database
	 * @return a new {@code PreferencesDAOImpl} object
	 */
	static PreferencesDAO createFromDataSource(final DataSource dataSource, final String overrideTableName) throws DAOException {
		// Built through the one-argument factory so both paths construct the DAO the same way.
		final PreferencesDAO dao = createFromDataSource(dataSource);
		// The constructor never sees this name, because it is applied only after construction. Any
		// table work done while constructing cannot use the override, and the given name is passed
		// on as is, null included.
		dao.setOverrideTableName(overrideTableName);
		// The caller receives the already configured instance and does not need to set the table
		// name again.
		return dao;
	}
	
}
