package d;

/**
 * Stand-in for kotlin.Lazy: only the value getter is kept.
 */
public interface g {

   Object getValue();
}
