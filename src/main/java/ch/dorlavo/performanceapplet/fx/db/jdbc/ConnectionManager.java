/*
 * Creates and hands out three pooled SQLite data sources, for settings, performance results and
 * buffer bloat, each backed by a file in the user's home under .dorlavo/performance. init() builds
 * every source that is still null and runs its CREATE statements. If the preferences migration
 * fails, it points preferences at the results database. It then applies schema migrations unless a
 * resource flag turns them off. Each getter calls init() only when its own source is null, so the
 * first getter call sets up all three at once. tryInitDataSource uses the same builder for an
 * arbitrary file and leaves the static fields untouched.
 */
package ch.dorlavo.performanceapplet.fx.db.jdbc;

import ch.dorlavo.library.desktop.core.res.Resource;
import ch.dorlavo.performanceapplet.fx.db.DAOException;
import ch.dorlavo.performanceapplet.fx.db.definition.Tables;
import ch.dorlavo.uxtest.db.DataSourceHolder;
import ch.dorlavo.uxtest.db.MigrationData;
import ch.dorlavo.uxtest.db.MigrationRunner;
import ch.dorlavo.uxtest.db.MigrationTarget;
import ch.dorlavo.uxtest.db.PreferencesMigrationHelper;
import ch.dorlavo.uxtest.res.ResourceImplKt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sqlite.SQLiteConfig;
import org.sqlite.javax.SQLiteConnectionPoolDataSource;

/**
 * Holds one pooled SQLite data source per database file under the user's .dorlavo/performance
 * directory. Each getter runs init() on first use, and init() builds all three sources, not only
 * the one requested.
 */
public class ConnectionManager {

    private static final Logger LOGGER = LogManager.getLogger(ConnectionManager.class.getName());

    /**
     * After a failed preferences migration this field points at the same object as
     * resultsDataSource, so preference reads and writes then go to performance.db.
     */
    private static SQLiteConnectionPoolDataSource preferencesDataSource = null;
    private static SQLiteConnectionPoolDataSource resultsDataSource = null;
    private static SQLiteConnectionPoolDataSource bufferBloatDataSource = null;

    /**
     * Private so the class is used only through its static members.
     */
    private ConnectionManager() {}

    /**
     * Initialise the databases with default config.
     *
     * @throws DAOException if a database connection couldn't be established.
     */
    public static void init() throws DAOException {

        init(null);

    }

