/*
 * Abstract base class; concrete subclasses must implement compareTo against any BaseSortable.
 */
package resources;

public abstract class BaseSortable implements Comparable<BaseSortable>
{
}
