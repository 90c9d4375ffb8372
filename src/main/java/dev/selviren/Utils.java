package dev.selviren;

import dev.selviren.core.Lookup;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;
import java.util.Random;

import org.openqa.selenium.Capabilities;
import org.slf4j.helpers.MessageFormatter;

public class Utils {
    static Random random = new Random();
    private static final String CONSONANTS = "bcdfghjklmnrstv";
    private static final String VOWELS = "aeiou";
    /**
     * Capability key read by getDefaultLookupValue.
     */
    public static final String LOOKUP_DEFAULT = "pn5:lookup:default";

    /**
     * Allows to format strings using `{}` in a similar way to SLF4J logging.
     */
    public static String mFormat(String pattern, Object... args) {
        // e.g. mFormat("{} of {}", 3, 5) gives "3 of 5"; a placeholder without an argument stays
        // as "{}".
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }

    /**
     * Generates a random string of given length from alternating consonants and vowels,
     * so that it can actually be pronounced.
     */
    public static String generatePronounceableString(int length) {
        StringBuilder result = new StringBuilder();
        int consonantsCount = CONSONANTS.length();
        int vowelsCount = VOWELS.length();

        // Even positions take a consonant and odd ones a vowel, so length 5 gives
        // consonant-vowel-consonant-vowel-consonant; zero or negative length gives "".
        for (int i = 0; i < length; i++) {
            if (i % 2 == 0) {
                result.append(CONSONANTS.charAt(random.nextInt(consonantsCount)));
            } else {
                result.append(VOWELS.charAt(random.nextInt(vowelsCount)));
            }
        }

        return result.toString();
    }

    /**
     * The pattern has no zone, so formatting an Instant needs withZone first; HH is 24-hour, e.g.
     * 14:05:09.
     */
    private static final DateTimeFormatter timeFormatter =
            new DateTimeFormatterBuilder()
                    .appendPattern("HH:mm:ss")
                    .toFormatter();

    /**
     * Returns current time as string in specified timezone.
     */
    public static String currentTimeAsString(ZoneId zoneId) {
        return timeFormatter
                .withZone(zoneId)
                .format(Instant.now());
    }

    /**
     * Returns ZoneId constructed from city name.
     */
    public static ZoneId zoneIdFrom(String city) {
        // The city is matched as a case-insensitive substring of the zone ID, e.g. "prague" finds
        // Europe/Prague. If several IDs match, the available set has no defined order, so any one
        // may be returned.
        return ZoneId.getAvailableZoneIds().stream()
                .filter(z -> z.toLowerCase(Locale.ROOT).contains(city.toLowerCase(Locale.ROOT)))
                .findFirst()
                .map(ZoneId::of)
                .orElse(ZoneId.of("Europe/Prague"));
    }

    /**
     * Function that returns default locating strategy for provided capabilities.
     *
     * @param type when set to the value other than `DEFAULT`, returns it
     * @return locating strategy from DefaultLookup.
     */
    public static Lookup getDefaultLookupValue(Capabilities capabilities, Lookup type) {
        // Only DEFAULT is resolved; any other type is returned as given, and DEFAULT stays DEFAULT
        // when the capability is absent.
        if (type == Lookup.DEFAULT) {
            String defaultLookup = (String) capabilities.getCapability(LOOKUP_DEFAULT);
            if (defaultLookup != null) {
                type = Lookup.get(defaultLookup);

                // A null from Lookup.get is reported as an invalid value.
                if (type == null)
                    throw new IllegalArgumentException(
                            String.format("Invalid Lookup value '%s'", defaultLookup));
            }
        }
        return type;
    }

    private Utils() {
    }
}
