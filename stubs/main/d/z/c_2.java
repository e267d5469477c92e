package d.z;

import java.util.Iterator;

/**
 * Stand-in for kotlin.sequences.Sequence.
 */
public interface c_2 {

   Iterator iterator();
}
