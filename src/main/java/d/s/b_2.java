/*
 * Static forwarders for array operations: each call goes to the same-named method on e_2 or on the
 * superclass f, with arguments unchanged. In expressions such as f.f(array), the name f before the
 * dot refers to the class f, not to this class's method f.
 */
package d.s;

import java.util.List;

public final class b_2 extends f {

   public static char a(char[] chars) {
      return f.a(chars);
   }

   public static List a(Object[] array) {
      return e_2.a(array);
   }

   /**
    * Returns nothing; any effect is whatever e_2.a does to the passed array.
    */
   public static void a(int[] array, int value, int start, int end, int mask, Object marker) {
      e_2.a(array, value, start, end, mask, marker);
   }

   public static void a(Object[] array, Object value, int start, int end) {
      e_2.a(array, value, start, end);
   }

   public static void a(Object[] array, Object value, int start, int end, int mask, Object marker) {
      e_2.a(array, value, start, end, mask, marker);
   }

   public static int c(Object[] array) {
      return f.c(array);
   }

   public static Object d(Object[] array) {
      return f.d(array);
   }

   public static List e(Object[] array) {
      return f.e(array);
   }

   public static List f(Object[] array) {
      return f.f(array);
   }
}
