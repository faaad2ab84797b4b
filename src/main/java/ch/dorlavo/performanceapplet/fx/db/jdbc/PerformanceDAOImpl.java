/*
 * Reads and writes download, upload and round-trip measurements over JDBC, with settings kept in a
 * separate preferences database through inherited BaseDAO helpers. A fixed set of summary values
 * lives in a results table, and any number of extra values live in a result_details table as
 * name/type/value rows keyed by the result id. Reads build one PerformanceDetails per results row,
 * can fill it from its detail rows, and link neighbouring rows through id.previous and id.next.
 * Writes insert the summary row, find its id, then insert one detail row per entry of the typed
 * key list from getResultDetailsToStore. The one-letter type codes tie both directions together:
 * they decide how a stored string is parsed on read and how a value is formatted on write.
 */
package ch.dorlavo.performanceapplet.fx.db.jdbc;

import ch.dorlavo.performanceapplet.fx.db.DAOException;
import ch.dorlavo.performanceapplet.fx.db.DeletionException;
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO;
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails;
import ch.dorlavo.uxtest.db.IPAddressType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Each public method takes its own connection from the matching DataSource and closes it through
 * try-with-resources, so no connection or statement outlives a call; after construction the only
 * instance state is the lazily built detail map.
 */
public class PerformanceDAOImpl extends BaseDAO implements PerformanceDAO {
	// Definitions for the detail table
   private static final String TYPE_BOOLEAN = "b";
   /**
    * These codes are written into result_details.type on insert and switched on when reading;
    * booleans have no separate in-memory form and travel as longs 1/0 (see
    * enrichTestDetailsObjectWithDetails and getValueAsString).
    */
   private static final String TYPE_LONG = "l";
   private static final String TYPE_DOUBLE = "d";
   private static final String TYPE_STRING = "s";

   /**
    * Two sources let preferences and measurement results live in different databases; every
    * preference method uses the first, every result method the second.
    */
   private final DataSource preferencesDataSource;
   private final DataSource resultsDataSource;

   /**
    * Built on the first call to getResultDetailsToStore and reused afterwards.
    */
   private Map<String, String> resultDetailsToStore = null;


   /**
    * Both sources are required up front, so later calls need no null check; the first missing one
    * decides which message the DAOException carries.
    */
   public PerformanceDAOImpl(final DataSource preferencesDataSource, final DataSource resultsDataSource) throws DAOException {
      if (preferencesDataSource == null) {
         throw new DAOException("No DataSource for general settings available!");
      }
      if (resultsDataSource == null) {
         throw new DAOException("No DataSource for performance results available!");
      }

      this.preferencesDataSource = preferencesDataSource;
      this.resultsDataSource = resultsDataSource;
   }

   /**
    * Every query in this class names its tables as literal strings, so an override would have
    * nothing to redirect.
    */
   @Override
   public void setOverrideTableName(String tableName) {
      // Not used
   }

   // **************************************************
   // **                Preferences                   **
   // **************************************************

   @Override
   public <T> T getPreference(final String name) throws DAOException {
      // Passes the preferences source, a "performance" label and a list of table and column names
      // that ends with the requested name; how these are combined is left to the inherited lookup.
      return getPreference(this.preferencesDataSource, "performance", name,
         List.of("type", "pref", "preferences", "name", name));
   }

   @Override
   public <T> T getPreferenceOrDefault(final String name, final T defaultValue) throws DAOException {
      // The default, save-on-miss and supplier variants all delegate unchanged to inherited
      // helpers and never touch the results source.
      return getPreferenceOrDefaultInternal(name, defaultValue);
   }

   @Override
   public <T> T getPreferenceOrSave(final String name, final T defaultValue) throws DAOException {
      return getPreferenceOrSaveInternal(name, defaultValue);
   }

   @Override
   public <T> T getPreferenceOrSave(final String name, final Supplier<T> defaultValueFunction) throws DAOException {
      return getPreferenceOrSaveInternal(name, defaultValueFunction);
   }

   @Override
   public <T> boolean setPreference(final String name, final T pref) throws DAOException {
      // Three name lists go to the inherited writer, each starting with the preferences table, in
      // three different column orders; they must stay in step with the names used by
      // getPreference.
      return setPreference(this.preferencesDataSource, "performance", name, pref,
         List.of("type", "pref", "preferences", "name", name),
         List.of("preferences", "name", "type", "pref"),
         List.of("preferences", "pref", "name"));
   }

