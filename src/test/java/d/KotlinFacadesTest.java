/*
 * Checks that the facade methods in packages d.s and d.A give the same results as the Kotlin
 * standard library functions they are compared with. Most facade calls end with an int mask and a
 * null; with mask 0 the passed arguments are used. setMaskBitsIgnorePassedArguments shows that set
 * bits replace arguments with their defaults. LIST and SORTED are shared and never changed; tests
 * copy them where a list must be mutated.
 */
package d;

import static org.junit.Assert.*;

import java.util.*;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import org.junit.Test;

/** The facades must return what the Kotlin standard library functions they hand on to return. */
public class KotlinFacadesTest {

   /**
    * Unsorted on purpose, so that the sort and plus checks can tell the order apart from SORTED.
    */
   private static final List<String> LIST = Arrays.asList("b", "a", "c");
   private static final List<String> SORTED = Arrays.asList("a", "b", "c");

   @Test
   public void lazyRunsInitializerOnceAndMatchesKotlin() {
      // A one-slot array lets the lambda count its runs; after two getValue calls the count must
      // be 1.
      int[] calls = {0};
      g lazy = h.a(() -> ++calls[0] + "v");
      assertEquals(LazyKt.lazy(() -> "1v").getValue(), lazy.getValue());
      assertEquals(lazy.getValue(), lazy.getValue());
      assertEquals(1, calls[0]);
   }

   @Test
   public void arraysFacadeMatchesArraysKt() {
      String[] array = {"x", "y", "z"};
      assertEquals(ArraysKt.single(new char[] {'q'}), d.s.b_2.a(new char[] {'q'}));
      assertEquals(ArraysKt.asList(array), d.s.b_2.a(array));
      assertEquals(ArraysKt.getLastIndex(array), d.s.b_2.c(array));
      assertEquals(ArraysKt.last(array), d.s.b_2.d(array));
      assertEquals(ArraysKt.toList(array), d.s.b_2.e(array));
      assertEquals(ArraysKt.toMutableList(array), d.s.b_2.f(array));
      int[] ints = new int[4], expectedInts = new int[4];
      // With mask 0 the range is used, so only indices 1 and 2 get 7, as ArraysKt.fill(…, 1, 3)
      // does.
      d.s.b_2.a(ints, 7, 1, 3, 0, null);
      ArraysKt.fill(expectedInts, 7, 1, 3);
      assertArrayEquals(expectedInts, ints);
      Object[] objects = new Object[3], expectedObjects = new Object[3];
      // The overload without a mask sets index 1 to "o"; the masked call then sets index 0 to "p",
      // leaving {p, o, null}.
      d.s.b_2.a(objects, "o", 1, 2);
      d.s.b_2.a(objects, "p", 0, 1, 0, null);
      ArraysKt.fill(expectedObjects, "o", 1, 2);
      ArraysKt.fill(expectedObjects, "p", 0, 1);
      assertArrayEquals(expectedObjects, objects);
   }

