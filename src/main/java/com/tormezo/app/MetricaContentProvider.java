/*
 * Declares an empty public class with no members of its own.
 */
package com.tormezo.app;

public class MetricaContentProvider {
}