   @Override
   public void logPreferences(final Logger logger) throws DAOException {
      // Only the preferences source is logged; result data never reaches the logger here.
      logPreferences(this.preferencesDataSource, "Performance", "preferences", logger);
   }


   // **************************************************
   // **              Measurement Results             **
   // **************************************************


   @Override
   public List<PerformanceDetails> getAllResults(final boolean loadDetails) throws DAOException {
      // No filter, no limit, newest first.
      return getResults(null, null, null, loadDetails, true);
   }

   /**
    * where may be a bare condition or may start with WHERE; whereArgs bind its placeholders in
    * order, limit caps the row count when positive, loadDetails adds one detail query per row, and
    * sortDesc flips both the id order and the direction of the neighbour links.
    */
   @Override
   public List<PerformanceDetails> getResults(final String where, final List<?> whereArgs, final Integer limit,
                                              final boolean loadDetails, final boolean sortDesc) throws DAOException {
      // Counting '?' characters catches a mismatched argument list before any connection is
      // opened: "s_id = ? AND date > ?" needs exactly two arguments, and one or three throw. A
      // filter without '?' skips the check even when arguments are given.
      final long parameter = where == null ? 0 : where.chars().filter(c -> c == '?').count();
      if (parameter > 0 && parameter != (whereArgs == null ? 0 : whereArgs.size())) {
         final String args = whereArgs == null ? "" : whereArgs.stream().map(Object::toString).collect(Collectors.joining(", "));

         throw new DAOException("Not all WHERE parameter are initialized: " + where + " -> " + args);
      }

      String sqlResults = format("SELECT * FROM %s r", "results");
      // A missing keyword is added, so "s_id = 3" becomes "SELECT * FROM results r WHERE s_id =
      // 3", while " where s_id = 3" is stripped and kept as is; the check ignores case. Conditions
      // can refer to the alias r.
      if (where != null && !where.isEmpty()) {
         final String stripped = where.strip();
         sqlResults += " " + (!stripped.toLowerCase().startsWith("where") ? "WHERE " + stripped : stripped);
      }
      // This runs before ORDER BY and LIMIT are appended, so it only sees the filter part of the
      // query.
      sqlResults = updateSQLQueryWithListArguments(sqlResults, whereArgs);
      // Example: sortDesc true and limit 10 give "... ORDER BY r.id DESC LIMIT 10"; a null or
      // non-positive limit adds nothing.
      sqlResults = format("%s ORDER BY r.%s %s", sqlResults, "id", sortDesc ? "DESC" : "ASC");
      if (limit != null && limit > 0) {
         sqlResults = format("%s LIMIT %d", sqlResults, limit);
      }

      // Prepared once and rebound for each result row inside the loop; detail rows carry the id of
      // their result row.
      final String sqlDetails = format("SELECT %s, %s, %s FROM %s WHERE %s=?", "name", "type", "value",
         "result_details", "id");

      final List<PerformanceDetails> results = new ArrayList<>();
      // All statements share one connection, so the per-row detail queries run while the outer
      // result set is still open.
      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmtResults = conn.prepareStatement(sqlResults);
           final PreparedStatement stmtDetails = conn.prepareStatement(sqlDetails)) {

         // Binds whereArgs to the final query text; it has to run after the statement is prepared
         // and before executeQuery.
         setStatementParametersFromWhereArguments(stmtResults, whereArgs);

         final ResultSet rsResults = stmtResults.executeQuery();
         // A result with no columns in its metadata counts as nothing defined and yields the empty
         // list without reading rows.
         if (rsResults.getMetaData().getColumnCount() < 1) {
            rsResults.close();
            LOGGER.debug(() -> "No performance results where found. Returning an empty list.");
            return results; // No ResultSet, nothing at all defined -> return empty result
         }

         // Holds the row before the current one so each pair of neighbours can be linked in both
         // directions.
         PerformanceDetails lastResult = null;
         while (rsResults.next()) {
            final PerformanceDetails result = buildPerformanceDetailsObject(rsResults);
            // In DESC order with ids 5, 4, 3, reaching 4 sets id.previous=4 on row 5 and id.next=5
            // on row 4; in ASC order with 3, 4, 5 the keys swap, so id.previous always points to
            // the lower id. The first and last rows each keep one link unset.
            if (lastResult != null) {
               lastResult.putLong(sortDesc ? "id.previous" : "id.next", result.getNullableLong("id"));
               result.putLong(sortDesc ? "id.next" : "id.previous", lastResult.getNullableLong("id"));
            }
            lastResult = result;
            // Linking above happens before this skip, so neighbour ids are present even when
            // details are not loaded.
            if (!loadDetails) {
               results.add(result);
               continue;
            }

            final long resultId = result.getLong("id");
            // Only parameter 1 exists, so overwriting it each iteration is enough and no
            // clearParameters call is needed.
            stmtDetails.setLong(1, resultId);
            final ResultSet rsDetails = stmtDetails.executeQuery();
            // A result with columns but no detail rows simply adds nothing to the object.
            if (rsDetails.getMetaData().getColumnCount() > 0) {
               enrichTestDetailsObjectWithDetails(rsDetails, result);
            } else {
               LOGGER.debug("No performance result details where found for Result ID {}", () -> resultId);
            }
            rsDetails.close();

            results.add(result);
         }
         rsResults.close();

         return results;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   /**
    * Maps results columns to keys: date to testTimestamp, s_id to testSeriesId, m_id to
    * testTestId, and the d_, u_ and rtt_ columns to the download, upload and rtt keys. Everything
    * is read with getLong, so an SQL NULL arrives as 0; the cursor must already be on a row and is
    * not advanced here.
    */
   private PerformanceDetails buildPerformanceDetailsObject(final ResultSet rsResults) throws SQLException {
      final PerformanceDetails result = new PerformanceDetails();

      final long resultId = rsResults.getLong("id");
      result.putLong("id", resultId);
      result.putLong("testTimestamp", rsResults.getLong("date"));
      result.putLong("testSeriesId", rsResults.getLong("s_id"));
      result.putLong("testTestId", rsResults.getLong("m_id"));
      result.putLong("downloadMaximum", rsResults.getLong("d_max"));
      result.putLong("downloadAverage", rsResults.getLong("d_avg"));
      result.putLong("uploadMaximum", rsResults.getLong("u_max"));
      result.putLong("uploadAverage", rsResults.getLong("u_avg"));
      result.putLong("rttMinimum", rsResults.getLong("rtt_min"));
      result.putLong("rttAverage", rsResults.getLong("rtt_avg"));

      return result;
   }

   /**
    * Reads columns by position in the order name, type, value fixed by the detail query. The type
    * code picks the parse: "l" with "42" stores 42, "b" with "true" in any case stores 1 and any
    * other text 0, and an unknown code is skipped. A malformed number throws
    * NumberFormatException, which is not an SQLException and so propagates unwrapped rather than
    * as DAOException.
    */
   private void enrichTestDetailsObjectWithDetails(final ResultSet rsDetails, final PerformanceDetails result)
      throws SQLException {
      while (rsDetails.next()) {
         final String name = rsDetails.getString(1);
         final String type = rsDetails.getString(2);
         final String value = rsDetails.getString(3);
         switch (type) {
            case TYPE_STRING:
               result.putString(name, value);
               break;
            case TYPE_LONG:
               result.putLong(name, Long.parseLong(value));
               break;
            case TYPE_DOUBLE:
               result.putDouble(name, Double.parseDouble(value));
               break;
            case TYPE_BOOLEAN:
               result.putLong(name, Boolean.parseBoolean(value) ? 1L : 0L);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Values are read with getInt, so an SQL NULL series shows up as 0; order is whatever the
    * database returns, since no ORDER BY is given.
    */
   @Override
   public List<Integer> getDistinctSeries() throws DAOException {
      final String sql = format("SELECT DISTINCT %s FROM %s", "s_id", "results");

      final ArrayList<Integer> results = new ArrayList<>();
      // The inner try closes the statement before returning and the outer one closes the
      // connection, including on the early empty return.
      try (final Connection conn = this.resultsDataSource.getConnection()) {
         try (final PreparedStatement stmtResults = conn.prepareStatement(sql)) {

            final ResultSet rsResults = stmtResults.executeQuery();
            if (rsResults.getMetaData().getColumnCount() < 1) {
               rsResults.close();
               LOGGER.debug(() -> "No performance results where found. Returning an empty list.");
               return results; // No ResultSet, nothing at all defined -> return empty result
            }

            while (rsResults.next()) {
               results.add(rsResults.getInt(1));
            }
         }
         return results;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   @Override
   public List<String> getDistinctConnectionTypes() throws DAOException {
      // The name filter is a literal in the SQL text, giving WHERE name = 'connectionType'; no
      // parameters are bound, and an SQL NULL value comes back as a null element.
      final String sql = format("SELECT DISTINCT %s FROM %s WHERE %s = '%s'", "value", "result_details", "name",
         "connectionType");

      final ArrayList<String> results = new ArrayList<>();
      try (final Connection conn = this.resultsDataSource.getConnection()) {
         try (final PreparedStatement stmtResults = conn.prepareStatement(sql)) {

            final ResultSet rsResults = stmtResults.executeQuery();
            if (rsResults.getMetaData().getColumnCount() < 1) {
               rsResults.close();
               LOGGER.debug(() -> "No performance results where found. Returning an empty list.");
               return results; // No ResultSet, nothing at all defined -> return empty result
            }

            while (rsResults.next()) {
               results.add(rsResults.getString(1));
            }
         }
         return results;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   @Override
   public Pair<Long, Long> getFirstAndLastMeasurementTimestamp() throws DAOException {
      // On an empty table MIN and MAX still yield one row of NULLs, which getLong turns into 0, so
      // callers get (0, 0); the fallback after the if returns the same pair.
      final String sql = "SELECT min(date), max(date) FROM results";

      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmt = conn.prepareStatement(sql)) {
         final ResultSet rs = stmt.executeQuery();
         if (rs.next()) {
            return new Pair<>(rs.getLong(1), rs.getLong(2));
         }
         return new Pair<>(0L, 0L);
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   @Override
   public List<String> getDistinctReferenceSystems() throws DAOException {
      // Blank values are filtered in SQL and empty strings again in Java; results are sorted by
      // the alias, so the list comes back in ascending order.
      final String sql = "SELECT DISTINCT value as referenceSystem FROM result_details WHERE name = ? "
         + "AND value IS NOT NULL AND TRIM(value) != '' ORDER BY referenceSystem ASC";
      final ArrayList<String> result = new ArrayList<>();

      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmt = conn.prepareStatement(sql)) {
         // The single placeholder selects the detail rows stored under testServerName.
         stmt.setString(1, "testServerName");

         try (final ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
               final String refSystem = rs.getString("referenceSystem");
               if (refSystem != null && !refSystem.isEmpty()) {
                  result.add(refSystem);
               }
            }
         }
      } catch (final SQLException e) {
         throw new DAOException("Error fetching distinct reference systems: " + e.getMessage(), e);
      }

      return result;
   }

   @Override
   public List<IPAddressType> getDistinctIPAddressTypes() throws DAOException {
      // In the format string %% produces a literal %, so the first test reads LIKE '%.%.%.%'. A
      // value with at least three dots and no colon counts as IPv4, any colon makes it IPv6,
      // anything else is unknown; since 'testServerIP' has no wildcard, that LIKE acts as an
      // equality test. DISTINCT leaves at most one row per label.
      final String sql = format("SELECT DISTINCT CASE "
            + "WHEN rd.%s LIKE '%%.%%.%%.%%' AND rd.%s NOT LIKE '%%:%%' THEN 'IPv4' "
            + "WHEN rd.%s LIKE '%%:%%' THEN 'IPv6' "
            + "ELSE 'unknown' END AS ip_version FROM %s rd "
            + "WHERE rd.%s LIKE '%s' AND rd.%s IS NOT NULL AND TRIM(rd.%s) <> ''",
         "value", "value", "value", "result_details", "name", "testServerIP", "value", "value");
      return getDistinctIPAddressTypes(this.resultsDataSource, sql);
   }

   @Override
   public Long countAllResults() throws DAOException {
      // Counts every row of the results table.
      return countResults(null, null);
   }

   /**
    * Builds the same filter as getResults, with the same '?' count check and WHERE handling, but
    * adds no ORDER BY or LIMIT, so the count ignores paging; 0 is returned when no row comes back.
    */
   @Override
   public Long countResults(final String where, final List<?> whereArgs) throws DAOException {
      final long parameter = where == null ? 0 : where.chars().filter(c -> c == '?').count();
      if (parameter > 0 && parameter != (whereArgs == null ? 0 : whereArgs.size())) {
         final String args = whereArgs == null ? "" : whereArgs.stream().map(Object::toString).collect(Collectors.joining(", "));

         throw new DAOException("Not all WHERE parameter are initialized: " + where + " -> " + args);
      }

      String sqlResults = format("SELECT count(*) FROM %s r", "results");
      if (where != null && !where.isEmpty()) {
         final String stripped = where.strip();
         sqlResults += " " + (!stripped.toLowerCase().startsWith("where") ? "WHERE " + stripped : stripped);
      }
      sqlResults = updateSQLQueryWithListArguments(sqlResults, whereArgs);

      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmtResults = conn.prepareStatement(sqlResults)) {

         setStatementParametersFromWhereArguments(stmtResults, whereArgs);

         final ResultSet rsResults = stmtResults.executeQuery();
         long result = 0;
         if (rsResults.next()) {
            result = rsResults.getLong(1);
         }
         rsResults.close();

         return result;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   /**
    * Key list written by addResults, each key with the type code that decides how its value is
    * formatted; keys outside it are never stored, whatever the object holds. The TreeMap iterates
    * in natural String order, which puts uppercase first ("UserAgent" before "appVersion"), so
    * detail rows are inserted in that order rather than as listed. Being protected, a subclass can
    * return a different map.
    */
   protected Map<String, String> getResultDetailsToStore() {
      if (this.resultDetailsToStore == null) {
         // Filled once; later calls return the same mutable instance, so a change made by a caller
         // persists for this DAO.
         this.resultDetailsToStore = new TreeMap<>();

         this.resultDetailsToStore.put("appVersion", TYPE_STRING);
         this.resultDetailsToStore.put("userId", TYPE_LONG);
         this.resultDetailsToStore.put("geoLocation", TYPE_STRING);
         this.resultDetailsToStore.put("testServerName", TYPE_STRING);
         this.resultDetailsToStore.put("testServerDomain", TYPE_STRING);
         this.resultDetailsToStore.put("testServerPort", TYPE_LONG);
         this.resultDetailsToStore.put("testServerIP", TYPE_STRING);
         this.resultDetailsToStore.put("testServerCountry", TYPE_STRING);
         this.resultDetailsToStore.put("reachabilityStatus", TYPE_STRING);
         this.resultDetailsToStore.put("vpnDetection.result", TYPE_STRING);
         this.resultDetailsToStore.put("connectionType", TYPE_STRING);
         this.resultDetailsToStore.put("deviceIP", TYPE_STRING);
         this.resultDetailsToStore.put("externalIP", TYPE_STRING);
         this.resultDetailsToStore.put("clientISPName", TYPE_STRING);
         this.resultDetailsToStore.put("clientISPDomain", TYPE_STRING);
         this.resultDetailsToStore.put("downloadDuration", TYPE_LONG);
         this.resultDetailsToStore.put("downloadDataInterval", TYPE_LONG);
         this.resultDetailsToStore.put("uploadDuration", TYPE_LONG);
         this.resultDetailsToStore.put("uploadDataInterval", TYPE_LONG);
         this.resultDetailsToStore.put("fctResult", TYPE_LONG);
         this.resultDetailsToStore.put("downloadMinimum", TYPE_LONG);
         this.resultDetailsToStore.put("downloadResults", TYPE_STRING);
         this.resultDetailsToStore.put("downloadStreamInfo", TYPE_STRING);
         this.resultDetailsToStore.put("downloadedBytes", TYPE_LONG);
         this.resultDetailsToStore.put("uploadMinimum", TYPE_LONG);
         this.resultDetailsToStore.put("uploadResults", TYPE_STRING);
         this.resultDetailsToStore.put("uploadStreamInfo", TYPE_STRING);
         this.resultDetailsToStore.put("uploadedBytes", TYPE_LONG);
         this.resultDetailsToStore.put("uploadServerAverage", TYPE_LONG);
         this.resultDetailsToStore.put("uploadServerMaximum", TYPE_LONG);
         this.resultDetailsToStore.put("uploadServerMinimum", TYPE_LONG);
         this.resultDetailsToStore.put("uploadServerResults", TYPE_STRING);
         this.resultDetailsToStore.put("rttAverage.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttMinimum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttMaximum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttJitterAvg.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttJitterMin.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttJitterMax.nano", TYPE_LONG);
         this.resultDetailsToStore.put("rttPacketsSend", TYPE_LONG);
         this.resultDetailsToStore.put("rttPacketsLost", TYPE_LONG);
         this.resultDetailsToStore.put("icmpAverage", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpMinimum", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpMaximum", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpAverage.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpMinimum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpMaximum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpJitterAvg.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpJitterMin.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpJitterMax.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpPacketsSend", TYPE_LONG);
         this.resultDetailsToStore.put("icmpPacketsLost", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGatewayAverage", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpGatewayMinimum", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpGatewayMaximum", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpGatewayAverage.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGatewayMinimum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGatewayMaximum.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGatewayPacketloss", TYPE_DOUBLE);
         this.resultDetailsToStore.put("icmpGwJitterAvg.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGwJitterMin.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGwJitterMax.nano", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGwPacketsSend", TYPE_LONG);
         this.resultDetailsToStore.put("icmpGwPacketsLost", TYPE_LONG);
         this.resultDetailsToStore.put("dnsServer", TYPE_STRING);
         this.resultDetailsToStore.put("dnsIp", TYPE_STRING);
         this.resultDetailsToStore.put("dnsTarget", TYPE_STRING);
         this.resultDetailsToStore.put("dnsTargetIp", TYPE_STRING);
         this.resultDetailsToStore.put("dnsTime1st.nano", TYPE_LONG);
         this.resultDetailsToStore.put("dnsTime2nd.nano", TYPE_LONG);
         this.resultDetailsToStore.put("tracerouteData", TYPE_STRING);
         this.resultDetailsToStore.put("tracerouteRef", TYPE_LONG);
         // Boolean keys are held as longs in PerformanceDetails; they are written as
         // "true"/"false" and read back as 1/0.
         this.resultDetailsToStore.put("errorDuringTest", TYPE_BOOLEAN);
         this.resultDetailsToStore.put("uploadedToServer", TYPE_BOOLEAN);
         this.resultDetailsToStore.put("uploadNotPossible", TYPE_BOOLEAN);
         this.resultDetailsToStore.put("lastPhase", TYPE_STRING);
         this.resultDetailsToStore.put("tlsEnabled", TYPE_BOOLEAN);
         this.resultDetailsToStore.put("totalBytes", TYPE_LONG);
         this.resultDetailsToStore.put("appVersionCode", TYPE_STRING);
         this.resultDetailsToStore.put("java.runtime.version", TYPE_STRING);
         this.resultDetailsToStore.put("java.vm.vendor", TYPE_STRING);
         this.resultDetailsToStore.put("UserAgent", TYPE_STRING);
         this.resultDetailsToStore.put("os.name", TYPE_STRING);
         this.resultDetailsToStore.put("wifiRadioType", TYPE_STRING);
         this.resultDetailsToStore.put("wifiChannel", TYPE_LONG);
         this.resultDetailsToStore.put("networkInformation", TYPE_STRING);
         this.resultDetailsToStore.put("localAccessInfo", TYPE_STRING);
         this.resultDetailsToStore.put("hsiServer", TYPE_STRING);
      }

      return this.resultDetailsToStore;
   }

   /**
    * Writes one result on one connection in three steps: the summary row, the lookup of its id,
    * then one detail row per listed key. Returns false without touching the database for null or
    * empty data, and false when the insert changes no row or no id can be resolved; SQL errors
    * surface as DAOException.
    */
   @Override
   public boolean addResults(final PerformanceDetails result) throws DAOException {
      if (result == null || result.getData().isEmpty()) {
         LOGGER.debug(() -> "Cannot add performance result without any content!");
         return false;
      }

      LOGGER.trace("Store a performance results to the database: {}", () -> result);

      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmtInsertResult = conn.prepareStatement(getSqlInsertResult());
           final PreparedStatement stmtSelectResult = conn.prepareStatement(getSqlSelectResult());
           final PreparedStatement stmtSelectResultMax = conn.prepareStatement(getSqlSelectResultMax());
           final PreparedStatement stmtInsertDetails = conn.prepareStatement(getSqlInsertDetails())) {

         // Taken before the insert so the id of the new row can be bounded; the same value later
         // becomes id.previous on the stored object.
         final long maxResultIdBefore = getMaxResultId(stmtSelectResultMax);

         // Insert the basic result
         fillInsertResultStatement(stmtInsertResult, result);
         final int rsInsertResult = stmtInsertResult.executeUpdate();
         if (rsInsertResult == 0) {
            LOGGER.debug(() -> "Performance result was not inserted successfully");
            return false; // No rows updated
         }

         // Read again after the insert; with the select by date, series and test, getFinalResultId
         // settles the new id, and a -1 from it ends the method with false.
         final long maxResultIdAfter = getMaxResultId(stmtSelectResultMax);
         fillSelectResultStatement(stmtSelectResult, result);
         final long resultId = getFinalResultId(stmtSelectResult, maxResultIdBefore, maxResultIdAfter);
         if (resultId == -1) {
            return false;
         }

         // Now store the additional details
         final Map<String, String> toStore = getResultDetailsToStore();
         // Parameter 1, the result id, is bound once here; JDBC keeps parameter values across
         // executions, so each detail insert only resets name, type and value.
         if (toStore.size() > 0) {
            stmtInsertDetails.setLong(1, resultId);

            for (final Map.Entry<String, String> entry : toStore.entrySet()) {
               fillInsertDetailsStatementAndExecute(stmtInsertDetails, result, entry, resultId);
            }
         }

         // On success the caller's object is updated in place: id holds the new row's id and
         // id.previous the largest id that existed before it.
         result.putLong("id.previous", maxResultIdBefore);
         result.putLong("id", resultId);
         return true;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   /**
    * Positions follow the column list in getSqlInsertResult: date, s_id, m_id, d_max, d_avg,
    * u_max, u_avg, rtt_min, rtt_avg; reordering one side without the other shifts values into the
    * wrong columns.
    */
   private void fillInsertResultStatement(final PreparedStatement stmtInsertResult, final PerformanceDetails result)
      throws SQLException {
      stmtInsertResult.setLong(1, result.getLong("testTimestamp"));
      stmtInsertResult.setLong(2, result.getLong("testSeriesId"));
      stmtInsertResult.setLong(3, result.getLong("testTestId"));
      stmtInsertResult.setLong(4, result.getLong("downloadMaximum"));
      stmtInsertResult.setLong(5, result.getLong("downloadAverage"));
      stmtInsertResult.setLong(6, result.getLong("uploadMaximum"));
      stmtInsertResult.setLong(7, result.getLong("uploadAverage"));
      stmtInsertResult.setLong(8, result.getLong("rttMinimum"));
      stmtInsertResult.setLong(9, result.getLong("rttAverage"));
   }

   /**
    * Binds the date, series and test triple that serves as the lookup key for the id, the same key
    * getResultId uses.
    */
   private void fillSelectResultStatement(final PreparedStatement stmtSelectResult, final PerformanceDetails result)
      throws SQLException {
      stmtSelectResult.setLong(1, result.getLong("testTimestamp"));
      stmtSelectResult.setLong(2, result.getLong("testSeriesId"));
      stmtSelectResult.setLong(3, result.getLong("testTestId"));
   }

   /**
    * Inverse of the read conversion: "l" gives Long.toString, so 42 becomes "42", "d" gives
    * Double.toString, and "b" maps 0 to "false" and any other long, including -1, to "true". "s"
    * returns the stored string as is, so a null string stays null, as does any unknown code; both
    * lead to no detail row.
    */
   private String getValueAsString(final PerformanceDetails result, final String type, final String name) {
      final String value;
      switch (type) {
         case TYPE_STRING:
            value = result.getString(name);
            break;
         case TYPE_LONG:
            value = Long.toString(result.getLong(name));
            break;
         case TYPE_DOUBLE:
            value = Double.toString(result.getDouble(name));
            break;
         case TYPE_BOOLEAN:
            value = result.getLong(name) == 0 ? Boolean.FALSE.toString() : Boolean.TRUE.toString();
            break;
         default:
            value = null;
            break;
      }
      return value;
   }

   /**
    * Positions 2 to 4 are name, type and value as in getSqlInsertDetails, position 1 having been
    * bound by the caller. Only a non-null value runs the insert, so a key without a value leaves
    * no row; the else branch only resets slot 4 and executes nothing.
    */
   private void fillInsertDetailsStatementAndExecute(final PreparedStatement stmtInsertDetails,
                                                     final PerformanceDetails result, final Map.Entry<String, String> entry, final long resultId)
      throws SQLException {
      final String type = entry.getValue();
      stmtInsertDetails.setString(2, entry.getKey());
      stmtInsertDetails.setString(3, type);

      final String value = getValueAsString(result, type, entry.getKey());
      LOGGER.trace(() -> format("Store performance detail: [%d, '%s', '%s', '%s']", resultId,
         entry.getKey(), type, value));
      if (value != null) {
         stmtInsertDetails.setString(4, value);

         stmtInsertDetails.executeUpdate();
      } else {
         stmtInsertDetails.setNull(4, Types.VARCHAR);
         LOGGER.trace("The value for the performance result detail '{}' (Type '{}') was 'null'!",
            () -> entry.getKey(), () -> type);
      }
   }

   /**
    * Fills the given object in place from its stored detail rows, taking the id from the object or
    * finding it by date, series and test. Returns false only when the detail query reports no
    * columns; finding no rows still returns true.
    */
   @Override
   public boolean updateDetails(final PerformanceDetails result) throws DAOException {
      LOGGER.trace(() -> "Get all performance results from the database.");

      // Same lookup key and text as getSqlSelectResult.
      final String sqlSelectResult = format("SELECT %s FROM %s WHERE %s=? AND %s=? AND %s=?", "id",
         "results", "date", "s_id", "m_id");
      final String sqlDetails = format("SELECT %s, %s, %s FROM %s WHERE id=?", "name", "type", "value",
         "result_details", "id");

      try (final Connection conn = this.resultsDataSource.getConnection();
           final PreparedStatement stmtSelectResult = conn.prepareStatement(sqlSelectResult);
           final PreparedStatement stmtDetails = conn.prepareStatement(sqlDetails)) {
         final long resultId = getResultId(stmtSelectResult, result);

         stmtDetails.setLong(1, resultId);
         final ResultSet rsDetails = stmtDetails.executeQuery();
         if (rsDetails.getMetaData().getColumnCount() <= 0) {
            LOGGER.debug("No performance result details where found for Result ID {}", () -> resultId);
            return false;
         }
         enrichTestDetailsObjectWithDetails(rsDetails, result);
         rsDetails.close();

         return true;
      } catch (final SQLException e) {
         throw new DAOException(e);
      }
   }

   /**
    * Writes one string detail for an existing result id; the list names the detail table, its id,
    * name, type and value columns, then the type code stored with the row.
    */
   @Override
   public void setTestDetailsString(final long id, final String key, final String value) throws DAOException {
      setTestDetailsString(this.resultsDataSource, "Performance DB:", id, key, value,
         List.of("result_details", "id", "name", "type", "value", TYPE_STRING));
   }

   /**
    * Same as the string variant but tagged with the long code, so
    * enrichTestDetailsObjectWithDetails parses it back with Long.parseLong.
    */
   @Override
   public void setTestDetailsLong(final long id, final String key, final long value) throws DAOException {
      setTestDetailsLong(this.resultsDataSource, "Performance DB:", id, key, value,
         List.of("result_details", "id", "name", "type", "value", TYPE_LONG));
   }

   @Override
   public boolean deleteResult(final long id) throws DeletionException {
      // A single id goes through the batch path; true when at least one row is reported deleted.
      return deleteResults(List.of(id)) > 0;
   }

   @Override
   public int deleteResults(final List<Long> ids) throws DeletionException {
      // Both tables are named, each with its id column; the count returned is the one from the
      // inherited helper.
      return deleteResults(this.resultsDataSource, ids,
         "result_details", "id", "results", "id");
   }

   /**
    * Prefers a positive id already on the object; otherwise looks it up by the date, series and
    * test triple and takes the first match. With no match the non-positive value stays, -1 when id
    * was absent, and the caller then queries details with it.
    */
   private long getResultId(final PreparedStatement stmtSelectResult, final PerformanceDetails result)
      throws SQLException {
      long resultId = result.getLong("id", -1L); // This value might be set
      if (resultId <= 0) { // Else try to fetch it via TS
         stmtSelectResult.setLong(1, result.getLong("testTimestamp"));
         stmtSelectResult.setLong(2, result.getLong("testSeriesId"));
         stmtSelectResult.setLong(3, result.getLong("testTestId"));
         final ResultSet rsSelectResult = stmtSelectResult.executeQuery();
         if (rsSelectResult.next()) {
            LOGGER.debug(() -> "The performance results ID was not part of the object. Trying to fetch by TS, SeriesID and TestID.");
            resultId = rsSelectResult.getLong(1);
         }
         rsSelectResult.close();
      }
      return resultId;
   }


   /**
    * Nine placeholders in the order bound by fillInsertResultStatement; id is left out of the
    * column list, which is why addResults has to look it up after inserting.
    */
   private static String getSqlInsertResult() {
      return format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
         "results", "date", "s_id", "m_id",
         "d_max", "d_avg",
         "u_max", "u_avg",
         "rtt_min", "rtt_avg");
   }

   /**
    * Queried before and after each insert in addResults to bound the new id.
    */
   private static String getSqlSelectResultMax() {
      return format("SELECT MAX(%s) FROM %s", "id", "results");
   }

   private static String getSqlSelectResult() {
      return format("SELECT %s FROM %s WHERE %s=? AND %s=? AND %s=?", "id", "results", "date", "s_id",
         "m_id");
   }

   /**
    * Column order id, name, type, value matches the positions bound by addResults and
    * fillInsertDetailsStatementAndExecute.
    */
   private static String getSqlInsertDetails() {
      return format("INSERT INTO %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)", "result_details", "id",
         "name", "type", "value");
   }
}
