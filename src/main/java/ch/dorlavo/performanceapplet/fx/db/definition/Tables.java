/*
 * Holds the table names, column names and DDL statements for the migration, preferences, results
 * and bufferbloat tables. When each nested class is first used, it reads a SQL template from a
 * classpath resource through getStringFromResource. It then fills that template with
 * String.format, passing the table name followed by column names in a fixed order. The drop and
 * clear statements are built by concatenating the table name. If a resource is missing, the
 * template is "" and String.format ignores the extra arguments, so that class's SQL_CREATE is an
 * empty string.
 */
package ch.dorlavo.performanceapplet.fx.db.definition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;

/**
 * Class holding the constants used for storing results from the Tests in the DB.
 * 
 */
public class Tables {

    private Tables() {
        /* Hide constructor of containing class */
    }

    /**
     * The Cols constants are compile-time constants, so they are already set when SQL_CREATE is
     * formatted during static initialization.
     */
    public static final class Migration {
        private static final String SQL_FILE = "migration.sql";

        public static final String TABLE_NAME = "migration";

        /**
         * Arguments fill the template's format specifiers positionally: table name first, then the
         * columns, with DESCRIPTION passed twice. If the template has more specifiers than
         * arguments, String.format throws during class initialization, so the first access to
         * Migration fails with ExceptionInInitializerError.
         */
        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.TS, Cols.VERSION, Cols.DESCRIPTION, Cols.DESCRIPTION);
        /**
         * IF EXISTS lets the drop run when the table is absent; SQL_CLEAR removes all rows but
         * keeps the table.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String TS = "ts";
            public static final String VERSION = "version";
            public static final String DESCRIPTION = "desc";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private Migration() {
            /* Hide constructor of containing class */
        }
    }


    /**
     * Uses the same column names and argument order as BufferBloatPreferences; only the resource
     * file and the table name differ.
     */
    public static final class Preferences {
        private static final String SQL_FILE = "preferences.sql";

        public static final String TABLE_NAME = "preferences";

        /**
         * NAME is passed twice, first after ID and again after PREF, so the template refers to it
         * at two specifier positions.
         */
        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.NAME, Cols.TYPE, Cols.PREF, Cols.NAME);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String TYPE = "type";
            public static final String PREF = "pref";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private Preferences() {
            /* Hide constructor of containing class */
        }
    }

    public static final class Results {
        private static final String SQL_FILE = "base_results.sql";

        public static final String TABLE_NAME = "results";

        /**
         * The ten columns follow in declaration order, and DATE is repeated as the last argument
         * for a second use in the template.
         */
        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.DATE, Cols.SERIES_ID, Cols.MEASUREMENT_ID, Cols.DOWNLOAD_MAX, Cols.DOWNLOAD_AVG,
                Cols.UPLOAD_MAX, Cols.UPLOAD_AVG, Cols.RTT_MIN, Cols.RTT_AVG,
                Cols.DATE);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String DATE = "date";
            public static final String SERIES_ID = "s_id";
            public static final String MEASUREMENT_ID = "m_id";
            public static final String DOWNLOAD_MAX = "d_max";
            public static final String DOWNLOAD_AVG = "d_avg";
            public static final String UPLOAD_MAX = "u_max";
            public static final String UPLOAD_AVG = "u_avg";
            public static final String RTT_MIN = "rtt_min";
            public static final String RTT_AVG = "rtt_avg";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private Results() {
            /* Hide constructor of containing class */
        }
    }

    /**
     * Shares its column layout and argument order with BufferBloatDetails, which reads a different
     * resource and names a different table.
     */
    public static final class ResultDetails {
        private static final String SQL_FILE = "result_details.sql";

        public static final String TABLE_NAME = "result_details";

        /**
         * ID and NAME are passed a second time after VALUE, so the template uses each of these two
         * columns at two places.
         */
        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.NAME, Cols.TYPE, Cols.VALUE, Cols.ID, Cols.NAME);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String TYPE = "type";
            public static final String VALUE = "value";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private ResultDetails() {
            /* Hide constructor of containing class */
        }
    }

    /**
     * Same shape as Preferences, but backed by bufferbloat_preferences.sql and its own table name.
     */
    public static final class BufferBloatPreferences {
        private static final String SQL_FILE = "bufferbloat_preferences.sql";

        public static final String TABLE_NAME = "bufferbloat_preferences";

        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.NAME, Cols.TYPE, Cols.PREF, Cols.NAME);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String TYPE = "type";
            public static final String PREF = "pref";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private BufferBloatPreferences() {
            /* Hide constructor of containing class */
        }
    }

    public static final class BufferBloat {
        private static final String SQL_FILE = "bufferbloat_results.sql";

        public static final String TABLE_NAME = "bufferbloat_results";

        /**
         * Passes the seven columns in declaration order, then DATE again as the final argument.
         */
        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.DATE, Cols.SERIES_ID, Cols.MEASUREMENT_ID, Cols.TYPE, Cols.HTTPS, Cols.SETTINGS,
                Cols.DATE);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String DATE = "date";
            public static final String SERIES_ID = "s_id";
            public static final String MEASUREMENT_ID = "m_id";
            public static final String TYPE = "type";
            public static final String HTTPS = "https";
            public static final String SETTINGS = "settings";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private BufferBloat() {
            /* Hide constructor of containing class */
        }
    }

    /**
     * Same shape as ResultDetails; the template receives the table name, the four columns, then ID
     * and NAME again.
     */
    public static final class BufferBloatDetails {
        private static final String SQL_FILE = "bufferbloat_details.sql";

        public static final String TABLE_NAME = "bufferbloat_details";

        public static final String SQL_CREATE = String.format(Locale.ENGLISH, getStringFromResource(SQL_FILE),
                TABLE_NAME,
                Cols.ID, Cols.NAME, Cols.TYPE, Cols.VALUE, Cols.ID, Cols.NAME);
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CLEAR = "DELETE FROM " + TABLE_NAME;

        public static class Cols {
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String TYPE = "type";
            public static final String VALUE = "value";

            private Cols() {
                /* Hide constructor of containing class */
            }
        }

        private BufferBloatDetails() {
            /* Hide constructor of containing class */
        }
    }

    /**
     * Returns the resource's non-empty, non-comment lines joined together, each followed by " \n".
     * The space keeps tokens on adjacent lines apart. For example, "CREATE TABLE %s (" and "%s
     * INTEGER" become "CREATE TABLE %s ( \n%s INTEGER \n".
     */
    private static String getStringFromResource(String name) {
        StringBuilder sb = new StringBuilder();
        // A name without a leading slash resolves relative to this class's package, so each .sql
        // file must sit in the same package path on the classpath.
        InputStream in = Tables.class.getResourceAsStream(name);

        // A missing resource is logged as a warning, not thrown; callers then format an empty
        // template and get "" as SQL_CREATE.
        if (in == null) {
            LogManager.getLogger(Tables.class.getName()).warn("Couldn't find resource file: {}", name);
            return "";
        }

        // InputStreamReader decodes with the platform default charset. Try-with-resources closes
        // the reader, which also closes the underlying stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String line;
            // Only lines that start with "--" in the first column are dropped. Indented comments,
            // trailing comments and whitespace-only lines are kept as they are.
            while ((line = br.readLine()) != null) {
                // drop empty and comment lines
                if (!line.isEmpty() && !line.startsWith(SQLConstants.SQL_COMMENT_LINE)) {
                    sb.append(line).append(" \n");
                }
            }
        } catch (IOException e) {
            //empty handler
        }

        return sb.toString();
    }
}
