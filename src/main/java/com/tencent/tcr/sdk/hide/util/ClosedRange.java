/*
 * Immutable generic interval used for clamping and combining bounds. Set operations return this or
 * the argument when one of them already is the result, and otherwise build a new range through of,
 * whose constructor rejects inverted bounds. equals and hashCode use the bounds' own equals and
 * hashCode, while all ordering goes through compareTo.
 */
package com.tencent.tcr.sdk.hide.util;

/**
 * Closed interval [lower, upper]. Bounds must be non-null, since compareTo runs on them, and lower
 * never exceeds upper.
 */
public final class ClosedRange<T extends Comparable<? super T>>
{
    private final T lower;
    private final T upper;

    public static <T extends Comparable<? super T>> ClosedRange<T> of( T lower, T upper )
    {
        return new ClosedRange<T>(lower, upper);
    }

    public ClosedRange( T lower, T upper )
    {
        this.lower = lower;
        this.upper = upper;
        // The exception is thrown before the constructor returns, so an inverted range is never
        // handed out.
        if( lower.compareTo(upper) > 0 )
        {
            throw new IllegalArgumentException("lower must be less than or equal to upper");
        }
    }

    public T getLower() {
        return lower;
    }

    public T getUpper() {
        return upper;
    }

    /**
     * Both ends are inclusive: [0,10] contains 0 and 10 but not 11.
     */
    public boolean contains( T v ) {
        return v.compareTo(lower) >= 0 && v.compareTo(upper) <= 0;
    }

    /**
     * True when v lies wholly inside this range; a range encloses itself.
     */
    public boolean encloses( ClosedRange<T> v ) {
        return v.lower.compareTo(lower) >= 0 && v.upper.compareTo(upper) <= 0;
    }

    @Override
    public boolean equals( Object o )
    {
        if( o == null ) return false;
        if( this == o ) return true;
        if( o instanceof ClosedRange ) {
            ClosedRange rhs = (ClosedRange)o;
            // Bounds are compared with equals, matching what hashCode hashes.
            return this.lower.equals(rhs.lower) && this.upper.equals(rhs.upper);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hashOf(lower, upper);
    }

    /**
     * Out-of-range values snap to the nearer bound; e.g. [0,10] clamps 15 to 10 and -3 to 0.
     */
    public T clamp( T x ) {
        if( x.compareTo(lower) < 0 ) return lower;
        else if( x.compareTo(upper) > 0 ) return upper;
        return x;
    }

    /**
     * Overlap of the two ranges; ranges that only touch share one point, so [1,3] and [3,7] give
     * [3,3].
     */
    public ClosedRange<T> intersect( ClosedRange<T> o ) {
        int lcmp = o.lower.compareTo(lower);
        int ucmp = o.upper.compareTo(upper);
        // If o covers this, this is the intersection; if this covers o, o is. Disjoint ranges make
        // of() throw, e.g. [1,3] and [5,7] give [5,3].
        if( lcmp <= 0 && ucmp >= 0 ) return this;
        if( lcmp >= 0 && ucmp <= 0 ) return o;

        return of(
                lcmp > 0 ? o.lower : lower,
                ucmp < 0 ? o.upper : upper
        );
    }

    /**
     * Like intersect with [lo, up], but returns this when it already lies inside those bounds; for
     * example [0,10] with 2 and 20 gives [2,10], and with -5 and 20 gives this.
     */
    public ClosedRange<T> intersectBounds( T lo, T up ) {
        int lcmp = lo.compareTo(lower);
        int ucmp = up.compareTo(upper);
        if( lcmp <= 0 && ucmp >= 0 ) return this;

        return of(
                lcmp > 0 ? lo : lower,
                ucmp < 0 ? up : upper
        );
    }

    public ClosedRange<T> span( ClosedRange<T> o ) {
        int lcmp = o.lower.compareTo(lower);
        int ucmp = o.upper.compareTo(upper);
        // Smallest range covering both, gap included; e.g. [1,3] span [5,7] gives [1,7].
        if( lcmp <= 0 && ucmp >= 0 ) return o;
        if( lcmp >= 0 && ucmp <= 0 ) return this;

        return of(
                lcmp < 0 ? o.lower : lower,
                ucmp > 0 ? o.upper : upper
        );
    }

    /**
     * Widens the range to cover [lo, up] and returns this when nothing grows; for example [2,5]
     * with 0 and 3 gives [0,5].
     */
    public ClosedRange<T> extendBounds( T lo, T up ) {
        int lcmp = lo.compareTo(lower);
        int ucmp = up.compareTo(upper);
        if( lcmp >= 0 && ucmp <= 0 ) return this;

        return of(
                lcmp < 0 ? lo : lower,
                ucmp > 0 ? up : upper
        );
    }

    /**
     * Grows the range just enough to hold v; for example [2,5] include 7 gives [2,7], and include
     * 3 gives this.
     */
    public ClosedRange<T> include( T v ) {
        return extendBounds(v, v);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s]", lower, upper);
    }

    @SafeVarargs
    private final int hashOf(T... o) {
        if( o == null ) return 0;

        int r = 1;
        for( T v : o ) {
            int vr = (v == null ? 0 : v.hashCode());
            // (r << 5) - r equals r * 31; e.g. r = 1 and vr = 0 give 31.
            r = ((r << 5) - r) ^ vr;
        }

        return r;
    }
}
