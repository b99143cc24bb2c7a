/*
 * A failed result inside a ResultBox: exception is the Throwable that ended the step.
 */
package app.attest;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
