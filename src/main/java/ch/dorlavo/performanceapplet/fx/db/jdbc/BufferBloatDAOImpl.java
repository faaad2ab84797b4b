/*
 * Stores bufferbloat measurements over JDBC in two tables: one row per measurement in
 * bufferbloat_results, plus name/type/value rows in bufferbloat_details that share that row's id.
 * addResults inserts the main row and finds its new id by reading MAX(id) before and after the
 * insert and querying by date, series and measurement. It then writes the RTT and performance
 * sub-results as JSON strings and a fixed set of typed details. getResults reverses this: it
 * builds a SELECT from an optional WHERE fragment, runs the details query once per row to refill
 * the maps, and links neighbouring results by id. Preferences, deletion, IP-type lookup and
 * single-detail updates hand table and column names to BaseDAO helpers.
 */
package ch.dorlavo.performanceapplet.fx.db.jdbc;

import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO;
import ch.dorlavo.performanceapplet.fx.db.DAOException;
import ch.dorlavo.performanceapplet.fx.db.DeletionException;
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration;
import ch.dorlavo.speedtest.library.utils.Jackson;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceResult;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTResult;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult;
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatSettings;
import ch.dorlavo.uxtest.db.IPAddressType;
import ch.dorlavo.uxtest.utils.UtilsKt;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Implementation of the interface {@link BufferBloatDAO}.
 *
 */
public class BufferBloatDAOImpl extends BaseDAO implements BufferBloatDAO {

	/**
	 * Source for JDBC-driver-connections to the database.
	 */
	private final DataSource dataSource;

	/**
	 * The map linking additional result details to store into the detail table with their data type. Data type:
	 * <ul>
	 * <li>b - Boolean</li>
	 * <li>d - Double</li>
	 * <li>l - Long</li>
	 * <li>s - String</li>
	 * </ul>
	 */
	private final Map<String, String> detailsToStore;

	/**
	 * Constructor.
	 *
	 * @param bufferBloatDataSource
	 * 		the data source of bufferbloat_* tables
	 *
	 * @throws DAOException
	 * 		parameter are not correctly initialized
	 */
	public BufferBloatDAOImpl(DataSource bufferBloatDataSource) throws DAOException {
		super();

		// Rejecting a null source here lets every method below call getConnection without a null
		// check.
		if (bufferBloatDataSource == null) {
			throw new DAOException("No DataSource for the bufferbloat data available!");
		}
		this.dataSource = bufferBloatDataSource;

		// Each key is looked up in the result's details map when storing. The letter is written to
		// the type column and later picks the parser in addDetailsToBufferBloatResult, so a key's
		// letter must match what its value can be converted to. The map is filled only here.
		detailsToStore = new HashMap<>();
		detailsToStore.put("networkInformation", "s");
		detailsToStore.put("localAccessInfo", "s");
		detailsToStore.put("uploadedToServer", "b");
		detailsToStore.put("uploadNotPossible", "b");
		detailsToStore.put("errorDuringTest", "b");
		detailsToStore.put("reachabilityStatus", "s");
		detailsToStore.put("vpnDetection.result", "s");
		detailsToStore.put("lastPhase", "s");
		detailsToStore.put("ConnectionType", "s");
		detailsToStore.put("userNotes", "s");
		detailsToStore.put("clientIspName", "s");
		detailsToStore.put("clientIspDomain", "s");
		detailsToStore.put("hsiServer", "s");
	}

	/**
	 * Table names are fixed literals throughout this class, so an override has nothing to act on
	 * and the call is ignored.
	 */
	@Override
	public void setOverrideTableName(String tableName) {
		// not needed/allowed
	}

	@Override
	public <T> T getPreference(String name) throws DAOException {
		// The list gives the shared helper the columns, table and key used to read the preference
		// called name from bufferbloat_preferences.
		return getPreference(dataSource, "bufferbloat", name,
			List.of("type", "pref", "bufferbloat_preferences", "name", name));
	}

	@Override
	public <T> T getPreferenceOrDefault(String name, T defaultValue) throws DAOException {
		return getPreferenceOrDefaultInternal(name, defaultValue);
	}

