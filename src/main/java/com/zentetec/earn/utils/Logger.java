/*
 * Logging entry points whose bodies are empty, so messages are discarded.
 */
package com.zentetec.earn.utils;

public class Logger {
    public static void logInfo(String msg)
    {
    }

    public static void logError(String msg)
    {
    }
}
