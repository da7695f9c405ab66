package com.ixneren.readerapi.entity;

/**
 * Where the reader was opened from; it decides how the book file is built and whether the
 * stored reading position is used.
 */
public enum SOURCE_TYPE {
    ST_LOCALFILE, ST_LOCALFILE_TXT, ST_LOCALFILE_TXT_DIRECTORY, ST_BOOKDIRECTORY, ST_BOOKINTRODUCTION
}
