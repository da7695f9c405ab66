package com.ixneren.readerapi.entity;

/**
 * An item of the shelf grid: a book, a group, an ad or the add tile.
 */
public interface IBook {

    /** Where a book's text comes from; stored as its ordinal. */
    enum BookType {
        Type_IxneRen, Type_Migu, Type_Txt
    }
}
