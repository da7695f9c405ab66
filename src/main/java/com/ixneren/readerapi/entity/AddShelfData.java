package com.ixneren.readerapi.entity;

/**
 * The "add a book" tile at the end of the shelf grid.
 */
public class AddShelfData implements IBook {
}