    /**
     * Initialise the databases with custom config.
     *
     * @param props Config properties.
     * @throws DAOException if a database connection couldn't be established.
     */
    public static void init(Properties props) throws DAOException {

        LOGGER.info("Initiating connection to the local databases.");

        // Every database path is built under the home directory, so a missing or empty value stops
        // init() with a DAOException before any file or source is created.
        String userHome = System.getProperty("user.home");

        if (userHome == null || userHome.isEmpty()) {
            throw new DAOException("Could not determine the current user's home!");
        }

        // The mkdirs() result is ignored, so a directory that cannot be created is only noticed
        // later, when opening a connection fails and is wrapped in a DAOException.
        File dbPath = new File(userHome + "/.dorlavo/performance/");
        if (!dbPath.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dbPath.mkdirs();
        }

        // Existence is checked before any source is built, because opening a connection creates
        // the file; these flags describe the disk as it was before this call.
        boolean preferenceExists = dbFileExists(userHome, "settings.db");
        boolean resultsExists = dbFileExists(userHome, "performance.db");
        boolean bufferBloatExists = dbFileExists(userHome, "bufferbloat.db");

        if (!preferenceExists && !resultsExists && !bufferBloatExists) {
            LOGGER.trace(() -> "Fresh start. Create all required databases.");
        }
        // The null checks let init() be called again without rebuilding sources, but the migration
        // check and the migration run below still execute on every call.
        if (preferencesDataSource == null) {
            // The DDL runs on every build, even when settings.db already exists, so these
            // statements must succeed against existing tables or init() throws.
            preferencesDataSource = initDataSource(userHome, "settings.db",
                                                   Tables.Preferences.SQL_CREATE,
                                                   Tables.Migration.SQL_CREATE);
        }
        if (resultsDataSource == null) {
            resultsDataSource = initDataSource(userHome, "performance.db",
                                               Tables.Results.SQL_CREATE,
                                               Tables.ResultDetails.SQL_CREATE,
                                               Tables.Migration.SQL_CREATE);
        }
        if (bufferBloatDataSource == null) {
            bufferBloatDataSource = initDataSource(userHome, "bufferbloat.db",
                                                   Tables.BufferBloatPreferences.SQL_CREATE,
                                                   Tables.BufferBloat.SQL_CREATE,
                                                   Tables.BufferBloatDetails.SQL_CREATE,
                                                   Tables.Migration.SQL_CREATE);
        }

        /* Do a basic preference migration in case of dedicated DB file spawn */
        PreferencesMigrationHelper helper = new PreferencesMigrationHelper(preferencesDataSource,
                                                                           resultsDataSource);
        // Example: first start with performance.db on disk but no settings.db gives true on the
        // first clause. If doFullMigration() then returns false, preferences fall back to the
        // results source and the new settings file is deleted.
        if ((!preferenceExists && resultsExists) ||
                (!helper.preferencesPresent() && helper.resultsHasPreferences())) {
            if (!helper.doFullMigration()) {
                preferencesDataSource = resultsDataSource;
                // The boolean result is ignored; a failed delete is only logged inside
                // removeDbFile.
                removeDbFile(userHome, "settings.db");
            }
        }

        // When disable.dbMigrations resolves to true, init() returns after the tables are created
        // but before the MigrationRunner is applied to all three sources.
        Resource res = ResourceImplKt.createResource(false, false);
        Boolean noMigration = res.getBoolean("disable.dbMigrations", false);
        // Boolean.TRUE.equals treats a null result as false, so migrations run unless the flag is
        // explicitly true.
        if (Boolean.TRUE.equals(noMigration)) {
            LOGGER.warn("Migrations are deactivated via override property!");
            return;
        }

        (new MigrationRunner(new DataSourceHolder(
                MigrationTarget.ALL,
                preferencesDataSource,
                resultsDataSource,
                bufferBloatDataSource
        ), MigrationData.getMigrations(), 4)).applyMigrations(false);
    }

    /**
     * Get the preferences data source.
     *
     * @return The preferences data source.
     * @throws DAOException
     */
    public static DataSource getPreferencesDataSource() throws DAOException {
        // A DAOException from init() propagates to the caller, and after a migration fallback this
        // returns the results source.
        if(preferencesDataSource == null) {
            init();
        }

        return preferencesDataSource;
    }

    /**
     * Get a connection from the preferences data source.
     *
     * @return A database connection from the preferences data source.
     * @throws DAOException
     * @throws SQLException
     */
    public static Connection getPreferencesConnection() throws DAOException, SQLException {
        if (preferencesDataSource == null) {
            init();
        }

        // Each call takes a fresh connection from the pool, which the caller is expected to close.
        return preferencesDataSource.getConnection();
    }

    /**
     * Get the results data source.
     *
     * @return The results data source.
     * @throws DAOException
     */
    public static DataSource getResultsDataSource() throws DAOException {
        // Same lazy pattern, so the first call here also builds the preferences and buffer bloat
        // sources.
        if (resultsDataSource == null) {
            init();
        }

        return resultsDataSource;
    }

    /**
     * Get a connection from the results data source.
     *
     * @return A database connection from the results data source.
     * @throws DAOException
     * @throws SQLException
     */
    public static Connection getResultsConnection() throws DAOException, SQLException {
        if (resultsDataSource == null) {
            init();
        }

        return resultsDataSource.getConnection();
    }

    /**
     * Get the BufferBloat data source.
     *
     * @return The BufferBloat data source.
     * @throws DAOException
     */
    public static DataSource getBufferBloatDataSource() throws DAOException {
        if (bufferBloatDataSource == null) {
            init();
        }

        return bufferBloatDataSource;
    }

