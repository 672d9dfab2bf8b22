package torvilix.common.text;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text forms of times, durations, sizes and numbers.
 */
public final class Format {
  private static final String _TIME_FORMAT = "MMM dd, yyyy HH:mm:ss";
  private static final String[] _SIZE_UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };

  private Format() {}

  public static String formatTime(long time) {
    return new SimpleDateFormat(_TIME_FORMAT).format(new Date(time));
  }

  /**
   * Parses a date in GMT; -1 when the text does not fit the pattern.
   */
  public static long toTime(String pattern, String text) {
    if (pattern == null || text == null) {
      return -1;
    }
    final SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    format.setLenient(false);
    try {
      return format.parse(text.trim()).getTime();
    } catch (ParseException e) {
      return -1;
    }
  }

  public static String formatDuration(long start, long end) {
    return formatDuration(end - start);
  }

  /**
   * A duration in milliseconds, as "1d 2h 3m 4s" (the units that are not zero).
   */
  public static String formatDuration(long duration) {
    if (duration < 1000) {
      return duration + "ms";
    }
    long seconds = duration / 1000;
    final StringBuilder sb = new StringBuilder();
    final long[] units = { 86400, 3600, 60, 1 };
    final String[] names = { "d", "h", "m", "s" };
    for (int i = 0; i < units.length; i++) {
      if (seconds >= units[i]) {
        sb.append(sb.length() > 0 ? " " : "").append(seconds / units[i]).append(names[i]);
        seconds %= units[i];
      }
    }
    return sb.toString();
  }

  /**
   * A size in bytes with the largest unit that keeps it at 1 or more.
   */
  public static String formatSize(long size) {
    if (size < 1024) {
      return size + " " + _SIZE_UNITS[0];
    }
    double value = size;
    int unit = 0;
    while (value >= 1024 && unit < _SIZE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return new DecimalFormat("0.##").format(value) + " " + _SIZE_UNITS[unit];
  }

  /**
   * The number in at least width digits, padded with zeros on the left if zeros, else spaces.
   */
  public static String formatLong(long value, int width, boolean zeros) {
    return formatString(String.valueOf(value), -width, zeros ? '0' : ' ');
  }

  /**
   * Pads the text with the character up to the width: on the right for a positive width, on the
   * left for a negative one. A longer text is kept whole.
   */
  public static String formatString(String text, int width, char pad) {
    final StringBuilder sb = new StringBuilder(text == null ? "" : text);
    while (sb.length() < Math.abs(width)) {
      if (width > 0) {
        sb.append(pad);
      } else {
        sb.insert(0, pad);
      }
    }
    return sb.toString();
  }

  public static String trimString(String text, String defaultValue) {
    return text == null || text.trim().length() == 0 ? defaultValue : text.trim();
  }

  public static String replaceAll(String text, String from, String to) {
    return text == null ? null : text.replace(from, to);
  }

  public static void replaceAll(StringBuilder sb, String from, String to) {
    int index = 0;
    while ((index = sb.indexOf(from, index)) >= 0) {
      sb.replace(index, index + from.length(), to);
      index += to.length();
    }
  }

  public static String windowsToUnix(String text) {
    return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static String unixToWindows(String text) {
    return text == null ? null : windowsToUnix(text).replace("\n", "\r\n");
  }
}
