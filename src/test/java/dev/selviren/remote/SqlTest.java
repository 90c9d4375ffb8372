/*
 * Runs statements through a SQL application proxy: a table is created, rows are inserted and
 * updated with JDBC parameters, and rows are read back as objects. Date, time and timestamp
 * columns must map onto their java.sql types, and nulls must map to null. Quotes, question marks
 * and named parameters are checked for correct binding, and a query on a missing table must raise
 * WebDriverException.
 */
package dev.selviren.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.selviren.remote.sql.SqlApplication;
import dev.selviren.robot.Marvin;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

class SqlTest extends FarmTest {

    interface Db extends SqlApplication {
    }

    /**
     * Field names are upper case to match the column names the database reports for the unquoted
     * identifiers in the table definition.
     */
    public static class Person {
        public int ID;
        public String NAME;
        public Date BORN;
        public Time WAKES;
        public Timestamp SEEN;
    }

    @Test
    void updatesAndQueries() {
        Db db = Marvin.bootstrapSqlApplication(Db.class, null);
        db.prepareUpdate("create table person(id int, name varchar(9), born date, wakes time, seen timestamp)").execute();
        // One statement inserts two rows, so the count is 2; Bob's three time columns stay null.
        db.prepareUpdate("insert into person values (1, 'Ann', date '1990-05-17', time '07:30:00', "
            + "timestamp '2024-01-02 03:04:05'), (2, 'Bob', null, null, null)").execute().assertThatRowCountIs(2);
        db.prepareUpdate("update person set name = 'Bo' where id = ?").withJdbcParams(2).execute()
            .assertThatRowCountIs(1);

        // Ordering by id puts Ann at index 0 and the renamed Bob at index 1.
        List<Person> people = db.prepareQuery("select * from person where id >= ? order by id").withJdbcParams(1)
            .execute().assertThatRowCountIs(2).rowsAsListOf(Person.class);
        assertEquals("1990-05-17", people.get(0).BORN.toString());
        assertEquals("07:30:00", people.get(0).WAKES.toString());
        // Timestamp.toString always prints a fraction, hence the trailing ".0".
        assertEquals("2024-01-02 03:04:05.0", people.get(0).SEEN.toString());
        assertEquals("Bo", people.get(1).NAME);
        assertNull(people.get(1).BORN);

        // The value holds a quote and a question mark, to check that a bound value is never read
        // as SQL text or as a placeholder.
        db.prepareUpdate("insert into person(name, id) values (?, ?)").withJdbcParams("O'Hara?", 3).execute()
            .assertThatRowCountIs(1);
        // The '?' inside the string literal is not a placeholder, so the single JDBC parameter
        // binds 3, while #{name} is a named parameter filled from withParam.
        assertEquals("O'Hara?", db.prepareQuery("select * from person where name <> '?' and id = ? and name = #{name}")
            .withJdbcParams(3).withParam("name", "O'Hara?").execute().assertThatRowCountIs(1)
            .rowsAsListOf(Person.class).get(0).NAME);

        assertThrows(WebDriverException.class, () -> db.prepareQuery("select * from nowhere").execute());
    }
}
