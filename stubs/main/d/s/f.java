package d.s;

import java.util.List;
import kotlin.collections.ArraysKt;

/**
 * Stand-in for kotlin.collections.ArraysKt.single(CharArray), lastIndex, last, toList and
 * toMutableList.
 */
public class f {

   static char a(char[] chars) {
      return ArraysKt.single(chars);
   }

   static int c(Object[] array) {
      return ArraysKt.getLastIndex(array);
   }

   static Object d(Object[] array) {
      return ArraysKt.last(array);
   }

   static List e(Object[] array) {
      return ArraysKt.toList(array);
   }

   static List f(Object[] array) {
      return ArraysKt.toMutableList(array);
   }
}
