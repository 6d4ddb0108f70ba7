/*
 * Declares an empty public class with no fields or methods.
 */
package com.welralix.camsecure;

public class Dialog {
}
