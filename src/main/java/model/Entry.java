package model;

/**
 * An entry handed to an EntryCallback together with its index.
 */
public class Entry {
}
