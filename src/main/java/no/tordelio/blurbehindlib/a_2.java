/*
 * Holds a single integer constant in field a and nothing else.
 */
package no.tordelio.blurbehindlib;

final public class a_2 {
    public final static int a= 2131165999;
}
