/*
 * Empty common supertype of data sources and datasets.
 */
package com.solmevex.kqgiscore.data;

public interface IObject {
}
