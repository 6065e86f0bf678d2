package cn.calrania.event.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackHelper {

    /**
     * The whole stack trace as printed, causes included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
