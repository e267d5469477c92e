package d.s;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for kotlin.collections.CollectionsKt.listOf(element).
 */
final class i {

   static List a(Object element) {
      return CollectionsKt.listOf(element);
   }
}
