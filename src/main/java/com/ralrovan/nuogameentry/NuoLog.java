/*
 * Sends game log messages to Android logcat under one tag and passes errors to Firebase
 * Crashlytics. log(msg, level) maps each LogLevel to the matching logcat call, and the log_*
 * helpers format with String.format before calling it. The trace_* helpers and the one-argument
 * log have empty bodies, so their calls produce no output.
 */
package com.ralrovan.nuogameentry;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NuoLog
{
    public enum LogLevel
    {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public static final String TAG = "NUO";

    public static void log(String msg, LogLevel logLevel)
    {
        switch( logLevel )
        {
            case DEBUG:
                Log.d(TAG, msg);
                break;
            case INFO:
                Log.i(TAG, msg);
                break;
            case WARNING:
                Log.w(TAG, msg);
                break;
            case ERROR:
                Log.e(TAG, msg);
                break;
        }
    }

    public static void logFunctionName(String strMethodName)
    {
        StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();

        // Guards the fixed index below when the trace is shorter than expected.
        if( stackTraceArray.length < 4 )
        {
            log("logFunctionName("+strMethodName+"): Incorrect stacktrace size!", LogLevel.DEBUG);
            return;
        }
        // Index 3 is taken as the caller of logFunctionName, past the frames of the stack-trace
        // call and of this method; it produces output like "com.x.Foo::bar:42".
        StackTraceElement stackTraceElem = stackTraceArray[3];

        String strMethodAndClass = stackTraceElem.getClassName()+"::"+stackTraceElem.getMethodName()+":"+Integer.toString(stackTraceElem.getLineNumber());
        log("logFunctionName("+strMethodName+"): "+strMethodAndClass, LogLevel.DEBUG);
    }

    /**
     * Only the exception reaches Crashlytics; msg is not used.
     */
    public static void reportError(String msg, Exception e)
    {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void reportErrorNative(String msg)
    {
        // Adds a line to the Crashlytics custom log rather than recording an exception.
        FirebaseCrashlytics.getInstance().log("E/NATIVE_ERROR: "+msg);
    }

    /**
     * String.format throws IllegalFormatException when format and args do not match.
     */
    public static void log_debug(String format, Object ... args)
    {
        NuoLog.log(String.format(format, args), LogLevel.DEBUG);
    }

    public static void log_info(String format, Object ... args)
    {
        NuoLog.log(String.format(format, args), LogLevel.INFO);
    }

    public static void log_warning(String format, Object ... args)
    {
        NuoLog.log(String.format(format, args), LogLevel.WARNING);
    }

    public static void log_error(String format, Object ... args)
    {
        NuoLog.log(String.format(format, args), LogLevel.ERROR);
    }

    public static void trace_debug(String format, Object ... args)
    {
    }

    public static void trace_info(String format, Object ... args)
    {
    }

    public static void trace_warning(String format, Object ... args)
    {
    }

    public static void trace_error(String format, Object ... args)
    {
    }

    public static void log(String msg)
    {
    }
}
