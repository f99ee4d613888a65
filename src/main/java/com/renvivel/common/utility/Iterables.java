/*
 * Lazy Iterable views and helpers over lists and iterables: reversed traversal, null-skipping, and
 * concatenation of several sources with optional trailing elements. Each view wraps its source and
 * does its work only when an iterator is created and advanced. The concatenation path runs from
 * the concat and startConcat factories, through ConcatenatedIterable, which holds the ordered
 * sources, to ConcatIterator, which walks them one after another.
 */
package com.renvivel.common.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Iterable helpers similar to Guava's Iterables.
 */
public final class Iterables {

    private static final class ReverseIterable<E> implements Iterable<E> {
        private final List<E> items;

        private ReverseIterable(List<E> items) {
            this.items = items;
        }

        @Override
        public Iterator<E> iterator() {
            return new ReverseIterator<E>(this.items);
        }

        private static final class ReverseIterator<E> implements Iterator<E> {
            private final ListIterator<E> listIterator;

            private ReverseIterator(List<E> items) {
                // Starting the list iterator at size() puts the cursor after the last element, so
                // previous() yields the last element first.
                this.listIterator = items.listIterator(items.size());
            }

            @Override
            public boolean hasNext() {
                return this.listIterator.hasPrevious();
            }

            @Override
            public E next() {
                return this.listIterator.previous();
            }

            @Override
            public void remove() {
                // This removes the element most recently returned by previous(), so it needs a
                // preceding next() call, as ListIterator requires.
                this.listIterator.remove();
            }
        }
    }

    private static class NonNullIterator<E> implements Iterator<E> {

        private E current;
        private final Iterator<? extends E> source;

        public NonNullIterator(Iterator<? extends E> source) {
            this.source = source;
            // The first non-null element is fetched eagerly, so hasNext() only has to test
            // current.
            advance();
        }

        @Override
        public boolean hasNext() {
            return (current != null);
        }

        @Override
        public E next() {
            E next = current;
            if (next == null) {
                throw new NoSuchElementException();
            }
            // Clearing current before advancing makes hasNext() false once the source runs out;
            // otherwise the returned element would be returned again.
            current = null;
            advance();
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void advance() {
            while (source.hasNext()) {
                // A source that ends in nulls leaves current null when the loop exits, which ends
                // the iteration.
                current = source.next();
                if (current != null) {
                    return;
                }
            }
        }
    }

    private static class NonNullIterable<E> implements Iterable<E> {

        private final Iterable<? extends E> source;

        public NonNullIterable(Iterable<? extends E> source) {
            this.source = source;
        }

        @Override
        public Iterator<E> iterator() {
            return new NonNullIterator<E>(source.iterator());
        }
    }

    @SafeVarargs
    public static <E> ConcatenatedIterable<E> concat(Iterable<? extends E>... iterables) {
        return concat(Arrays.asList(iterables));
    }

    /**
     * The sources are joined in argument order, so the elements of iterable2 come first.
     */
    public static <E> ConcatenatedIterable<E> concat(Iterable<? extends E> iterable2, Iterable<? extends E> iterable1) {
        return Iterables.concat(Arrays.asList(iterable2, iterable1));
    }

    public static <E> ConcatenatedIterable<E> concat(Iterable<? extends E> iterable, E append) {
        return concat(iterable, Collections.singleton(append));
    }

    @SafeVarargs
    public static <E> ConcatenatedIterable<E> concat(Iterable<? extends E> iterable, E... append) {
        // Elements passed in append are added as one extra source after iterable, and only when at
        // least one is given.
        return Iterables.<E>startConcat(iterable).append(append);
    }

    public static <E> ConcatenatedIterable<E> startConcat(Iterable<? extends E> iterable) {
        return new ConcatenatedIterable<E>(Collections.singleton(iterable));
    }

    public static <E> ConcatenatedIterable<E> concat(E prepend, Iterable<? extends E> iterable) {
        return concat(Collections.singleton(prepend), iterable);
    }

