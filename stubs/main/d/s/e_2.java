package d.s;

import java.util.List;
import kotlin.collections.ArraysKt;

/**
 * Stand-in for kotlin.collections.ArraysKt.asList and ArraysKt.fill; in the mask forms, bit 1
 * defaults the start to 0 and bit 2 the end to the array length.
 */
final class e_2 {

   static List a(Object[] array) {
      return ArraysKt.asList(array);
   }

   static void a(int[] array, int value, int start, int end, int mask, Object marker) {
      if ((mask & 2) != 0) start = 0;
      if ((mask & 4) != 0) end = array.length;
      ArraysKt.fill(array, value, start, end);
   }

   static void a(Object[] array, Object value, int start, int end) {
      ArraysKt.fill(array, value, start, end);
   }

   static void a(Object[] array, Object value, int start, int end, int mask, Object marker) {
      if ((mask & 2) != 0) start = 0;
      if ((mask & 4) != 0) end = array.length;
      ArraysKt.fill(array, value, start, end);
   }
}
