package torvilix.common.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class FormatTest {
  @Test
  void toTimeReadsBackADatePrintedInGmt() {
    final String pattern = "yyyy-MM-dd HH:mm";
    final SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    final long time = 1700000040000L;
    assertEquals(time, Format.toTime(pattern, format.format(new Date(time))));
    assertEquals(-1, Format.toTime(pattern, "not a date"));
  }

  @Test
  void protocolFieldsArePadded() {
    assertEquals("0007", Format.formatLong(7, 4, true));
    assertEquals("12XXXX", Format.formatString("12", 6, 'X'));
    final StringBuilder sb = new StringBuilder("out.%j.%j");
    Format.replaceAll(sb, "%j", "12");
    assertEquals("out.12.12", sb.toString());
  }
}