    public static <E> ConcatenatedIterable<E> concat(Iterable<? extends Iterable<? extends E>> iterables) {
        return new ConcatenatedIterable<E>(iterables);
    }

    /**
     * Returns a filtered view of the {@code source} iterable, which omits null values.
     */
    public static <E> Iterable<E> nonNulls(Iterable<E> source) {
        if (source instanceof NonNullIterable) {
            // A source that already skips nulls is returned as is, so it is not wrapped twice.
            return source;
        }
        return new NonNullIterable<E>(source);
    }

    /**
     * Adds all elements of the given iterable to the given collection.
     */
    public static <E> void addToCollection(Collection<? super E> collection, Iterable<? extends E> iterable) {
        // A Collection is handed to addAll in one call; any other Iterable is copied element by
        // element.
        if (iterable instanceof Collection) {
            collection.addAll((Collection<? extends E>) iterable);
        } else {
            for (E i : iterable) {
                collection.add(i);
            }
        }
    }

    /**
     * Returns an iterable from a list, which the elements are returned from the last one to the first one.
     */
    public static <E> Iterable<E> reverse(List<E> items) {
        return new ReverseIterable<E>(items);
    }

    public static <E> Iterator<E> reverseIterator(List<E> items) {
        return new ReverseIterable.ReverseIterator<E>(items);
    }

    public static class ConcatenatedIterable<E> implements Iterable<E> {
        private final List<Iterable<? extends E>> iterables = new ArrayList<Iterable<? extends E>>();

        private ConcatenatedIterable(Iterable<? extends Iterable<? extends E>> iterables) {
            // The outer sequence of sources is copied into this list when the object is built. The
            // inner iterables are kept by reference, so later changes to them show up in new
            // iterators.
            addToCollection(this.iterables, iterables);
        }

        @SafeVarargs
        public final ConcatenatedIterable<E> append(final E... appended) {
            if (appended.length > 0) {
                iterables.add(Arrays.asList(appended));
            }
            return this;
        }

        @Override
        public Iterator<E> iterator() {
            return new ConcatIterator<E>(iterables);
        }
    }

    /**
     * Invariant: current is either null or an iterator that still has elements. Because of this,
     * hasNext() is a single check and empty sources are never visited.
     */
    static class ConcatIterator<E> implements Iterator<E> {

        private Iterator<? extends E> current;
        private Iterator<? extends E> lastReturnedFrom;
        private final Iterator<? extends Iterable<? extends E>> iterators;

        ConcatIterator(Iterable<? extends Iterable<? extends E>> iterables) {
            this.iterators = iterables.iterator();
            advance();
        }

        @Override
        public boolean hasNext() {
            return (current != null && current.hasNext());
        }

        @Override
        public E next() {
            if (current == null) {
                throw new NoSuchElementException();
            }
            E result = current.next();
            // The source iterator is remembered before advancing, so remove() reaches the iterator
            // that produced the element even after current has moved on.
            lastReturnedFrom = current;
            if (!current.hasNext()) {
                advance();
            }
            return result;
        }

        @Override
        public void remove() {
            if (lastReturnedFrom == null) {
                throw new IllegalStateException();
            }
            lastReturnedFrom.remove();
            // Removing may leave the current source empty, so the iterator advances again to keep
            // the invariant.
            if (current != null && !current.hasNext()) {
                advance();
            }
        }

        // Moves to the next non-empty iterable, or sets current to null when none is left.
        private void advance() {
            while (iterators.hasNext()) {
                current = iterators.next().iterator();
                if (current.hasNext()) {
                    break;
                }
            }

            // If every remaining source was empty, current still points at the last, exhausted
            // iterator. For sources [[], [a], []], after a is returned, advance reaches the third
            // source and then clears current.
            if (current != null && !current.hasNext()) {
                current = null;
            }
        }
    }

    private Iterables() {
        // Not to be instantiated.
    }
}
