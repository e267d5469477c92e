package d.s;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Stand-in for kotlin.collections.CollectionsKt.asSequence, joinTo, toMutableList, first, plus,
 * toList and toSet. In the joinTo mask form, bits 1 to 6 default separator, prefix, postfix,
 * limit, truncated and transform.
 */
public class r {

   static d.z.c_2 a(Iterable iterable) {
      Sequence sequence = CollectionsKt.asSequence(iterable);
      return sequence::iterator;
   }

   static Appendable a(Iterable iterable, Appendable appendable, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, d.w.c.b_2 function, int mask, Object marker) {
      if ((mask & 2) != 0) text1 = ", ";
      if ((mask & 4) != 0) text2 = "";
      if ((mask & 8) != 0) text3 = "";
      if ((mask & 16) != 0) count = -1;
      if ((mask & 32) != 0) text4 = "...";
      if ((mask & 64) != 0) function = null;
      Function1 transform = function == null ? null : function::invoke;
      return CollectionsKt.joinTo(iterable, appendable, text1, text2, text3, count, text4, transform);
   }

   static List a(Collection collection) {
      return CollectionsKt.toMutableList(collection);
   }

   static Object b(Iterable iterable) {
      return CollectionsKt.first(iterable);
   }

   static List b(Collection collection, Iterable other) {
      return CollectionsKt.plus(collection, other);
   }

   static List c(Iterable iterable) {
      return CollectionsKt.toList(iterable);
   }

   static Set e(Iterable iterable) {
      return CollectionsKt.toSet(iterable);
   }
}
