package d;

/**
 * Stand-in for the kotlin.LazyKt part class that d.h extends; nothing from it is called.
 */
public class j {
}
