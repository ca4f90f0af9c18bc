/*
 * Stand-in for the slf4j logger adapter of a logging library that can't be had. It wraps an slf4j
 * Logger and hands every call on to it.
 */
package org.slf4j.impl;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.SubstituteLogger;
import org.slf4j.spi.LocationAwareLogger;

public class EsLogLoggerAdapter extends SubstituteLogger {

	private final Logger delegate;

	public EsLogLoggerAdapter(Logger delegate) {
		super(delegate.getName(), null, true);
		setDelegate(delegate);
		this.delegate = delegate;
	}

	/**
	 * Logs at level (a LocationAwareLogger level). A location-aware delegate is given callerFqcn so
	 * that it reports the caller's frame.
	 */
	public void logWithApplicationLogLevel(Marker marker, String callerFqcn, int level, String message, Object[] args,
			Throwable t) {
		String text = MessageFormatter.arrayFormat(message, args).getMessage();
		if (delegate instanceof LocationAwareLogger) {
			((LocationAwareLogger) delegate).log(marker, callerFqcn, level, text, null, t);
		} else if (level >= LocationAwareLogger.ERROR_INT) {
			delegate.error(marker, text, t);
		} else if (level >= LocationAwareLogger.WARN_INT) {
			delegate.warn(marker, text, t);
		} else if (level >= LocationAwareLogger.INFO_INT) {
			delegate.info(marker, text, t);
		} else if (level >= LocationAwareLogger.DEBUG_INT) {
			delegate.debug(marker, text, t);
		} else {
			delegate.trace(marker, text, t);
		}
	}
}
