/*
 * Checked exception the library raises to the game, pairing a numeric code with a text.
 */
package com.dradanix.telcomanager;

/**
 * An error for the game. Like the library's other errors, its message reads "code|text".
 */
public class DradanixException extends Exception {
    public DradanixException(int code, String message) {
        super(code + "|" + message);
    }
}
