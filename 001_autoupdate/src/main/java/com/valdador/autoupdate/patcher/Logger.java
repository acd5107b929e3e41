/*
 * Every level funnels into log(), which prints one line of local time to the second, the [patcher]
 * tag, the level and the formatted message, on standard output for info and warn and on standard
 * error for error.
 */
package com.valdador.autoupdate.patcher;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The patcher's console log: String.format messages, with the stack trace of a Throwable given as
 * the last argument.
 */
public final class Logger {

    public static void info(String format, Object... args) {
        log(System.out, "INFO", format, args);
    }

    public static void warn(String format, Object... args) {
        log(System.out, "WARN", format, args);
    }

    public static void error(String format, Object... args) {
        log(System.err, "ERROR", format, args);
    }

    private static void log(PrintStream out, String level, String format, Object... args) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        out.println(time + " [patcher] " + level + " " + String.format(format, args));
        // The Throwable also fills its placeholder, so %s gives its toString in the line printed
        // just before the trace.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace(out);
        }
    }

    private Logger() {
    }
}
