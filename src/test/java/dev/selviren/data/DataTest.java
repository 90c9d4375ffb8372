/*
 * Exercises data items built from annotated getter interfaces. Each getter's value comes from a
 * literal, a config key, a random range or a generator class, and once read, that value stays
 * fixed for the item. Items can be overridden and reset per getter, exported as CSV, and loaded
 * from CSV rows. They can also be grouped into sets that reach tests as parameters or through
 * @MethodSource factories.
 */
package dev.selviren.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.spring.Core;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

@ExtendWith(DataExtension.class)
class DataTest {

    /**
     * Supplies one of two city names, the ones city() is checked against; EpochGenerator's only
     * choice makes epoch() equal the Date at 0 ms.
     */
    public static class CityGenerator extends RandomFromGenerator<String> {
        public CityGenerator(CoreAccessor core) {
            super("Brno", "Ostrava");
        }
    }

    public static class EpochGenerator extends RandomFromGenerator<Date> {
        public EpochGenerator(CoreAccessor core) {
            super(new Date(0));
        }
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @Generator(GreetingGenerator.class)
    public @interface Greeting {
        String to();
    }

    public static class GreetingGenerator implements ValueGenerator<String> {
        private final String to;

        public GreetingGenerator(Greeting annotation, CoreAccessor core) {
            to = annotation.to();
        }

        @Override
        public String generate() {
            return "Hello " + to;
        }
    }

    public interface Person extends Overridable<Person>, CsvProvider {
        @Name(value = "name", order = 1)
        @Value("Zaphod")
        String name();

        @Name(value = "age", order = 2)
        @Value("42")
        int age();

        /**
         * The pattern both parses this value and formats it for CSV, which is why the export shows
         * "08.03.1978 10:15" again.
         */
        @Name(value = "born", order = 3)
        @Pattern("dd.MM.yyyy HH:mm")
        @Value("08.03.1978 10:15")
        Date born();

        @Value("2001-09-11T08:46:00")
        Date iso();

        /**
         * The tests expect lucky from 10 inclusive up to 20 exclusive, while ratio may reach its
         * max of 2.
         */
        @RandomLong(min = 10, max = 20)
        long lucky();

        @RandomFloat(min = 1, max = 2)
        float ratio();

        @Value(value = "data.city", type = ValueType.CONFIG_KEY)
        String home();

        @Generator(CityGenerator.class)
        String city();

        @Greeting(to = "Trillian")
        String greeting();

        @Generator(EpochGenerator.class)
        Date epoch();

        default String title() {
            return "Mr " + name();
        }

        // reads another default method and @Value getters (home() is no CSV column); fullName and description share
        // a bucket of the item's map
        default String fullName() {
            return title() + " of " + home();
        }

        default String description() {
            return fullName() + " (" + age() + ")";
        }
    }

    public interface People extends DataProvider<Person, People>, StreamProvider<Person>, CsvProvider {
    }

    public interface Undated {
        @Name("born")
        Date born();
    }

    public interface UndatedPeople extends DataProvider<Undated, UndatedPeople>, StreamProvider<Undated> {
    }

    public interface Strangers extends DataProvider<Person, Strangers> {
    }

    /**
     * Compares calendar days in the JVM's zone, so the time of day in born and iso does not affect
     * the checks.
     */
    static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void itemGettersConvertGenerateAndStayStable(@Data Person person) {
        assertEquals("Zaphod", person.name());
        assertEquals(42, person.age());
        assertEquals(LocalDate.of(1978, 3, 8), day(person.born()));
        assertEquals(LocalDate.of(2001, 9, 11), day(person.iso()));
        long lucky = person.lucky();
        assertTrue(lucky >= 10 && lucky < 20);
        // A second read returns the same random number, because each value is fixed per item once
        // generated.
        assertEquals(lucky, person.lucky());
        float ratio = person.ratio();
        assertTrue(ratio >= 1 && ratio <= 2);
        assertEquals(ratio, person.ratio());
        assertEquals("Prague", person.home());
        assertTrue(List.of("Brno", "Ostrava").contains(person.city()));
        assertEquals("Hello Trillian", person.greeting());
        assertEquals(new Date(0), person.epoch());
        assertEquals("Mr Zaphod", person.title());
    }

