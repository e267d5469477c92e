package kotlin.A;

/**
 * Stand-in for the kotlin.text.StringsKt part class that kotlin.A.f extends; nothing from it is
 * called.
 */
public class q {
}
