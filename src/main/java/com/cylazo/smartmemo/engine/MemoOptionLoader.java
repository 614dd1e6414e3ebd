/*
 * Declares an empty engine class that has no fields or methods.
 */
package com.cylazo.smartmemo.engine;

public class MemoOptionLoader {
}
