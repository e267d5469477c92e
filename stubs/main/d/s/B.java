package d.s;

/**
 * Stand-in for the kotlin.collections.MapsKt part class that d.s.x extends; nothing from it is
 * called.
 */
public class B {
}
