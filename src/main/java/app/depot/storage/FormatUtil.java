/*
 * Formats with Locale.ROOT so that digits and separators do not change with the device's default
 * locale.
 */
package app.depot.storage;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Locale;

/**
 * formats strings with the root locale.
 */
@CanIgnoreReturnValue
final public class FormatUtil {

  public String value = null;

  public static String format(String pattern, Object... arguments) {
    return String.format(Locale.ROOT, pattern, arguments);
  }
}
