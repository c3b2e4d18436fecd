// Stand-in for the host repository manager's API (stubs/): date helpers.
package org.sonatype.nexus.common.time;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class DateHelper
{
  private DateHelper() {
  }

  /** The earliest of the dates that are not null. */
  public static Date oldestDate(final List<Date> dates) {
    return dates.stream().filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
  }

  /** The earliest of the epoch milliseconds other than 0, or null when all are 0. */
  public static Date oldestDateFromLongs(final List<Long> millis) {
    return millis.stream().filter(value -> value != 0).min(Comparator.naturalOrder()).map(Date::new).orElse(null);
  }

  public static String isoFormatter(final Instant instant) {
    return DateTimeFormatter.ISO_INSTANT.format(instant);
  }
}
