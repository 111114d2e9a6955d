/*
 * Wraps failures into BackendException messages that carry text instead of a cause. The exception
 * overloads join the caller's message, the exception's toString and its printed stack trace,
 * separated by newlines. The string overload joins two messages only.
 */
package valnovex.phototracker.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import valnovex.phototracker.BackendException;

public class ExceptionHelper {

    public static BackendException getBackendException(String message, Exception e) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        String text = message + "\n" + e.toString() + "\n" + sw.toString();
        return new BackendException(text);
    }

    /**
     * Java picks this overload over the Exception one whenever the static argument type is
     * SQLException, though the output is built the same way.
     */
    public static BackendException getBackendException(String message, SQLException e) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        String text = message + "\n" + e.toString() + "\n" + sw.toString();
        return new BackendException(text);
    }

    /**
     * No stack trace is added here; "Load failed" and "timeout" become "Load failed\ntimeout".
     */
    public static BackendException getBackendException(String message, String messageAdd) {

        StringWriter sw = new StringWriter();

        String text = message + "\n" + messageAdd;
        return new BackendException(text);
    }

}
