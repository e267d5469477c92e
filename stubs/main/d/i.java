package d;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Stand-in for kotlin.LazyKt.lazy(initializer); the Kotlin Lazy is handed back as a g.
 */
final class i {

   static g a(d.w.c.a_2 function) {
      Lazy lazy = LazyKt.lazy(function::invoke);
      return lazy::getValue;
   }
}
