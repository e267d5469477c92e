/*
 * Static forwarders for collection and list operations: each call goes to a same-named method on
 * j, k, n, o, r or i with arguments unchanged, and most return that result. Two are exceptions: a
 * method that returns its Appendable argument, and one that throws after forwarding.
 */
package d.s;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class h extends r {

   public static int a(Iterable iterable, int value) {
      return k.a(iterable, value);
   }

   public static int a(List list) {
      return j.a(list);
   }

   public static int a(List list, Comparable element, int start, int end, int mask, Object marker) {
      return j.a(list, element, start, end, mask, marker);
   }

   public static d.z.c_2 a(Iterable iterable) {
      return r.a(iterable);
   }

   /**
    * The forwarded call's own result is dropped, and the same Appendable passed in is returned so
    * the caller can chain on it.
    */
   public static Appendable a(Iterable iterable, Appendable appendable, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, d.w.c.b_2 function, int mask, Object marker) {
      r.a(iterable, appendable, text1, text2, text3, count, text4, function, mask, marker);
      return appendable;
   }

   public static List a() {
      return j.a();
   }

   public static List a(Object element) {
      return i.a(element);
   }

   public static List a(Collection collection) {
      return r.a(collection);
   }

   public static boolean a(Collection collection, Iterable elements) {
      return o.a(collection, elements);
   }

   public static boolean a(Collection collection, Object[] elements) {
      return o.a(collection, elements);
   }

   public static Object b(Iterable iterable) {
      return r.b(iterable);
   }

   public static List b(Collection collection, Iterable other) {
      return r.b(collection, other);
   }

   public static List b(List list) {
      return j.b(list);
   }

   /**
    * As a varargs method, it accepts the elements listed one by one or as a single array.
    */
   public static List b(Object... elements) {
      return j.b(elements);
   }

   public static void b() {
      j.b();
      // Throwing null raises a NullPointerException, so this method never returns normally, even
      // if j.b() does.
      throw null;
   }

   public static List c(Iterable iterable) {
      return r.c(iterable);
   }

   public static List c(Object... elements) {
      return j.c(elements);
   }

   public static void c(List list) {
      n.c(list);
   }

   public static Set e(Iterable iterable) {
      return r.e(iterable);
   }
}
