/*
 * Method-free parent of CsvProvider and StreamProvider.
 */
package dev.selviren.data;

public interface DataProviderMixin {
}
