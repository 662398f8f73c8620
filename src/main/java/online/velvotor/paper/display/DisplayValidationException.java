/*
 * Checked exception that carries the message for a display that fails validation.
 */
package online.velvotor.paper.display;

public final class DisplayValidationException extends Exception {
    public DisplayValidationException(String message) {
        super(message);
    }
}
