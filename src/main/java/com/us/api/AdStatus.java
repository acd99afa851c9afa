/*
 * Single-constant enum, so any AdStatus value is either ABANDON or null.
 */
package com.us.api;

/**
 * The state an ad is reported in besides shown: an ad that was loaded but dropped without being
 * shown is abandoned.
 */
public enum AdStatus {
    ABANDON
}
