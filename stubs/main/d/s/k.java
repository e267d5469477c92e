package d.s;

import kotlin.collections.CollectionsKt;

/**
 * Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault.
 */
final class k {

   static int a(Iterable iterable, int value) {
      return CollectionsKt.collectionSizeOrDefault(iterable, value);
   }
}
