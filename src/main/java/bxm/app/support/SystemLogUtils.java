/*
 * Logs a message at a level chosen at run time. A system property named by the prefix plus the
 * logger's name overrides the caller's default level. Level names are matched exactly, and OFF or
 * any unrecognized name drops the message. EsLogLoggerAdapter loggers receive the raw pattern and
 * arguments with this class as caller, while other loggers get text pre-formatted by
 * MessageFormatter together with the throwable.
 */
package bxm.app.support;

import bxm.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.impl.EsLogLoggerAdapter;
import org.slf4j.spi.LocationAwareLogger;

public class SystemLogUtils {
	private static final String BXM_LOG_ERROR_PREFIX = "bxm.log.error.";
	
	public static final String LOG_LEVEL_OFF = "OFF";
	public static final String LOG_LEVEL_ERROR = "ERROR";
	public static final String LOG_LEVEL_WARN = "WARN";
	public static final String LOG_LEVEL_INFO = "INFO";
	public static final String LOG_LEVEL_DEBUG = "DEBUG";
	public static final String LOG_LEVEL_TRACE = "TRACE";
	/**
	 * Passed as the caller class name so a location-aware adapter can report the frame that called
	 * this class rather than this class itself.
	 */
	private static String FORCED_CALLER_FQCN = SystemLogUtils.class.getName();
	
	public static void log(Logger delegateLogger, String defaultLogLevel, String message, Object []argArray, Throwable th) {
		// For example, a logger named a.B reads the property bxm.log.error.a.B, and a value of
		// WARN sends the message to warn whatever the default is.
		String applyingLogLevel = System.getProperty(BXM_LOG_ERROR_PREFIX + delegateLogger.getName());
		
		// An unset or empty property falls back to the default, so defaultLogLevel must be
		// non-null in that case because equals is called on it below.
		if (StringUtils.hasLength(applyingLogLevel) == false) {
			applyingLogLevel = defaultLogLevel;
		}
		
		// Matching is case-sensitive: "warn" matches no branch and the message is dropped, just
		// like OFF.
		if (!applyingLogLevel.equals(LOG_LEVEL_OFF)) {
			if (applyingLogLevel.equals(LOG_LEVEL_ERROR)) {
				if (delegateLogger instanceof EsLogLoggerAdapter) {
					EsLogLoggerAdapter logAdapter = (EsLogLoggerAdapter)delegateLogger;
					// The null first argument is the marker; the pattern and arguments go
					// unformatted so the adapter does the substitution itself.
					logAdapter.logWithApplicationLogLevel(null, FORCED_CALLER_FQCN, LocationAwareLogger.ERROR_INT, message, argArray, th);
				} else {
					// arrayFormat fills each {} from argArray in order, so "id [{}]" with {"7"}
					// becomes "id [7]"; the throwable goes separately so its stack trace is
					// logged.
					delegateLogger.error(MessageFormatter.arrayFormat(message, argArray).getMessage(), th);
				}
			} else if (applyingLogLevel.equals(LOG_LEVEL_WARN)) {
				if (delegateLogger instanceof EsLogLoggerAdapter) {
					EsLogLoggerAdapter logAdapter = (EsLogLoggerAdapter)delegateLogger;
					logAdapter.logWithApplicationLogLevel(null, FORCED_CALLER_FQCN, LocationAwareLogger.WARN_INT, message, argArray, th);
				} else {
					delegateLogger.warn(MessageFormatter.arrayFormat(message, argArray).getMessage(), th);
				}
			} else if (applyingLogLevel.equals(LOG_LEVEL_INFO)) {
				if (delegateLogger instanceof EsLogLoggerAdapter) {
					EsLogLoggerAdapter logAdapter = (EsLogLoggerAdapter)delegateLogger;
					logAdapter.logWithApplicationLogLevel(null, FORCED_CALLER_FQCN, LocationAwareLogger.INFO_INT, message, argArray, th);
				} else {
					delegateLogger.info(MessageFormatter.arrayFormat(message, argArray).getMessage(), th);
				}
			} else if (applyingLogLevel.equals(LOG_LEVEL_DEBUG)) {
				if (delegateLogger instanceof EsLogLoggerAdapter) {
					EsLogLoggerAdapter logAdapter = (EsLogLoggerAdapter)delegateLogger;
					logAdapter.logWithApplicationLogLevel(null, FORCED_CALLER_FQCN, LocationAwareLogger.DEBUG_INT, message, argArray, th);
				} else {
					delegateLogger.debug(MessageFormatter.arrayFormat(message, argArray).getMessage(), th);
				}
			} else if (applyingLogLevel.equals(LOG_LEVEL_TRACE)) {
				if (delegateLogger instanceof EsLogLoggerAdapter) {
					EsLogLoggerAdapter logAdapter = (EsLogLoggerAdapter)delegateLogger;
					logAdapter.logWithApplicationLogLevel(null, FORCED_CALLER_FQCN, LocationAwareLogger.TRACE_INT, message, argArray, th);
				} else {
					delegateLogger.trace(MessageFormatter.arrayFormat(message, argArray).getMessage(), th);
				}
			}			
		}
		
	}
}
