package util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts date strings to seconds from epoch and back, in UTC.
 */
public class DateUtils {
 private static final Logger logger = LogManager.getLogger(DateUtils.class);

 private DateUtils() {
 }

 /**
  * Returns seconds from epoch for a yyyy-MM-dd date or an ISO-8601 date-time (UTC when it has no
  * offset), or 0 when the text is no date.
  */
 public static long convertDateString(String date) {
  try {
   if (date.length() == 10) {
    return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
   }
   TemporalAccessor dt = DateTimeFormatter.ISO_DATE_TIME.parseBest(date, ZonedDateTime::from, LocalDateTime::from);
   return dt instanceof ZonedDateTime zdt ? zdt.toEpochSecond() : ((LocalDateTime) dt).toEpochSecond(ZoneOffset.UTC);
  } catch (DateTimeParseException e) {
   logger.trace("Not a date: " + date);
   return 0;
  }
 }

 /**
  * Returns the UTC date of a timestamp in seconds from epoch.
  */
 public static LocalDate getLocalDate(long timestamp) {
  return LocalDate.ofInstant(Instant.ofEpochSecond(timestamp), ZoneOffset.UTC);
 }
}
