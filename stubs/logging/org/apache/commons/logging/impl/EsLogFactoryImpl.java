/*
 * Stand-in for the commons-logging factory of a logging library that can't be had. It behaves as
 * commons-logging's own LogFactoryImpl.
 */
package org.apache.commons.logging.impl;

public class EsLogFactoryImpl extends LogFactoryImpl {
}
