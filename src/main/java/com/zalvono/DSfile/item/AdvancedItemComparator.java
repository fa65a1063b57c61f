/*
 * Adds no behavior of its own; it is the comparator type that sortList accepts.
 */
package com.zalvono.DSfile.item;

public class AdvancedItemComparator extends BaseItemComparator {
}
