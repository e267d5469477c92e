/*
 * Static forwarders to A for creating or handling Map instances.
 */
package d.s;

import java.util.Map;

public final class x extends B {

   public static Map a() {
      return A.a();
   }

   public static Map a(Map map) {
      return A.a(map);
   }
}
