/*
 * Lets a proxy render its items as CSV text, with an optional header row.
 */
package dev.selviren.data;

public interface CsvProvider extends DataProviderMixin {
    String asCsv(boolean withHeader);
}
