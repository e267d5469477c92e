/*
 * Returns a fixed-size list view backed by the array, so writes pass through.
 */
package d.s;

import java.util.Arrays;
import java.util.List;

class g {

   static List a(Object[] array) {
      return Arrays.asList(array);
   }
}
