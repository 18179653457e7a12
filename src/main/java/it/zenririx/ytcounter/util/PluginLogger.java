package it.zenririx.ytcounter.util;

import it.zenririx.ytcounter.YTCounterPlugin;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper around {@link Logger} that respects the configured log level
 * and the {@code logging.log-requests} toggle from {@code config.yml}.
 *
 * <p>Centralising the log-level checks here means callers can simply call
 * {@link #debug(String)} without scattering {@code if (config.debug)} checks
 * everywhere.
 */
public final class PluginLogger {

    private final Logger logger;

    private Level   level;
    private boolean logRequests;

    public PluginLogger(YTCounterPlugin plugin) {
        this.logger = plugin.getLogger();
        reload(plugin);
    }

    /** Re-read configuration. */
    public void reload(YTCounterPlugin plugin) {
        String levelStr = plugin.getConfig().getString("logging.level", "INFO");
        Level   lvl;
        // Unrecognised values, such as "ERROR", fall back to INFO.
        switch (levelStr.toUpperCase()) {
            case "FINE", "DEBUG", "VERBOSE" -> lvl = Level.FINE;
            case "WARNING", "WARN"          -> lvl = Level.WARNING;
            default                         -> lvl = Level.INFO;
        }
        this.level       = lvl;
        this.logRequests = plugin.getConfig().getBoolean("logging.log-requests", false);
    }

    /**
     * Logged only when the configured level is INFO or more verbose, so a WARNING setting silences
     * info. warn and severe ignore the configured level.
     */
    public void info(String message) {
        if (level.intValue() <= Level.INFO.intValue()) {
            logger.info(message);
        }
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    public void severe(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    /** Log only when the configured log level is FINE or more verbose. */
    public void debug(String message) {
        // FINE is 500 and INFO is 800, so only the FINE mapping passes. Logged at INFO, so a
        // console that passes INFO and above shows these messages.
        if (level.intValue() <= Level.FINE.intValue()) {
            logger.info("[DEBUG] " + message);
        }
    }

    /** Log only when {@code logging.log-requests: true}. */
    public void request(String message) {
        if (logRequests) {
            // Logged at INFO, so request lines do not depend on the configured level.
            logger.info("[HTTP] " + message);
        }
    }
}
