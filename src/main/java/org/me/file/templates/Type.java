package org.me.file.templates;

/**
 * What a selector lets the user pick: files or folders.
 */
public enum Type
{
    FILE,
    FOLDER
}
