package ch.dorlavo.performanceapplet.fx.db;

import ch.dorlavo.performanceapplet.fx.db.jdbc.PerformanceDAOImpl;
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails;
import ch.dorlavo.uxtest.db.IPAddressType;

import java.util.List;

import javafx.util.Pair;

import javax.sql.DataSource;

/**
 * Interface definition of all functionality the Performance test needs from the database.
 * Keep in mind: ONLY the available functionality (with as few parameters as possible) SHOULD be specified here!
 * 
 * @extends PreferencesDAO
 */
public interface PerformanceDAO extends PreferencesDAO {

	/**
	 * Returns all entries in the results table.
	 *
	 * @param loadDetails if set to true, the details are directly loaded with the results
	 * @return {@code List<PerformanceDetails>} containing the results
	 * @throws DAOException if an error occurs (i.e. table was not found)
	 */
	List<PerformanceDetails> getAllResults(boolean loadDetails) throws DAOException;

	/**
	 * Returns the results of a custom query
	 *
	 * @param whereClause an SQL where clause
	 * @param params a list of parameters to use in the query
	 * @param seriesId id of a single series (grouping in dataset)
	 * @param ascending true if the results should be returned in ascending order
	 * @param loadDetails true if the test details should be loaded with the PerformanceDetails object
	 *
	 * @return {@code List<PerformanceDetails>} containing the results
	 * @throws DAOException if an error occurs
	 */
	List<PerformanceDetails> getResults(String whereClause, List<?> params, Integer seriesId, boolean ascending, boolean loadDetails) throws DAOException;

	/**
	 * Returns all distinct series ids
	 *
	 * @return {@code List<Integer>} with all series ids
	 * @throws DAOException if an error occurs
	 */
	List<Integer> getDistinctSeries() throws DAOException;

	/**
	 * Returns all distinct connection types stored in the test details
	 *
	 * @return {@code List<String>} with all connection types
	 * @throws DAOException if an error occurs
	 */
	List<String> getDistinctConnectionTypes() throws DAOException;

	/**
	 * Returns the first and the last entry in the database (by date) to be used to generate SQL queries in the GUI
	 *
	 * @return {@code Pair<Long,Long>} a pair of Long, containing first and last date
	 * @throws DAOException if an error occurs
	 */
	Pair<Long, Long> getFirstAndLastMeasurementTimestamp() throws DAOException;

	/**
	 * Returns all distinct reference systems used in all results
	 *
	 * @return {@code List<String>} with all reference systems
	 * @throws DAOException if an error occurs
	 */
	List<String> getDistinctReferenceSystems() throws DAOException;

	/**
	 * Returns all distinct IP address types stored in the test details.
	 *
	 * @return {@code List<IPAddressType>} with all IP address types
	 * @throws DAOException if an error occurs
	 */
	List<IPAddressType> getDistinctIPAddressTypes() throws DAOException;

	/**
	 * Returns the total number of entries in the results table
	 *
	 * @return {@link Long} representing the number of results
	 * @throws DAOException if an error occurs (i.e. table was not found)
	 */
	Long countAllResults() throws DAOException;

	/**
	 * Counts the entries of a custom query
	 * 
	 * @param params a list of parameters to use in the query
	 * @return {@link Long} the count of entries
	 * @throws DAOException if an error occurs
	 */
	Long countResults(String whereClause, List<?> params) throws DAOException;

	/**
	 * Store the given results in the database
	 * 
	 * @param performanceDetails a PerformanceDetail {@link PerformanceDetails} object containing the results
	 * @return true if the insertion was successful
	 * @throws DAOException if an error occurs
	 */
	boolean addResults(PerformanceDetails performanceDetails) throws DAOException;

	/**
	 * Delete a result through its id.
	 * <p>
	 * This should be done in a transaction to delete results and details.
	 *
	 * @param resultId to be removed.
	 * @return true if removed successfully, false otherwise.
	 * @throws DeletionException containing statistics
     */
	boolean deleteResult(long resultId) throws DeletionException;

	/**
	 * Delete multiple results through their ids.
	 * <p>
	 * This should be done in a transaction to delete results and details.
	 *
	 * @param resultIds selected ids.
	 * @return amount of removed ids
	 * @throws DeletionException containing amount of removed and attempted entries
     */
	int deleteResults(List<Long> resultIds) throws DeletionException;

	/**
	 * Stores the test details in the database
	 * 
	 * @param performanceResult a {@link PerformanceDetails} containing results and details
	 * @return true if the update was successful
	 * @throws DAOException if an error occurs
	 */
	boolean updateDetails(PerformanceDetails performanceResult) throws DAOException;

	/**
	 * Stores a single test details entry in string format
	 * 
	 * @param testId selected test id
	 * @param name name of the details entry
	 * @param value value of the details entry
	 * @throws DAOException if an error occurs
	 */
	void setTestDetailsString(long testId, String name, String value) throws DAOException;

	/**
	 * Stores a single test details entry in long format
	 * 
	 * @param testId selected test id
	 * @param name name of the details entry
	 * @param value value of the details entry
	 * @throws DAOException if an error occurs
	 */
	void setTestDetailsLong(long testId, String name, long value) throws DAOException;

	/**
	 * Creates a new {@code PerformanceDAO} by providing two separated datasource, one used for the preferences and one used for the results.
	 *
	 * @param dataSourcePrefs the datasource to the preferences database
	 * @param dataSourceResults the datasource to the results database
	 * @return a new {@code PerformanceDAOImpl} object
	 */
	static PerformanceDAO createFromDataSource(final DataSource dataSourcePrefs, final DataSource dataSourceResults) throws DAOException {
		// Both arguments have the same type, so swapping preferences and results datasources still
		// compiles; keep the preferences one first. Each call returns a new instance, and the
		// inherited PreferencesDAO methods are the ones the preferences datasource is meant for.
		return new PerformanceDAOImpl(dataSourcePrefs, dataSourceResults);
	}

}
