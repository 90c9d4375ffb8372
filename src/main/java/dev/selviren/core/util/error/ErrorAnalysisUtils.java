/*
 * Maps a failure's type to a short hint and logs it at error level together with the failure's
 * message. Selenium's NoSuchElementException, TimeoutException and StaleElementReferenceException
 * and AssertionError each get their own text; anything else gets a generic one.
 */
package dev.selviren.core.util.error;

import dev.selviren.core.Logger;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;

public final class ErrorAnalysisUtils {

    private ErrorAnalysisUtils() {
    }

    /**
     * Logs what the error most likely means; never throws.
     */
    public static void analyseAndLogWebDriverError(Throwable error, Logger logger) {
        try {
            String meaning;
            // Tested in order with instanceof, so the first match wins and subclasses share their
            // parent's text.
            if (error instanceof NoSuchElementException) {
                meaning = "the element was not found: check its selector and lookup, and that the page shows it";
            } else if (error instanceof TimeoutException) {
                meaning = "a wait timed out: the page did not reach the expected state in time";
            } else if (error instanceof StaleElementReferenceException) {
                meaning = "the element changed or left the page while being used";
            } else if (error instanceof AssertionError) {
                meaning = "an assertion on the application's state failed";
            } else {
                meaning = "an unexpected error";
            }
            // String.valueOf turns a null message into "null". A null error throws
            // NullPointerException here, which the catch swallows, so nothing is logged.
            logger.error("Error analysis: {} ({})", meaning, String.valueOf(error.getMessage()));
        } catch (RuntimeException e) {
            // analysis must never hide the original error
        }
    }
}
