package d.A;

import java.io.IOException;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Stand-in for kotlin.text.StringsKt.appendElement.
 */
final class k {

   static void a(Appendable appendable, Object element, d.w.c.b_2 function) throws IOException {
      Function1 transform = function == null ? null : function::invoke;
      StringsKt.appendElement(appendable, element, transform);
   }
}
