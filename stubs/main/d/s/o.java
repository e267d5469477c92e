package d.s;

import java.util.Collection;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for the two kotlin.collections.CollectionsKt.addAll overloads.
 */
final class o {

   static boolean a(Collection collection, Iterable elements) {
      return CollectionsKt.addAll(collection, elements);
   }

   static boolean a(Collection collection, Object[] elements) {
      return CollectionsKt.addAll(collection, elements);
   }
}
