/*
 * Abstract checked exception that subclasses build either with no message or with a detail
 * message, which is also passed to a check.
 */
package app.startup;

import w4.q_2;

public abstract class StartupException extends Exception {

    protected StartupException() {
    }

    public StartupException(final String detailMessage) {
        super(detailMessage);
        q_2.g(detailMessage, "Detail message must not be empty");
    }
}
