package com.us.imp.html.core;

/**
 * Result of an HTML ad load, handed to AdListener2.onResult together with the success flag.
 */
public final class HtmlModel {
}
