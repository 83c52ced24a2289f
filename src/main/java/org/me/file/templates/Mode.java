package org.me.file.templates;

/**
 * How many entries a selector keeps picked: one (SUNGLE) or any number (MULTI).
 */
public enum Mode
{
    SUNGLE,
    MULTI
}
