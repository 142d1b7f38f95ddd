/*
 * Holds one shared SLF4J logger, named kqgis, for static use.
 */
package com.solmevex.kqgiscore.base;

import org.slf4j.LoggerFactory;

public class Logger {
	public static final org.slf4j.Logger logger = LoggerFactory.getLogger("kqgis");
}
