package ch.dorlavo.performanceapplet.fx.db;

import ch.dorlavo.performanceapplet.fx.db.jdbc.BufferBloatDAOImpl;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult;
import ch.dorlavo.uxtest.db.IPAddressType;

import java.util.List;

import javafx.util.Pair;

import javax.sql.DataSource;

import tools.jackson.databind.ObjectMapper;

/**
 * Interface definition of all functionality the BufferBloat test needs from the database.
 * Keep in mind: ONLY the available functionality (with as few parameters as possible) SHOULD be specified here!
 *
 * @link PreferencesDAO as this interface extends the {@link PreferencesDAO}
 */
public interface BufferBloatDAO extends PreferencesDAO {

	/**
	 * These queries mirror the same-named methods of PerformanceDAO, whose documentation describes
	 * them; here the getters have no loadDetails flag.
	 */
	List<BufferBloatResult> getAllResults() throws DAOException;

	/**
	 * seriesId is a boxed Integer, so callers can pass null; whereClause and params go together as
	 * in PerformanceDAO.getResults.
	 */
	List<BufferBloatResult> getResults(String whereClause, List<?> params, Integer seriesId, boolean ascending) throws DAOException;

	List<Integer> getDistinctSeries() throws DAOException;

	List<String> getDistinctReferenceSystems() throws DAOException;

	Pair<Long, Long> getFirstAndLastMeasurementTimestamp() throws DAOException;

	List<String> getDistinctConnectionTypes() throws DAOException;

	List<IPAddressType> getDistinctIPAddressTypes() throws DAOException;

	Long countAllResults() throws DAOException;

	Long countResults(String whereClause, List<?> params) throws DAOException;

	/**
	 * A details entry is stored as a string or as a long depending on which of these two methods
	 * is called, both keyed by result id and key.
	 */
	void setDetailsString(long resultId, String key, String value) throws DAOException;

	void setDetailsLong(long resultId, String key, long value) throws DAOException;

	boolean addResults(BufferBloatResult results, ObjectMapper mapper) throws DAOException;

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
	 * Creates a new {@code BufferBloatDAO} for the given datasource.
	 *
	 * @param dataSource the datasource to the database
	 * @return a new {@code BufferBloatDAOImpl} object
	 */
	static BufferBloatDAO createFromDataSource(final DataSource dataSource) throws DAOException {
		// Each call builds a new DAO on the given datasource; nothing is cached or shared between
		// calls.
		return new BufferBloatDAOImpl(dataSource);
	}

}
