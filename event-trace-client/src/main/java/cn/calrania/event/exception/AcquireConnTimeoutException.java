/*
 * A checked TimeoutException subtype with a no-message constructor and one that passes its message
 * up.
 */
package cn.calrania.event.exception;

import java.util.concurrent.TimeoutException;

public class AcquireConnTimeoutException extends TimeoutException {


    public AcquireConnTimeoutException() {
    }

    public AcquireConnTimeoutException(String message) {
        super(message);
    }

}
