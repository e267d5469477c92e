/*
 * Static forwarding methods: each one passes its arguments unchanged to a static method with the
 * same name on another class in this package and returns that result. The overloads differ only in
 * parameter types, so Java picks the target from the argument types, for example a char versus a
 * String. Many of them also take an int mask and an Object marker, which are passed through
 * untouched, and no method checks or transforms any argument. A call therefore behaves exactly
 * like calling the target directly, including any exception it throws.
 */
package d.A;

import java.io.IOException;
import java.util.List;

public final class f extends q {

   public static int a(CharSequence text, char ch, int start, boolean flag, int mask, Object marker) {
      return o.a(text, ch, start, flag, mask, marker);
   }

   public static int a(CharSequence text, String str, int start, boolean flag, int mask, Object marker) {
      return o.a(text, str, start, flag, mask, marker);
   }

   public static String a(String str, char first, char second, boolean flag, int mask, Object marker) {
      return n.a(str, first, second, flag, mask, marker);
   }

   public static String a(String str, CharSequence other) {
      return o.a(str, other);
   }

   public static String a(String str, String other, int mask, Object marker) {
      return g.a(str, other, mask, marker);
   }

   public static String a(String str, String first, String second, boolean flag, int mask, Object marker) {
      return n.a(str, first, second, flag, mask, marker);
   }

   public static List a(CharSequence text, char[] chars, boolean flag, int count, int mask, Object marker) {
      return o.a(text, chars, flag, count, mask, marker);
   }

   /**
    * Returns nothing; an IOException from writing to the Appendable reaches the caller.
    */
   public static void a(Appendable appendable, Object element, d.w.c.b_2 function) throws IOException {
      k.a(appendable, element, function);
   }

   public static boolean a(CharSequence text, char ch, boolean flag, int mask, Object marker) {
      return o.a(text, ch, flag, mask, marker);
   }

   public static boolean a(CharSequence text, CharSequence other, boolean flag, int mask, Object marker) {
      return o.a(text, other, flag, mask, marker);
   }

   public static boolean a(String str, String other, int start, boolean flag) {
      return n.a(str, other, start, flag);
   }

   public static boolean a(String str, String other, int start, boolean flag, int mask, Object marker) {
      return n.a(str, other, start, flag, mask, marker);
   }

   public static boolean a(String str, String other, boolean flag, int mask, Object marker) {
      return n.a(str, other, flag, mask, marker);
   }

   public static int b(CharSequence text, char ch, int start, boolean flag, int mask, Object marker) {
      return o.b(text, ch, start, flag, mask, marker);
   }

   public static boolean b(String str, String other, boolean flag) {
      return n.b(str, other, flag);
   }

   public static boolean b(String str, String other, boolean flag, int mask, Object marker) {
      return n.b(str, other, flag, mask, marker);
   }

   public static boolean c(String str, String other, boolean flag) {
      return n.c(str, other, flag);
   }

   public static CharSequence f(CharSequence text) {
      return o.f(text);
   }
}
