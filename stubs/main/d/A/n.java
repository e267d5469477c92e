package d.A;

import kotlin.text.StringsKt;

/**
 * Stand-in for kotlin.text.StringsKt.replace, startsWith, endsWith and equals on strings. In the
 * mask forms, bit n stands for the n-th parameter after the receiver; a set bit makes ignoreCase
 * false.
 */
final class n {

   static String a(String str, char first, char second, boolean flag, int mask, Object marker) {
      if ((mask & 4) != 0) flag = false;
      return StringsKt.replace(str, first, second, flag);
   }

   static String a(String str, String first, String second, boolean flag, int mask, Object marker) {
      if ((mask & 4) != 0) flag = false;
      return StringsKt.replace(str, first, second, flag);
   }

   static boolean a(String str, String other, int start, boolean flag) {
      return StringsKt.startsWith(str, other, start, flag);
   }

   static boolean a(String str, String other, int start, boolean flag, int mask, Object marker) {
      if ((mask & 4) != 0) flag = false;
      return StringsKt.startsWith(str, other, start, flag);
   }

   static boolean a(String str, String other, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) flag = false;
      return StringsKt.endsWith(str, other, flag);
   }

   static boolean b(String str, String other, boolean flag) {
      return StringsKt.equals(str, other, flag);
   }

   static boolean b(String str, String other, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) flag = false;
      return StringsKt.startsWith(str, other, flag);
   }

   static boolean c(String str, String other, boolean flag) {
      return StringsKt.startsWith(str, other, flag);
   }
}
