/*
 * True for null, empty or whitespace-only text, judged after String.trim.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

public class StringHelper {
    public static boolean IsNullOrWhiteSpace(String value) {
        return value == null || value.trim().isEmpty();
    }
}
