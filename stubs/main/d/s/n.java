package d.s;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for kotlin.collections.CollectionsKt.sort(MutableList).
 */
final class n {

   static void c(List list) {
      CollectionsKt.sort(list);
   }
}
