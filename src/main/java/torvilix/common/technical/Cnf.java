/*
 * Loads the configuration file once, on the first lookup, into a map of sections that each map
 * keys to values, and answers typed lookups from it. Every getter goes through at(section, key)
 * and returns the caller's default when the key is absent, and the number and duration getters do
 * so too when the value doesn't parse. Because reload builds a new map and assigns it only when
 * done, and both it and _getSections are synchronized, a lookup gets either the old table or the
 * complete new one.
 */
package torvilix.common.technical;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The configuration: one INI-style file ([Section] headers, key = value lines, # comments). Its
 * path is the system property torvilix.cnf, else etc/torvilix.cnf. Absent keys give the caller's
 * default.
 */
public final class Cnf {
  private static final Logger _log = LogManager.getLogger(Cnf.class);
  private static Map<String, Map<String, String>> _sections = null;

  private Cnf() {}

  /**
   * Reads the file again (tests and the start set the property first).
   */
  public static synchronized void reload() {
    // When the file can't be read, the map stays empty, so every lookup gives its default until
    // the next reload.
    final Map<String, Map<String, String>> sections = new HashMap<>();
    final File file = new File(System.getProperty("torvilix.cnf", "etc/torvilix.cnf"));
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      Map<String, String> current = null;
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) {
          continue;
        }
        // A header seen twice reuses its section through computeIfAbsent, and a repeated key keeps
        // its last value.
        if (line.startsWith("[") && line.endsWith("]")) {
          current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new HashMap<>());
        } else if (current != null && line.indexOf('=') > 0) {
          final int index = line.indexOf('=');
          current.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
        }
      }
    } catch (IOException e) {
      _log.warn("Configuration " + file + " not read: " + e.getMessage());
    }
    _sections = sections;
  }

  private static synchronized Map<String, Map<String, String>> _getSections() {
    if (_sections == null) {
      reload();
    }
    return _sections;
  }

  public static String at(String section, String key) {
    final Map<String, String> values = _getSections().get(section);
    return values == null ? null : values.get(key);
  }

  public static String at(String section, String key, String defaultValue) {
    final String value = at(section, key);
    return value == null ? defaultValue : value;
  }

  public static int at(String section, String key, int defaultValue) {
    final String value = at(section, key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value);
    } catch (NumberFormatException e) {
      _log.warn("Not a number in [" + section + "] " + key + ": " + value);
      return defaultValue;
    }
  }

  public static boolean at(String section, String key, boolean defaultValue) {
    final String value = at(section, key);
    // Anything other than "true" in any case reads as false rather than as the default, so "yes"
    // gives false.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * A duration in milliseconds: a number with an optional unit (ms, s, m, h, d); no unit means
   * milliseconds.
   */
  public static long durationAt(String section, String key, long defaultValue) {
    final String value = at(section, key);
    if (value == null) {
      return defaultValue;
    }
    final String[][] units = { { "ms", "1" }, { "s", "1000" }, { "m", "60000" }, { "h", "3600000" }, { "d", "86400000" } };
    try {
      for (String[] unit : units) {
        // "ms" is tried before "s", and the guard keeps a value ending in "ms" out of the seconds
        // case. For example, "2m" gives 2 * 60000 = 120000, "90s" gives 90000, and "1.5h" fails to
        // parse, so the default is returned.
        if (value.endsWith(unit[0]) && !(unit[0].equals("s") && value.endsWith("ms"))) {
          return Long.parseLong(value.substring(0, value.length() - unit[0].length()).trim()) * Long.parseLong(unit[1]);
        }
      }
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      _log.warn("Not a duration in [" + section + "] " + key + ": " + value);
      return defaultValue;
    }
  }

  /**
   * A comma-separated list, empty when absent.
   */
  public static List<String> listAt(String section, String key) {
    final String value = at(section, key);
    if (value == null || value.length() == 0) {
      return Collections.emptyList();
    }
    final List<String> list = new ArrayList<>();
    // Blank elements are skipped, so "a,,b," gives [a, b].
    for (String element : value.split(",")) {
      if (element.trim().length() > 0) {
        list.add(element.trim());
      }
    }
    return list;
  }

  public static String[] stringListAt(String section, String key) {
    return listAt(section, key).toArray(new String[0]);
  }
}
