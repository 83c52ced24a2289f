package org.caltebex.stabilty.stacktrace;

/**
 * Marks the classes that record crashes (Debuger, ExceptionHandler).
 */
public interface ExceptionConstant {
}
