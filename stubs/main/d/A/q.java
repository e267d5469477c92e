package d.A;

/**
 * Stand-in for the kotlin.text.StringsKt part class that d.A.f extends; nothing from it is
 * called.
 */
public class q {
}