   @Test
   public void collectionsFacadeMatchesCollectionsKt() {
      assertEquals(CollectionsKt.collectionSizeOrDefault(LIST, 9), d.s.h.a(LIST, 9));
      assertEquals(CollectionsKt.getLastIndex(LIST), d.s.h.a(LIST));
      // Searches indices 0 to 2 of the sorted list; "c" is at index 2.
      assertEquals(CollectionsKt.binarySearch(SORTED, "c", 0, 3), d.s.h.a(SORTED, "c", 0, 3, 0, null));
      // The facade's result is iterated through a lambda Iterable, so it is compared as the list
      // of its elements.
      assertEquals(SequencesKt.toList(CollectionsKt.asSequence(LIST)), CollectionsKt.toList(() -> d.s.h.a((Iterable) LIST).iterator()));
      StringBuilder sb = new StringBuilder();
      // The facade must return the builder it was given. With limit 2 and transform x+"!", both
      // sides build "<b!-a!-~>": two elements, then the separator and the truncation mark.
      assertSame(sb, d.s.h.a(LIST, sb, "-", "<", ">", 2, "~", x -> x + "!", 0, null));
      assertEquals(CollectionsKt.joinTo(LIST, new StringBuilder(), "-", "<", ">", 2, "~", x -> x + "!").toString(), sb.toString());
      assertEquals(CollectionsKt.emptyList(), d.s.h.a());
      assertEquals(CollectionsKt.listOf("a"), d.s.h.a((Object) "a"));
      assertEquals(CollectionsKt.toMutableList((java.util.Collection<String>) LIST), d.s.h.a((java.util.Collection) LIST));
      assertEquals(CollectionsKt.first((Iterable<String>) LIST), d.s.h.b((Iterable) LIST));
      assertEquals(CollectionsKt.plus(LIST, (Iterable<String>) SORTED), d.s.h.b(LIST, SORTED));
      assertEquals(CollectionsKt.optimizeReadOnlyList(LIST), d.s.h.b(LIST));
      assertEquals(CollectionsKt.listOf("a", "b"), d.s.h.b("a", "b"));
      assertEquals(CollectionsKt.mutableListOf("a", "b"), d.s.h.c("a", "b"));
      assertEquals(CollectionsKt.toList(LIST), d.s.h.c((Iterable) LIST));
      assertEquals(CollectionsKt.toSet(LIST), d.s.h.e(LIST));
      List<String> mutable = new ArrayList<>(LIST), expected = new ArrayList<>(LIST);
      // Both sides add the same elements to equal copies, so the boolean results and the final
      // lists can be compared.
      assertEquals(CollectionsKt.addAll(expected, (Iterable<String>) SORTED), d.s.h.a(mutable, (Iterable) SORTED));
      assertEquals(CollectionsKt.addAll(expected, new String[] {"d"}), d.s.h.a(mutable, new Object[] {"d"}));
      // Sorting in place must make the two copies equal, namely a, a, b, b, c, c, d.
      CollectionsKt.sort(expected);
      d.s.h.c(mutable);
      assertEquals(expected, mutable);
      // The thrown ArithmeticException must carry the same message as the library's index
      // overflow.
      assertEquals(assertThrows(ArithmeticException.class, CollectionsKt::throwIndexOverflow).getMessage(),
            assertThrows(ArithmeticException.class, () -> d.s.h.b()).getMessage());
   }

   @Test
   public void mapsFacadeMatchesMapsKt() {
      assertEquals(MapsKt.emptyMap(), d.s.x.a());
      assertEquals(MapsKt.toMap(Collections.singletonMap("a", 1)), d.s.x.a(Collections.singletonMap("a", 1)));
   }

   @Test
   public void stringsFacadeMatchesStringsKt() throws Exception {
      // Searching for ',' from index 2 of "a,b,c" gives 3.
      assertEquals(StringsKt.indexOf("a,b,c", ',', 2, false), d.A.f.a("a,b,c", ',', 2, false, 0, null));
      assertEquals(StringsKt.indexOf("aXbx", "X", 2, true), d.A.f.a((CharSequence) "aXbx", "X", 2, true, 0, null));
      // Searching backwards from index 2 finds the ',' at 1.
      assertEquals(StringsKt.lastIndexOf("a,b,c", ',', 2, false), d.A.f.b("a,b,c", ',', 2, false, 0, null));
      assertEquals(StringsKt.replace("aAa", 'a', 'b', true), d.A.f.a("aAa", 'a', 'b', true, 0, null));
      assertEquals(StringsKt.replace("aAa", "a", "bb", false), d.A.f.a("aAa", "a", "bb", false, 0, null));
      assertEquals(StringsKt.removePrefix("pre-x", "pre-"), d.A.f.a("pre-x", (CharSequence) "pre-"));
      assertEquals(StringsKt.trimMargin("  #a\n  #b", "#"), d.A.f.a("  #a\n  #b", "#", 0, null));
      // Limit 2 stops after one split: "a" and "b,c".
      assertEquals(StringsKt.split("a;b,c", new char[] {';', ','}, false, 2), d.A.f.a("a;b,c", new char[] {';', ','}, false, 2, 0, null));
      assertEquals(StringsKt.contains("abc", 'B', true), d.A.f.a("abc", 'B', true, 0, null));
      assertEquals(StringsKt.contains("abc", "BC", true), d.A.f.a("abc", (CharSequence) "BC", true, 0, null));
      assertEquals(StringsKt.startsWith("abc", "BC", 1, true), d.A.f.a("abc", "BC", 1, true));
      assertEquals(StringsKt.startsWith("abc", "BC", 1, true), d.A.f.a("abc", "BC", 1, true, 0, null));
      assertEquals(StringsKt.endsWith("abc", "BC", true), d.A.f.a("abc", "BC", true, 0, null));
      assertEquals(StringsKt.startsWith("abc", "AB", true), d.A.f.b("abc", "AB", true, 0, null));
      assertEquals(StringsKt.equals("abc", "ABC", true), d.A.f.b("abc", "ABC", true));
      assertEquals(StringsKt.startsWith("abc", "AB", true), d.A.f.c("abc", "AB", true));
      // Compared as strings, since the two results need not be the same CharSequence type.
      assertEquals(StringsKt.trim(" x ").toString(), d.A.f.f(" x ").toString());
      StringBuilder sb = new StringBuilder(), expected = new StringBuilder();
      d.A.f.a(sb, 6, x -> "<" + x + ">");
      StringsKt.appendElement(expected, 6, x -> "<" + x + ">");
      assertEquals(expected.toString(), sb.toString());
   }

