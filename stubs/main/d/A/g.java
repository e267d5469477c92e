package d.A;

import kotlin.text.StringsKt;

/**
 * Stand-in for kotlin.text.StringsKt.trimMargin; mask bit 0 defaults the margin prefix to "|".
 */
final class g {

   static String a(String str, String other, int mask, Object marker) {
      if ((mask & 1) != 0) other = "|";
      return StringsKt.trimMargin(str, other);
   }
}
