/*
 * Single static method that forwards its function argument to i.a.
 */
package d;

public final class h extends j {

   public static g a(d.w.c.a_2 function) {
      return i.a(function);
   }
}