   @Test
   public void setMaskBitsIgnorePassedArguments() {
      // Mask 0 keeps start 0, so the ',' is found at 1.
      assertEquals(1, d.A.f.a("a,b", ',', 0, false, 0, null));
      // Mask 2 replaces the start index 99 with its default 0, so the result is again 1.
      assertEquals(1, d.A.f.a("a,b", ',', 99, false, 2, null));
      // Mask 6 resets both the start index and ignoreCase, so the search is case-sensitive from 0
      // and finds the lowercase x at 2.
      assertEquals(StringsKt.indexOf("Xax", 'x', 0, false), d.A.f.a("Xax", 'x', 3, true, 6, null));
      assertEquals(StringsKt.indexOf("Xax", "x", 0, false), d.A.f.a((CharSequence) "Xax", "x", 3, true, 6, null));
      // Mask 6 makes the backward search case-sensitive from the last index, finding the lowercase
      // c at 2.
      assertEquals(StringsKt.lastIndexOf("a,c,C", 'c', 4, false), d.A.f.b("a,c,C", 'c', 0, true, 6, null));
      assertEquals(StringsKt.replace("aAa", 'a', 'b', false), d.A.f.a("aAa", 'a', 'b', true, 4, null));
      assertEquals(StringsKt.replace("aAa", "a", "b", false), d.A.f.a("aAa", "a", "b", true, 4, null));
      // Mask 1 drops the passed "#" margin for the default "|".
      assertEquals(StringsKt.trimMargin(" |x", "|"), d.A.f.a(" |x", "#", 1, null));
      assertEquals(StringsKt.split("aXbxc", new char[] {'x'}, false, 0), d.A.f.a("aXbxc", new char[] {'x'}, true, 1, 6, null));
      // Each mask resets ignoreCase, so every case-insensitive match turns into a failing
      // case-sensitive one.
      assertFalse(d.A.f.a("abc", 'B', true, 2, null) || d.A.f.a("abc", (CharSequence) "BC", true, 2, null)
            || d.A.f.a("abc", "BC", 1, true, 4, null) || d.A.f.a("abc", "BC", true, 2, null)
            || d.A.f.b("abc", "AB", true, 2, null));
      int[] ints = new int[3];
      Object[] objects = new Object[2];
      // Mask 6 resets the range to the whole array, so every slot is filled despite the passed 2
      // and 0.
      d.s.b_2.a(ints, 7, 2, 0, 6, null);
      d.s.b_2.a(objects, "o", 1, 0, 6, null);
      assertArrayEquals(new int[] {7, 7, 7}, ints);
      assertArrayEquals(new Object[] {"o", "o"}, objects);
      assertEquals(CollectionsKt.binarySearch(SORTED, "b", 0, 3), d.s.h.a(SORTED, "b", 2, 1, 6, null));
      // Mask 126 resets separator, prefix, postfix, limit, truncation mark and transform, giving
      // the default ", " join "b, a, c".
      assertEquals(CollectionsKt.joinTo(LIST, new StringBuilder(), ", ", "", "", -1, "...", null).toString(),
            d.s.h.a(LIST, new StringBuilder(), "-", "<", ">", 1, "~", x -> "!", 126, null).toString());
      // Mask 32 resets only the truncation mark, so "..." follows the single element shown.
      assertEquals(CollectionsKt.joinTo(LIST, new StringBuilder(), "-", "", "", 1, "...", null).toString(),
            d.s.h.a(LIST, new StringBuilder(), "-", "", "", 1, "~", null, 32, null).toString());
   }
}