	@Override
	public <T> T getPreferenceOrSave(String name, T defaultValue) throws DAOException {
		return getPreferenceOrSaveInternal(name, defaultValue);
	}

	@Override
	public <T> T getPreferenceOrSave(String name, Supplier<T> defaultValueFunction) throws DAOException {
		return getPreferenceOrSaveInternal(name, defaultValueFunction);
	}

	@Override
	public <T> boolean setPreference(String name, T pref) throws DAOException {
		// The three lists give the shared helper the table and column names for its statements
		// against bufferbloat_preferences.
		return setPreference(dataSource, "bufferbloat", name, pref,
			List.of("type", "pref", "bufferbloat_preferences", "name", name),
			List.of("bufferbloat_preferences", "name", "type", "pref"),
			List.of("bufferbloat_preferences", "pref", "name"));
	}

	@Override
	public void logPreferences(Logger logger) throws DAOException {
		logPreferences(dataSource, "Bufferbloat", "bufferbloat_preferences", logger);
	}

	@Override
	public List<BufferBloatResult> getAllResults() throws DAOException {
		// No filter and no limit, sorted by descending id so the newest result comes first.
		return getResults(null, null, null, true);
	}

	@Override
	public List<BufferBloatResult> getResults(String where, List<?> whereArgs, Integer limit,
											  boolean sortDesc) throws DAOException {
		// Counts the '?' placeholders so a fragment cannot run with unbound parameters. For
		// example, "date > ? AND s_id = ?" with one argument throws. The check only runs when at
		// least one '?' exists, and a '?' inside a quoted literal is counted too.
		final long parameter = (where == null) ? 0 : where.chars().filter(c -> c == '?')
			.count();
		if (parameter > 0 && parameter != (whereArgs == null ? 0 : whereArgs.size())) {
			String args = (whereArgs == null) ? "" : whereArgs.stream()
				.map(Object::toString)
				.collect(Collectors.joining(", "));
			throw new DAOException("Not all WHERE parameter are initialized: " + where + " -> " + args);
		}

		// build the SQL query
		final String results = format("SELECT * FROM %s r", "bufferbloat_results");
		String sqlResults;
		if (where == null || where.isEmpty()) {
			sqlResults = results;
		} else {
			where = where.strip();
			// The fragment may be given with or without its keyword, in any letter case: "s_id =
			// ?" and "where s_id = ?" both become "SELECT * FROM bufferbloat_results r WHERE s_id
			// = ?".
			sqlResults = results + " " + (where.toLowerCase().startsWith("where") ? where : ("WHERE " + where));
		}
		// This rewrite runs before ORDER BY and LIMIT are appended, so only the filter part is
		// passed to it together with whereArgs.
		sqlResults = updateSQLQueryWithListArguments(sqlResults, whereArgs);
		// Sorting is by id, not by date. A descending query with limit 10 ends in "ORDER BY r.id
		// DESC LIMIT 10". A null or non-positive limit adds no LIMIT clause.
		final String orderByResults = format("ORDER BY r.%s %s", "id",
			sortDesc ? "DESC" : "ASC");
		sqlResults = format("%s %s", sqlResults, orderByResults);
		if (limit != null && limit > 0) {
			sqlResults = format("%s LIMIT %d", sqlResults, limit);
		}

		// Prepared once and re-bound with each result's id inside the loop, instead of being
		// prepared per row.
		final String sqlDetails = format("SELECT %s, %s, %s FROM %s WHERE %s=?", "name",
			"type", "value", "bufferbloat_details",
			"id");

		final List<BufferBloatResult> results2 = new ArrayList<>();
		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmtResults = conn.prepareStatement(sqlResults);
			 PreparedStatement stmtDetails = conn.prepareStatement(sqlDetails);) {

			setStatementParametersFromWhereArguments(stmtResults, whereArgs);

			JsonMapper mapper = UtilsKt.createDefaultObjectMapper();
			try (ResultSet rsResults = stmtResults.executeQuery();) {
				// The column count comes from the query's metadata, not from the number of rows.
				// An empty table still passes this check, and the loop below then adds nothing.
				if (rsResults.getMetaData().getColumnCount() < 1) {
					LOGGER.debug("No bufferbloat results where found. Returning an empty list.");
					return results2;
				}

				// link each result with its neighbours' IDs according to the sort order
				BufferBloatResult lastResult = null;
				while (rsResults.next()) {

					// build the BufferBloatResult object (without the RTT and performance result objects)
					final BufferBloatResult result = buildBufferBloatResult(rsResults, mapper);
					// Neighbours follow the list order. For descending ids 7, 5, 3, reading 5 sets
					// 7.previous = 5 and 5.next = 7. For ascending 3, 5, reading 5 sets 3.next = 5
					// and 5.previous = 3. The first row gets no link from this loop on its leading
					// side.
					if (lastResult != null) {
						if (sortDesc) {
							lastResult.setPreviousResultId(result.getId());
							result.setNextResultId(lastResult.getId());
						} else {
							lastResult.setNextResultId(result.getId());
							result.setPreviousResultId(lastResult.getId());
						}
					}
					lastResult = result;

					// add the other detail with the RTT and performance result objects to the BufferBloatResult
					// object
					final Long resultId = result.getId();
					// Details are fetched only for a result that carries an id. The same statement
					// is re-bound for every row.
					if (resultId != null) {
						stmtDetails.setLong(1, resultId);
						try (ResultSet rsDetails = stmtDetails.executeQuery();) {
							if (rsDetails.getMetaData().getColumnCount() > 0) {
								addDetailsToBufferBloatResult(rsDetails, result, mapper);
							} else {
								LOGGER.debug("No bufferbloat result details where found for result ID {}",
									() -> resultId);
							}
						}
					}

					results2.add(result);
				}
			}

		} catch (SQLException | JacksonException e) {
			// A malformed settings or detail JSON in any single row aborts the whole call, and no
			// partial list is returned.
			throw new DAOException(e);
		}

