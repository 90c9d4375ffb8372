/*
 * Jackson deserializers for java.sql Time, Date and Timestamp values. Each one reads the current
 * JSON object, takes the text of its first field and parses it. Time is read as an ISO local time;
 * Date and Timestamp are read as an ISO instant.
 */
package dev.selviren.remote.sql;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class TimeDeserializers {
  public static class TimeDeserializer extends JsonDeserializer<Time> {
    @Override
    public Time deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
        throws IOException {
      final String input = getInput(jsonParser);

      // LocalTime.parse accepts forms such as 13:45 or 13:45:30.5, and anything else throws
      // DateTimeParseException. Time.valueOf keeps hours, minutes and seconds and drops the
      // fraction.
      return Time.valueOf(LocalTime.parse(input));
    }
  }

  public static class DateDeserializer extends JsonDeserializer<java.sql.Date> {
    @Override
    public java.sql.Date deserialize(
        JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
      final String input = getInput(jsonParser);

      return new java.sql.Date(getDate(input).getTime());
    }
  }

  public static class TimestampDeserializer extends JsonDeserializer<Timestamp> {
    @Override
    public Timestamp deserialize(
        JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
      final String input = getInput(jsonParser);

      return new Timestamp(getDate(input).getTime());
    }
  }

  public static Date getDate(String input) {
    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_INSTANT;
    // ISO_INSTANT expects a full UTC instant ending in Z. Date keeps only milliseconds, so finer
    // digits are dropped.
    return Date.from(Instant.from(dateTimeFormatter.parse(input)));
  }

  public static String getInput(JsonParser jsonParser) throws IOException {
    final ObjectNode node = jsonParser.readValueAsTree();
    // Expects an object with at least one field. An empty object makes next() throw
    // NoSuchElementException, and a non-object value fails the cast to ObjectNode.
    return node.elements().next().asText();
  }
}
