package com.us.imp.html.core;

/**
 * Result of an HTML ad load, handed to AdListener2.onResult together with the success flag.
 * Nothing reads a member of it yet.
 */
public final class HtmlModel {
}
