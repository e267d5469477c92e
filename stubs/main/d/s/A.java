package d.s;

import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Stand-in for kotlin.collections.MapsKt.emptyMap and toMap(Map).
 */
final class A {

   static Map a() {
      return MapsKt.emptyMap();
   }

   static Map a(Map map) {
      return MapsKt.toMap(map);
   }
}
