/*
 * Routes the speed test library's SpeedtestLogger calls into Log4j 2. The constructor looks up a
 * Log4j logger by name or by class and wraps it in an ExtendedLoggerWrapper. Each level method
 * wraps its text in a SimpleMessage and hands it to logIfEnabled, together with this class's name
 * as the caller boundary.
 */
package ch.dorlavo.performanceapplet.fx.util;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.security.InvalidParameterException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * This class uses the speedtestlibrary and represents a log4j logger for it.
 * This is necessary so that the speedtestlibrary logs with the same appender as the performanceapplet
 *
 */
public class SpeedTestFxLogger implements SpeedtestLogger {
    /**
     * Passed to logIfEnabled so that Log4j, when it computes caller location, skips frames of this
     * adapter and reports the code that called it.
     */
    private static final String FQCN = SpeedTestFxLogger.class.getName();
    private Logger logger;
    private ExtendedLoggerWrapper log;

    /**
     * Constructor
     *
     * @param loggerUsed
     *            (String or Class value)
     */
    public SpeedTestFxLogger(Object loggerUsed) {
        // A null argument fails both instanceof checks and reaches the exception below.
        if (loggerUsed instanceof String) {
            this.logger = LogManager.getLogger((String) loggerUsed);
        } else if (loggerUsed instanceof Class) {
            this.logger = LogManager.getLogger((Class) loggerUsed);
        } else {
            // Any argument that is neither a String nor a Class is rejected here, so the wrapper
            // below is never built around a missing logger.
            throw new InvalidParameterException();
        }
        // Reuses the looked-up logger's name and message factory, so records carry the same logger
        // name as the wrapped logger.
        log = new ExtendedLoggerWrapper((ExtendedLogger) logger, logger.getName(), logger.getMessageFactory());
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void fatal(String message) {
        // SimpleMessage keeps the text verbatim, so braces are not treated as parameter
        // placeholders. The message is created on every call, even when FATAL is disabled and
        // logIfEnabled drops it.
        log.logIfEnabled(FQCN, Level.FATAL, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void fatal(String message, Throwable throwable) {
        // A null throwable makes this behave like the one-argument form.
        log.logIfEnabled(FQCN, Level.FATAL, null, (Message) new SimpleMessage(message), throwable);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void error(String message) {
        log.logIfEnabled(FQCN, Level.ERROR, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void error(String message, Throwable throwable) {
        log.logIfEnabled(FQCN, Level.ERROR, null, (Message) new SimpleMessage(message), throwable);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void warn(String message) {
        log.logIfEnabled(FQCN, Level.WARN, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void warn(String message, Throwable throwable) {
        log.logIfEnabled(FQCN, Level.WARN, null, (Message) new SimpleMessage(message), throwable);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void debug(String message) {
        // DEBUG records are discarded unless the configured level admits them.
        log.logIfEnabled(FQCN, Level.DEBUG, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void debug(String message, Throwable throwable) {
        log.logIfEnabled(FQCN, Level.DEBUG, null, (Message) new SimpleMessage(message), throwable);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void info(String message) {
        log.logIfEnabled(FQCN, Level.INFO, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void info(String message, Throwable throwable) {
        log.logIfEnabled(FQCN, Level.INFO, null, (Message) new SimpleMessage(message), throwable);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void trace(String message) {
        log.logIfEnabled(FQCN, Level.TRACE, null, (Message) new SimpleMessage(message), null);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void trace(String message, Throwable throwable) {
        // TRACE is the most verbose level, so this call is usually filtered out unless configured
        // otherwise.
        log.logIfEnabled(FQCN, Level.TRACE, null, (Message) new SimpleMessage(message), throwable);
    }
}
