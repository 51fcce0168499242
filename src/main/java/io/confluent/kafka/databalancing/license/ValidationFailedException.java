/*
 * Checked exception for a failed license check, carrying a readable message and optionally a
 * cause.
 */
package io.confluent.kafka.databalancing.license;

public class ValidationFailedException extends Exception {

    public ValidationFailedException(String message) {
        super(message);
    }

    public ValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
