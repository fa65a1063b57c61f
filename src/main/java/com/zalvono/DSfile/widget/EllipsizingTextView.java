/*
 * Declares an empty widget class that has no fields or methods.
 */
package com.zalvono.DSfile.widget;

public class EllipsizingTextView
{
}
