package d.w.c;

/**
 * Stand-in for kotlin.jvm.functions.Function1.
 */
public interface b_2 {

   Object invoke(Object arg);
}
