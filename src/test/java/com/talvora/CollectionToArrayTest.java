/*
 * Calls a_2.a with lists, empty collections and collections whose reported size disagrees with
 * what their iterator yields, with and without a target array, and compares the returned arrays'
 * contents, identity and runtime type.
 */
package com.talvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import b.c.a.a_2;

public class CollectionToArrayTest {

    /** A collection whose size() says one thing while its iterator gives another. */
    private static Collection<Object> reporting(int size, Object... elements) {
        // Each call builds a new view over the given elements; reporting(3, "x") claims three
        // elements but iterates one.
        return new AbstractCollection<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return Arrays.asList(elements).iterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Test
    public void givesTheElementsAndTheSharedEmptyArray() {
        assertArrayEquals(new Object[]{"x", "y"}, a_2.a(List.of("x", "y")));
        Object[] empty = a_2.a(Collections.emptyList());
        assertEquals(0, empty.length);
        // assertSame across two different empty inputs checks for one shared zero-length instance.
        assertSame(empty, a_2.a(Collections.emptySet()));
        // Claims two elements but yields none, and the same shared instance is still expected.
        assertSame(empty, a_2.a(reporting(2)));
    }

    @Test
    public void aWrongSizeIsTrimmedOrGrown() {
        assertArrayEquals(new Object[]{"x"}, a_2.a(reporting(3, "x")));
        // Claims one element but iterates four, and all four are expected.
        assertArrayEquals(new Object[]{"x", "y", "z", "w"}, a_2.a(reporting(1, "x", "y", "z", "w")));
        // The three yielded elements overflow the String[1] target, and the expected result holds
        // all three.
        assertArrayEquals(new Object[]{"x", "y", "z"}, a_2.a(reporting(1, "x", "y", "z"), new String[1]));
    }

    @Test
    public void fillsAGivenArrayThatIsLargeEnoughElseMakesOneOfItsType() {
        String[] large = {"old", "old", "old"};
        assertSame(large, a_2.a(List.of("x", "y"), large));
        // The slot after the last element is expected to be null, overwriting the third "old".
        assertArrayEquals(new String[]{"x", "y", null}, large);

        String[] small = {"old"};
        Object[] made = a_2.a(List.of("x", "y"), small);
        assertEquals(String[].class, made.getClass());
        assertArrayEquals(new String[]{"x", "y"}, made);
        // The small array is left untouched; the result is a new String[].
        assertEquals("old", small[0]);

        String[] unused = {"old"};
        assertSame(unused, a_2.a(Collections.emptyList(), unused));
        // Even with no elements, the first slot of the given array is expected to be nulled.
        assertNull(unused[0]);
    }

    @Test(expected = NullPointerException.class)
    public void aNullArrayThrows() {
        a_2.a(List.of("x"), null);
    }
}