		return results2;
	}

	/**
	 * Builds a result from the current row with empty RTT, performance and detail maps;
	 * addDetailsToBufferBloatResult fills them afterwards. Any type string other than "TCP"
	 * becomes ICMP, and https is true only for the value 1. A row with null or empty settings JSON
	 * raises SQLException, which getResults turns into DAOException for the whole query.
	 */
	private BufferBloatResult buildBufferBloatResult(ResultSet rsResults, ObjectMapper mapper) throws SQLException,
		JacksonException {
		final String type = rsResults.getString("type");
		final String settingsJson = rsResults.getString("settings");
		if (settingsJson != null && !settingsJson.isEmpty()) {
			BufferBloatSettings settings = mapper.readValue(settingsJson, BufferBloatSettings.class);
			return new BufferBloatResult(rsResults.getLong("id"),
				rsResults.getLong("date"),
				rsResults.getLong("s_id"),
				rsResults.getLong("m_id"),
				BufferBloatConfiguration.Type.TCP.name()
					.equals(type) ? BufferBloatConfiguration.Type.TCP : BufferBloatConfiguration.Type.ICMP,
				rsResults.getInt("https") == 1, settings,
				new EnumMap<>(BufferBloatRTTType.class), new EnumMap<>(BufferBloatPerformanceType.class),
				new HashMap<>(), null, null, null, null, null);
		}
		throw new SQLException("No data for bufferbloat settings found!");
	}

	private void addDetailsToBufferBloatResult(ResultSet rsDetails, BufferBloatResult result,
											   ObjectMapper mapper) throws SQLException, JacksonException {
		// The five fixed sub-result names are parsed from JSON into the typed RTT and performance
		// maps. Every other row goes into the generic details map according to its type letter. A
		// row whose letter matches none of the cases is dropped.
		while (rsDetails.next()) {
			final String name = rsDetails.getString(1);
			final String type = rsDetails.getString(2);
			final String value = rsDetails.getString(3);
			if (BufferBloatRTTType.RESULT_RTT_UNSATURATED.name().equals(name)) {
				result.getRttResults()
					.put(BufferBloatRTTType.RESULT_RTT_UNSATURATED, mapper.readValue(value, BufferBloatRTTResult.class));
			} else if (BufferBloatRTTType.RESULT_RTT_SATURATED_DL.name().equals(name)) {
				result.getRttResults()
					.put(BufferBloatRTTType.RESULT_RTT_SATURATED_DL, mapper.readValue(value, BufferBloatRTTResult.class));
			} else if (BufferBloatRTTType.RESULT_RTT_SATURATED_UL.name().equals(name)) {
				result.getRttResults()
					.put(BufferBloatRTTType.RESULT_RTT_SATURATED_UL, mapper.readValue(value, BufferBloatRTTResult.class));
			} else if (BufferBloatPerformanceType.RESULT_DOWNLOAD.name().equals(name)) {
				result.getPerformanceResults()
					.put(BufferBloatPerformanceType.RESULT_DOWNLOAD,
						mapper.readValue(value, BufferBloatPerformanceResult.class));
			} else if (BufferBloatPerformanceType.RESULT_UPLOAD.name().equals(name)) {
				result.getPerformanceResults()
					.put(BufferBloatPerformanceType.RESULT_UPLOAD,
						mapper.readValue(value, BufferBloatPerformanceResult.class));
			} else {
				switch (type) {
					case "b" -> {
						// Booleans are kept as 1 or 0, not as Boolean. "true" in any case gives 1
						// and anything else gives 0; getValueAsString maps the number 1 back to
						// "true" when the result is stored again.
						final boolean valueBoolean = Boolean.parseBoolean(value);
						result.getDetails().put(name, valueBoolean ? 1 : 0);
					}
					case "d" -> {
						final double valueDouble = Double.parseDouble(value);
						result.getDetails().put(name, valueDouble);
					}
					case "l" -> {
						final long valueLong = Long.parseLong(value);
						result.getDetails().put(name, valueLong);
					}
					case "s" -> {
						result.getDetails().put(name, value);
					}
				}
			}
		}
	}

	@Override
	public List<Integer> getDistinctSeries() throws DAOException {
		// Returns each distinct series id in the order the database delivers it, since the query
		// has no ORDER BY.
		final String sql = format("SELECT DISTINCT %s FROM %s", "s_id",
			"bufferbloat_results");

		ArrayList<Integer> results = new ArrayList<>();
		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmtResults = conn.prepareStatement(sql);) {

			ResultSet rsResults = stmtResults.executeQuery();

			if (rsResults.getMetaData().getColumnCount() < 1) {
				rsResults.close();
				LOGGER.debug(() -> "No bufferbloat results where found. Returning an empty list.");
				return results;
			}
			while (rsResults.next()) {
				results.add(rsResults.getInt(1));
			}
		} catch (SQLException e) {
			throw new DAOException(e);
		}
		return results;
	}

	@Override
	public List<String> getDistinctConnectionTypes() throws DAOException {
		// Connection types are read from the detail rows named ConnectionType, the same key that
		// detailsToStore writes with type "s".
		final String sql = format("SELECT DISTINCT %s FROM %s WHERE %s = '%s'", "value",
			"bufferbloat_details", "name",
			"ConnectionType");

		final ArrayList<String> results = new ArrayList<>();
		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmtResults = conn.prepareStatement(sql);) {

			ResultSet rsResults = stmtResults.executeQuery();

			if (rsResults.getMetaData().getColumnCount() < 1) {
				rsResults.close();
				LOGGER.debug(() -> "No bufferbloat results where found. Returning an empty list.");
				return results;
			}
			while (rsResults.next()) {
				results.add(rsResults.getString(1));
			}
		} catch (SQLException e) {
			throw new DAOException(e);
		}
		return results;
	}

	@Override
	public Pair<Long, Long> getFirstAndLastMeasurementTimestamp() throws DAOException {
		// MIN and MAX over an empty table still return one row of NULLs. JDBC getLong reads SQL
		// NULL as 0, so an empty table also yields (0, 0).
		final String sql = format("SELECT min(%s), max(%s) FROM %s", "date",
			"date", "bufferbloat_results");
		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql);) {
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return new Pair<>(rs.getLong(1), rs.getLong(2));
			}
			else {
				return new Pair<>(0L, 0L);
			}
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public List<String> getDistinctReferenceSystems() throws DAOException {
		// Reads ref_n from the settings JSON with the database's JSON functions. The CAST makes
		// numeric values come back as text, so they sort and compare as strings. Null and empty
		// strings are filtered out again in the loop.
		final String sql =
			"SELECT DISTINCT CAST(json_extract(r.settings, '$.ref_n') AS TEXT) as referenceSystem " +
			"FROM bufferbloat_results r " +
			"WHERE json_extract(r.settings, '$.ref_n') IS NOT NULL " +
			"ORDER BY referenceSystem ASC";

		List<String> result = new ArrayList<>();

		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql);
			 ResultSet rs = stmt.executeQuery()) {

			while (rs.next()) {
				String refSystem = rs.getString("referenceSystem");
				if (refSystem != null && !refSystem.isEmpty()) {
					result.add(refSystem);
				}
			}
			return result;

		} catch (SQLException e) {
			throw new DAOException("Error fetching distinct reference systems: " + e.getMessage(), e);
		}
	}

	@Override
	public List<IPAddressType> getDistinctIPAddressTypes() throws DAOException {
		final String sql = format(
			"SELECT DISTINCT CASE WHEN ref_ip LIKE '%%.%%.%%.%%' AND ref_ip NOT LIKE '%%:%%' THEN 'IPv4' " +
			"WHEN ref_ip LIKE '%%:%%' THEN 'IPv6' ELSE 'unknown' END AS ip_version FROM " +
			"(SELECT json_extract(%s, '$.ref_ip') AS ref_ip FROM %s WHERE json_valid(%s))",
			"settings", "bufferbloat_results", "settings");
		return getDistinctIPAddressTypes(dataSource, sql);
	}

	@Override
	public Long countAllResults() throws DAOException {
		return countResults(null, null);
	}

	@Override
	public Long countResults(String where, List<?> whereArgs) throws DAOException {
		// Uses the same placeholder check and WHERE-fragment handling as getResults, so both
		// methods accept the same filters.
		final long parameter = (where == null) ? 0 : where.chars().filter(c -> c == '?')
			.count();
		if (parameter > 0 && parameter != (whereArgs == null ? 0 : whereArgs.size())) {
			String args = (whereArgs == null) ? "" : whereArgs.stream()
				.map(Object::toString)
				.collect(Collectors.joining(", "));
			throw new DAOException("Not all WHERE parameter are initialized: " + where + " -> " + args);
		}

		// build the SQL query
		final String results = format("SELECT count(*) FROM %s r", "bufferbloat_results");
		String sqlResults;
		if (where == null || where.isEmpty()) {
			sqlResults = results;
		} else {
			where = where.strip();
			sqlResults = results + " " + (where.toLowerCase().startsWith("where") ? where : ("WHERE " + where));
		}
		sqlResults = updateSQLQueryWithListArguments(sqlResults, whereArgs);

		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmtResults = conn.prepareStatement(sqlResults)) {

			setStatementParametersFromWhereArguments(stmtResults, whereArgs);

			ResultSet rsResults = stmtResults.executeQuery();

			long result = 0L;
			// count(*) always returns one row; the 0 default only applies if the driver returns
			// none.
			if (rsResults.next()) {
				result = rsResults.getLong(1);
			}
			rsResults.close();
			return result;

		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public boolean addResults(BufferBloatResult result, ObjectMapper mapper) throws DAOException {
		// A null result is reported as not stored rather than as an error.
		if (result == null) {
			LOGGER.debug(() -> "Cannot add null bufferbloat result!");
			return false;
		}
		LOGGER.trace("Store a bufferbloat result to the database: {}", () -> result);

		try (Connection conn = dataSource.getConnection();
			 PreparedStatement stmtInsertResult = conn.prepareStatement(getSqlInsertResult());
			 PreparedStatement stmtSelectResult = conn.prepareStatement(getSqlSelectResult());
			 PreparedStatement stmtSelectResultMax = conn.prepareStatement(getSqlSelectResultMax());
			 PreparedStatement stmtInsertDetails = conn.prepareStatement(getSqlInsertDetails());) {

			// Without a caller-supplied mapper, null properties and null container contents are
			// left out of the stored JSON.
			if (mapper == null) {
				mapper = Jackson.jsonMapperBuilder()
					.changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_NULL))
					.changeDefaultPropertyInclusion(incl -> incl.withContentInclusion(JsonInclude.Include.NON_NULL))
					.build();
			}

			// remember the highest ID before and after the insert
			final long maxResultIdBefore = getMaxResultId(stmtSelectResultMax);
			fillInsertResultStatement(stmtInsertResult, result, mapper);
			if (stmtInsertResult.executeUpdate() == 0) {
				LOGGER.debug(() -> "BufferBloat result was not inserted successfully");
				return false;
			}
			final long maxResultIdAfter = getMaxResultId(stmtSelectResultMax);

			// look up the ID of the inserted row by its date, series and measurement
			fillSelectResultStatement(stmtSelectResult, result);
			long resultId = getFinalResultId(stmtSelectResult, maxResultIdBefore, maxResultIdAfter);
			// At this point the results row is already inserted, and nothing here removes it
			// before returning false.
			if (resultId == -1) {
				return false;
			}

			// Parameters 1 (id) and 3 (type "s") are set once here. addSubResult only sets name
			// and value, and JDBC keeps the other bound parameters across executions, so all five
			// sub-results reuse them.
			stmtInsertDetails.setLong(1, resultId);
			// add the RTT values
			stmtInsertDetails.setString(3, "s");
			addSubResult(stmtInsertDetails, result, BufferBloatRTTType.RESULT_RTT_UNSATURATED, null, resultId, mapper);
			addSubResult(stmtInsertDetails, result, BufferBloatRTTType.RESULT_RTT_SATURATED_DL, null, resultId, mapper);
			addSubResult(stmtInsertDetails, result, BufferBloatRTTType.RESULT_RTT_SATURATED_UL, null, resultId, mapper);

			// add the performance values
			addSubResult(stmtInsertDetails, result, null, BufferBloatPerformanceType.RESULT_DOWNLOAD, resultId, mapper);
			addSubResult(stmtInsertDetails, result, null, BufferBloatPerformanceType.RESULT_UPLOAD, resultId, mapper);

			// add the other details
			if (!detailsToStore.isEmpty()) {
				// The id is bound again before the detail loop.
				// fillInsertDetailsStatementAndExecute sets parameters 2 to 4 itself, replacing
				// the "s" type left over from the sub-results.
				stmtInsertDetails.setLong(1, resultId);
				for (Map.Entry<String, String> entry : detailsToStore.entrySet()) {
					fillInsertDetailsStatementAndExecute(stmtInsertDetails, result, entry, resultId);
				}
			}

			// The row with the highest id before the insert counts as this result's predecessor.
			// For example, if MAX(id) was 41 and the new row got 42, previous becomes 41 and id
			// becomes 42.
			result.setPreviousResultId(maxResultIdBefore);
			result.setId(resultId);
		} catch (SQLException | JacksonException e) {
			throw new DAOException(e);
		}

		return true;
	}

	@Override
	public void setDetailsString(long id, String key, String value) throws DAOException {
		// Each call opens its own connection and closes it when the delegated update returns.
		try (Connection conn = dataSource.getConnection();) {
			setTestDetailsString(conn, id, key, value);
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void setDetailsLong(long id, String key, long value) throws DAOException {
		try (Connection conn = dataSource.getConnection();) {
			setTestDetailsLong(conn, id, key, value);
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public boolean deleteResult(long id) throws DeletionException {
		// Reports success when at least one row was counted as deleted for this id.
		return deleteResults(List.of(id)) > 0;
	}

	@Override
	public int deleteResults(List<Long> ids) throws DeletionException {
		// Passes both table names and their id columns to the shared helper, so details and
		// results are addressed by the same id value.
		return deleteResults(dataSource, ids, "bufferbloat_details", "id",
			"bufferbloat_results", "id");
	}

	private static String getSqlInsertResult() {
		return format("INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)",
			"bufferbloat_results", "date",
			"s_id", "m_id",
			"type", "https", "settings");
	}

	/**
	 * Parameter order must match the column list in getSqlInsertResult. The type's enum name and
	 * https as 1 or 0 are exactly what buildBufferBloatResult expects when reading the row back.
	 */
	private void fillInsertResultStatement(PreparedStatement stmtInsertResult, BufferBloatResult result,
										   ObjectMapper mapper) throws SQLException, JacksonException {
		stmtInsertResult.setLong(1, result.getDate());
		stmtInsertResult.setLong(2, result.getSeries());
		stmtInsertResult.setLong(3, result.getMeasurement());
		stmtInsertResult.setString(4, result.getType().name());
		final int https = result.getUseHttps() ? 1 : 0;
		stmtInsertResult.setInt(5, https);
		stmtInsertResult.setString(6, mapper.writeValueAsString(result.getSettings()));
	}

	private static String getSqlSelectResultMax() {
		return format("SELECT MAX(%s) FROM %s", "id", "bufferbloat_results");
	}

	/**
	 * The date, series and measurement triple identifies the inserted row. If several rows share
	 * it, the MAX(id) bounds in addResults help choose the right one.
	 */
	private static String getSqlSelectResult() {
		return format("SELECT %s FROM %s WHERE %s=? AND %s=? AND %s=?", "id",
			"bufferbloat_results", "date",
			"s_id", "m_id");
	}

	private void fillSelectResultStatement(PreparedStatement stmtSelectResult, BufferBloatResult result) throws
		SQLException {
		stmtSelectResult.setLong(1, result.getDate());
		stmtSelectResult.setLong(2, result.getSeries());
		stmtSelectResult.setLong(3, result.getMeasurement());
	}

	private static String getSqlInsertDetails() {
		return format("INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)", "bufferbloat_details",
			"id", "name", "type", "value");
	}

	/**
	 * Stores one RTT or performance sub-result as a JSON string, with the sub-result's enum name
	 * as its name. Exactly one of rttType and perfType is expected. The id and type parameters
	 * must already be bound by the caller.
	 */
	private void addSubResult(PreparedStatement stmtInsertDetails, BufferBloatResult result,
							  BufferBloatRTTType rttType, BufferBloatPerformanceType perfType, long resultId,
							  ObjectMapper mapper) throws SQLException, JacksonException {
		if (result == null) {
			throw new SQLException("Missing result to store data from!");
		}
		if (rttType == null && perfType == null) {
			throw new SQLException("Missing data type to store!");
		}

		// add the name column
		final String name = rttType != null ? rttType.name() : perfType.name();
		stmtInsertDetails.setString(2, name);

		// add the value column
		String value = null;
		if (rttType != null) {
			BufferBloatRTTResult data = result.getRttResults().get(rttType);
			value = data != null ? mapper.writeValueAsString(data) : null;
		} else {
			BufferBloatPerformanceResult data = result.getPerformanceResults().get(perfType);
			value = data != null ? mapper.writeValueAsString(data) : null;
		}

		String fValue = value;	// for the below Supplier function
		LOGGER.trace(() -> format("Store bufferbloat detail: [%d, '%s', '%s', '%s']", resultId, name, "s",
			fValue));
		// A missing sub-result inserts no row; setNull only clears the parameter. For example,
		// with no RESULT_UPLOAD entry, the reloaded result's performance map simply lacks that
		// key.
		if (value != null) {
			stmtInsertDetails.setString(4, value);
			stmtInsertDetails.executeUpdate();
		} else {
			stmtInsertDetails.setNull(4, Types.VARCHAR);
			LOGGER.trace("The value for the performance result detail '{}' (Type '{}') was 'null'!",
				() -> name, () -> "s");
		}
	}

	/**
	 * Writes one entry of detailsToStore. The name and type letter come from the entry, and the
	 * value is taken from the result's details map and converted by getValueAsString. If the
	 * conversion gives null, no row is inserted.
	 */
	private void fillInsertDetailsStatementAndExecute(PreparedStatement stmtInsertDetails, BufferBloatResult result,
													  Map.Entry<String, String> entry,
													  long resultId) throws SQLException {
		final String type = entry.getValue();
		stmtInsertDetails.setString(2, entry.getKey());
		stmtInsertDetails.setString(3, type);

		final String value = getValueAsString(result, type, entry.getKey());

		LOGGER.trace(() -> format("Store performance detail: [%d, '%s', '%s', '%s']", resultId, entry.getKey(),
			type, value));
		if (value != null) {
			stmtInsertDetails.setString(4, value);
			stmtInsertDetails.executeUpdate();
		} else {
			stmtInsertDetails.setNull(4, Types.VARCHAR);
			LOGGER.trace("The value for the performance result detail '{}' (Type '{}') was 'null'!",
				entry::getKey, () -> type);
		}
	}

	/**
	 * Converts a details entry into the text form that addDetailsToBufferBloatResult can parse for
	 * the given letter, or returns null when it cannot. For "b", Integer 1 gives "true", 2 gives
	 * "false" and the string "yes" gives "false". For "d", Integer 3 gives "3.0". For "l", Double
	 * 2.9 gives "2", because longValue truncates. A missing key or a value of the wrong kind logs
	 * a warning and gives null. An unknown letter gives null without a warning.
	 */
	private String getValueAsString(BufferBloatResult result, final String type, final String name) {
		String value;
		String incompatibleMsg = "Incompatible type to parse value '{}' for key '{}' as type '{}'.";
		Object v = result.getDetails().get(name);
		switch (type) {
			case "b" -> {
				v = result.getDetails().get(name);
				if (v instanceof Number n) {
					value = (n.longValue() == 1) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
				} else if (v instanceof String s) {
					value = "" + Boolean.parseBoolean(s);
				} else if (v instanceof Boolean b) {
					value = b.toString();
				} else {
					LOGGER.warn(incompatibleMsg, v, name, type);
					value = null;
				}
			}
			case "d" -> {
				if (v instanceof Number n) {
					value = "" + n.doubleValue();
				} else if (v instanceof String s) {
					try {
						value = "" + Double.parseDouble(s);
					} catch (NumberFormatException e) {
						LOGGER.warn("Couldn't parse value '{}' for key '{}'.", v, name);
						value = null;
					}
				} else {
					LOGGER.warn(incompatibleMsg, v, name, type);
					value = null;
				}
			}
			case "l" -> {
				if (v instanceof Number n) {
					value = "" + n.longValue();
				} else if (v instanceof String s) {
					try {
						value = "" + Long.parseLong(s);
					} catch (NumberFormatException e) {
						LOGGER.warn("Couldn't parse value '{}' for key '{}'.", v, name);
						value = null;
					}
				} else {
					LOGGER.warn(incompatibleMsg, v, name, type);
					value = null;
				}
			}
			case "s" -> {
				if (v instanceof String s) {
					value = s;
				} else {
					LOGGER.warn(incompatibleMsg, v, name, type);
					value = null;
				}
			}
			default -> {
				value = null;
			}
		}

		return value;
	}

	/**
	 * Type "s" marks the value to be read back unchanged as a string.
	 */
	private void setTestDetailsString(Connection conn, long id, String key, String value) throws DAOException {
		setTestDetailsString(conn, "BufferBloat DB:", id, key, value,
			List.of("bufferbloat_details", "id", "name",
				"type", "value", "s"));
	}

	/**
	 * Type "l" makes the reader parse this value with Long.parseLong.
	 */
	private void setTestDetailsLong(Connection conn, long id, String key, long value) throws DAOException {
		setTestDetailsLong(conn, "BufferBloat DB:", id, key, value,
			List.of("bufferbloat_details", "id", "name",
				"type", "value", "l"));
	}
}
