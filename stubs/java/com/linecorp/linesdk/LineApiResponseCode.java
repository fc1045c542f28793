/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service.
 */
package com.linecorp.linesdk;

/**
 * Outcome of a LINE call.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL
}
