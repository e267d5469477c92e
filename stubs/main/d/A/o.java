package d.A;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Stand-in for kotlin.text.StringsKt.indexOf, lastIndexOf, removePrefix, split, contains and trim.
 * In the mask forms, bit n stands for the n-th parameter after the receiver; a set bit uses
 * Kotlin's default (start 0, or lastIndex for lastIndexOf; ignoreCase false; limit 0).
 */
final class o {

   static int a(CharSequence text, char ch, int start, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) start = 0;
      if ((mask & 4) != 0) flag = false;
      return StringsKt.indexOf(text, ch, start, flag);
   }

   static int a(CharSequence text, String str, int start, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) start = 0;
      if ((mask & 4) != 0) flag = false;
      return StringsKt.indexOf(text, str, start, flag);
   }

   static String a(String str, CharSequence other) {
      return StringsKt.removePrefix(str, other);
   }

   static List a(CharSequence text, char[] chars, boolean flag, int count, int mask, Object marker) {
      if ((mask & 2) != 0) flag = false;
      if ((mask & 4) != 0) count = 0;
      return StringsKt.split(text, chars, flag, count);
   }

   static boolean a(CharSequence text, char ch, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) flag = false;
      return StringsKt.contains(text, ch, flag);
   }

   static boolean a(CharSequence text, CharSequence other, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) flag = false;
      return StringsKt.contains(text, other, flag);
   }

   static int b(CharSequence text, char ch, int start, boolean flag, int mask, Object marker) {
      if ((mask & 2) != 0) start = StringsKt.getLastIndex(text);
      if ((mask & 4) != 0) flag = false;
      return StringsKt.lastIndexOf(text, ch, start, flag);
   }

   static CharSequence f(CharSequence text) {
      return StringsKt.trim(text);
   }
}
