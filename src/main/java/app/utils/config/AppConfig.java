/*
 * Every setting is looked up through getString, so a system property is checked again on each
 * call. The file is read at most once and then cached in a static field under the class lock. A
 * failed read leaves the cache empty, so the next call tries the file again.
 */
package app.utils.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The settings source for the microservice. Values come from config/application.properties under
 * the working directory, read once when first needed (no such file means no settings). A JVM system
 * property of the same name wins over the file and is read at each call.
 */
public class AppConfig {

    private static final Path CONFIG_FILE = Path.of("config", "application.properties");

    private static Properties fileProperties;

    private static synchronized Properties getFileProperties() {
        if (fileProperties == null) {
            Properties properties = new Properties();
            if (Files.exists(CONFIG_FILE)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
                    properties.load(reader);
                }
                catch (IOException e) {
                    // fileProperties stays null here, so a later call retries the read instead of
                    // caching nothing.
                    throw new UncheckedIOException("Can not read " + CONFIG_FILE, e);
                }
            }
            // The field is assigned only after a full load, so a read that throws never leaves a
            // partly loaded set behind.
            fileProperties = properties;
        }
        return fileProperties;
    }

    /**
     * Null when the setting is unset. A setting with an empty value gives "".
     */
    public static String getString(String key) {
        // The file value is only System.getProperty's default, so a system property set to ""
        // still wins over a non-empty file value.
        return System.getProperty(key, getFileProperties().getProperty(key));
    }

    public static String getString(String key, String defaultValue) {
        String result = getString(key);
        return (result == null) ? defaultValue : result;
    }

    public static String getNonEmptyString(String key, String defaultValue) {
        String result = getString(key);
        // Unlike getString(key, default), this also maps "" to the default.
        return (result == null || result.isEmpty()) ? defaultValue : result;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String result = getString(key);
        // Any value other than "true" in some case, e.g. "yes", gives false rather than the
        // default.
        return (result == null) ? defaultValue : Boolean.parseBoolean(result.trim());
    }

    public static int getInt(String key, int defaultValue) {
        String result = getString(key);
        // " 8065 " is trimmed to 8065, but a non-numeric value throws NumberFormatException
        // instead of giving the default.
        return (result == null) ? defaultValue : Integer.parseInt(result.trim());
    }
}
