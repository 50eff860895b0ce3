/*
 * Holds the exception parse raises for invalid combine options, reusing ParseException's message
 * and error offset.
 */
package com.ixsazo.hybrid.image;

import java.text.ParseException;

public class ImageExceptions {

    public static class CombineOptionsParseException extends ParseException {
        public CombineOptionsParseException(String message, int errorOffset) {
            super(message, errorOffset);
        }
    }
}