    @Test
    void overridesAndCsvExport(@Data Person person) {
        // with changes the item itself rather than a copy, so title() on person afterwards reads
        // "Ford"; reset then restores the annotated value.
        assertEquals("Ford", person.with(Person::name, "Ford").name());
        assertEquals("Mr Ford", person.title());
        assertEquals("name,age,born\nFord,42,08.03.1978 10:15", person.asCsv(true));
        assertEquals("Zaphod,42,08.03.1978 10:15", person.reset(Person::name).asCsv(false));
        assertEquals(7, person.with(Person::age, 7).age());
        assertEquals(42, person.reset(Person::age).age());
    }

    @Test
    void defaultMethodsReadOtherGetters(@Data Person person, @FromCsv("people.csv") People people) {
        assertEquals("Mr Zaphod of Prague (42)", person.description());
        // Rows supply name and age (42 and 200), and default methods run against each row as they
        // do on a single item.
        assertEquals(List.of("Mr Arthur of Prague (42)", "Mr Ford of Prague (200)"),
                people.stream().map(Person::description).collect(Collectors.toList()));
    }

    @Test
    void generatedSetsAreOverridable(@Generate(3) People people, @Generate(2) People others) {
        List<String> names = people.with(Person::name, "Arthur").stream().map(Person::name).collect(Collectors.toList());
        assertEquals(List.of("Arthur", "Arthur", "Arthur"), names);
        // with on a set applies to every item: age and lucky become 7 on both, then reset puts age
        // back to 42, hence "42 7".
        assertEquals(List.of("42 7", "42 7"), others.with(Person::age, 7).with(Person::lucky, 7L).reset(Person::age).stream()
                .map(p -> p.age() + " " + p.lucky()).collect(Collectors.toList()));
    }

    static Stream<Person> people(@FromCsv("people.csv") People people) {
        return people.stream();
    }

    @ParameterizedTest
    @MethodSource("people")
    void csvRowsFeedParameterizedTests(Person person) {
        assertTrue(List.of("Arthur", "Ford").contains(person.name()));
        assertTrue(person.age() == 42 || person.age() == 200);
        assertEquals("Prague", person.home());
    }

    static Stream<Person> generated(@Generate(2) People people) {
        return people.stream();
    }

    @ParameterizedTest
    @MethodSource("generated")
    void generatedItemsFeedParameterizedTests(Person person) {
        assertEquals("Zaphod", person.name());
    }

    @Test
    void csvRowsFallBackToAnnotationsAndExport(@FromCsv("people.csv") People people) {
        assertEquals("name,age,born\nArthur,42,08.03.1978 00:00\nFord,200,01.01.1850 12:30", people.asCsv(true));
    }

    @Test
    void csvErrors() {
        // Builds a Core outside the extension and calls DataProxyFactory directly with CSV text
        // given inline.
        CoreAccessor core = new Core();
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> DataProxyFactory.fromCsv(Strangers.class, core, "nickname\nBob"));
        assertTrue(unknown.getMessage().contains("nickname"));
        // a date column without @Pattern takes ISO date-times, as @Value does; other text is refused as unparsable
        assertEquals(LocalDate.of(1978, 3, 8), day(DataProxyFactory.fromCsv(UndatedPeople.class, core, "born\n1978-03-08T10:15:00")
                .stream().findFirst().orElseThrow().born()));
        assertThrows(IllegalArgumentException.class,
                () -> DataProxyFactory.fromCsv(UndatedPeople.class, core, "born\n1978-03-08").stream().forEach(Undated::born));
    }
}
