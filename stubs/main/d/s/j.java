package d.s;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for kotlin.collections.CollectionsKt.emptyList, lastIndex, binarySearch,
 * optimizeReadOnlyList, listOf, mutableListOf and throwIndexOverflow. In the binarySearch mask
 * form, bit 1 defaults the start to 0 and bit 2 the end to the list size.
 */
final class j {

   static List a() {
      return CollectionsKt.emptyList();
   }

   static int a(List list) {
      return CollectionsKt.getLastIndex(list);
   }

   static int a(List list, Comparable element, int start, int end, int mask, Object marker) {
      if ((mask & 2) != 0) start = 0;
      if ((mask & 4) != 0) end = list.size();
      return CollectionsKt.binarySearch(list, element, start, end);
   }

   static List b(List list) {
      return CollectionsKt.optimizeReadOnlyList(list);
   }

   static List b(Object... elements) {
      return CollectionsKt.listOf(elements);
   }

   /**
    * Always throws the ArithmeticException of throwIndexOverflow.
    */
   static void b() {
      CollectionsKt.throwIndexOverflow();
   }

   static List c(Object... elements) {
      return CollectionsKt.mutableListOf(elements);
   }
}
