/*
 * Returns the local host name and turns a failed lookup into an unchecked exception.
 */
package cn.calrania.event.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkHelper {

    /**
     * This machine's host name.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

}
