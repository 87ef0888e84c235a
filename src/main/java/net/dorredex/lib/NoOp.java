/*
 * An empty final class with no fields or methods.
 */
package net.dorredex.lib;

public final class NoOp {
}