    /**
     * Get a connection from the BufferBloat data source.
     *
     * @return A database connection from the BufferBloat data source.
     * @throws DAOException
     * @throws SQLException
     */
    public static Connection getBufferBloatConnection() throws DAOException, SQLException {
        // If init() throws, no connection is attempted and the DAOException reaches the caller.
        if (bufferBloatDataSource == null) {
            init();
        }

        return bufferBloatDataSource.getConnection();
    }

    /**
     * With no DDL the source is returned without opening a connection, so the file is not created
     * yet. Otherwise the statements run in the given order on one Statement, and the first
     * SQLException stops the loop and is wrapped in a DAOException.
     */
    private static SQLiteConnectionPoolDataSource initDataSource(String userHome,
                                                                 String dbFile,
                                                                 String... ddl) throws DAOException {
        // The URL repeats the directory layout used by dbFileExists and removeDbFile, so the three
        // must change together.
        String url = String.format(Locale.ENGLISH, "jdbc:sqlite:%s/.dorlavo/performance/%s", userHome, dbFile);
        SQLiteConnectionPoolDataSource dataSource = buildDataSource(url);
        if (ddl != null && ddl.length > 0) {
            try (Connection connection = dataSource.getConnection();
                 Statement stmt = connection.createStatement()) {
                for (String create : ddl) {
                    stmt.executeUpdate(create);
                }
            } catch (SQLException e) {
                throw new DAOException(e);
            }
        }
        return dataSource;
    }

    /**
     * Opens and closes one connection to check that the file can be opened, creating it if it is
     * absent. Failure is rethrown as a DAOException.
     */
    public static DataSource tryInitDataSource(Path dbFile) throws DAOException {
        String url = String.format(Locale.ENGLISH,
                                   "%s%s",
                                   "jdbc:sqlite:",
                                   dbFile.toAbsolutePath());
        SQLiteConnectionPoolDataSource dataSource = buildDataSource(url);
        try {
            dataSource.getConnection().close();
        } catch (SQLException e) {
            throw new DAOException(e);
        }

        return dataSource;
    }

    /**
     * Runs the check above first and then the DDL on a second connection, using the same ordered,
     * stop-at-first-failure loop as initDataSource.
     */
    public static DataSource tryInitDataSource(Path dbFile,
                                               String... ddl) throws DAOException {
        DataSource dataSource = tryInitDataSource(dbFile);
        if (ddl != null && ddl.length > 0) {
            try (Connection connection = dataSource.getConnection();
                 Statement stmt = connection.createStatement()) {
                for (String create : ddl) {
                    stmt.executeUpdate(create);
                }
            } catch (SQLException e) {
                throw new DAOException(e);
            }
        }

        return dataSource;
    }

    /**
     * Every source built here enforces foreign keys on its connections and carries the same
     * database name "perf", whatever the file.
     */
    private static SQLiteConnectionPoolDataSource buildDataSource(String url) {
        LOGGER.debug(() -> String.format(Locale.ENGLISH,
                                         "JDBC-URL is: %s",
                                         url));

        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);

        SQLiteConnectionPoolDataSource dataSource = new SQLiteConnectionPoolDataSource(config);
        dataSource.setUrl(url);
        dataSource.setDatabaseName("perf");

        return dataSource;
    }

    /**
     * Only a regular file counts, so a directory with the database's name is treated as absent.
     */
    private static boolean dbFileExists(String userHome, String dbFile) {
        return Files.isRegularFile(Path.of(userHome,
                                           "/.dorlavo/performance/",
                                           dbFile));
    }

    /**
     * Returns true only when a file was deleted; an absent file or an IOException (which is
     * logged) gives false.
     */
    private static boolean removeDbFile(String userHome, String dbFile) {
        try {
            return Files.deleteIfExists(Path.of(userHome,
                                                "/.dorlavo/performance/",
                                                 dbFile));
        } catch (IOException e) {
            LOGGER.warn("Couldn't remove broken preferences DB file!");
        }

        return false;
    }
}
