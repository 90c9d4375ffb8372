/*
 * Turns a driver reply to a select into rows. Jackson converts the whole Response into a tree, the
 * row count is read from value.body.num_rows, and each positional row array is paired with
 * value.body.columns to form a JSON object keyed by column name. The rows can then be read as JSON
 * nodes or bound to a caller's class. setFullResponse fills both fields, so it must run before any
 * reader.
 */
package dev.selviren.remote.sql;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.util.Asserts;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.openqa.selenium.remote.Response;

public class SelectResponse extends SqlResponse {
  /**
   * Shared by all instances. The static block registers the java.sql Date, Time and Timestamp
   * deserializers from TimeDeserializers plus Joda support. It also ignores unknown properties, so
   * rows with extra columns still bind.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    final JavaTimeModule javaTimeModule = new JavaTimeModule();
    javaTimeModule.addDeserializer(Date.class, new TimeDeserializers.DateDeserializer());
    javaTimeModule.addDeserializer(Time.class, new TimeDeserializers.TimeDeserializer());
    javaTimeModule.addDeserializer(Timestamp.class, new TimeDeserializers.TimestampDeserializer());
    MAPPER
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(javaTimeModule)
        .registerModule(new JodaModule());
  }

  private long rowCount;
  private List<JsonNode> rows;

  @Override
  protected void setFullResponse(Response response) {
    fullResponse = response;
    final JsonNode json = MAPPER.valueToTree(response);
    // A missing num_rows path yields a missing node whose asLong() is 0, so rowCount becomes 0
    // rather than an exception. The count is not derived from the rows list.
    rowCount = json.at("/value/body/num_rows").asLong();
    rows = toRows(response);
  }

  private List<JsonNode> toRows(Response response) {
    final List<String> columns =
        StreamSupport.stream(
                MAPPER.valueToTree(response).at("/value/body/columns").spliterator(), false)
            .map(JsonNode::textValue)
            .collect(Collectors.toList());

    // Each row array is zipped by index with the column names, so columns [id, name] and row [1,
    // "a"] give {id:1, name:"a"}. toMap throws IllegalStateException on duplicate column names.
    final List<ObjectNode> unorderedRows =
        StreamSupport.stream(
                MAPPER.valueToTree(response).at("/value/body/rows").spliterator(), false)
            .map(
                r ->
                    IntStream.range(0, columns.size())
                        .boxed()
                        .collect(
                            Collectors.collectingAndThen(
                                Collectors.toMap(columns::get, r::get),
                                m -> new ObjectNode(JsonNodeFactory.instance, m))))
            .collect(Collectors.toList());

    // rebuild each row so its fields follow the column order
    final List<JsonNode> orderedRows = new ArrayList<>();
    // toMap builds a HashMap, so the intermediate nodes carry no dependable field order. This pass
    // copies the fields in column order.
    for (final ObjectNode node : unorderedRows) {
      final ObjectNode newOrderedRow = new ObjectNode(JsonNodeFactory.instance);
      for (final String column : columns) {
        newOrderedRow.set(column, node.get(column));
      }
      orderedRows.add(newOrderedRow);
    }
    return orderedRows;
  }

  public SelectResponse assertThatRowCountIs(long expectedRowCount) {
    Asserts.assertEquals(expectedRowCount, rowCount, "rows");
    return this;
  }

  public <PoJo> List<PoJo> rowsAsListOf(Class<PoJo> pojoClass) {
    return rows.stream()
        .map(
            row -> {
              try {
                // Each row is bound separately. A Jackson failure is rethrown as
                // IllegalArgumentException and ends the whole stream.
                return MAPPER.treeToValue(row, pojoClass);
              } catch (JacksonException e) {
                throw new IllegalArgumentException(e);
              }
            })
        .collect(Collectors.toList());
  }

  public long rowCount() {
    return rowCount;
  }

  public List<JsonNode> rowsAsListOfJsonNodes() {
    return rows;
  }
}
