/*
 * Immutable set of four int edge sizes that compare by value. The constructor is private, so
 * EMPTY, with all four edges at zero, is the only instance this class creates.
 */
package com.jalmezo.viewsdk.customeswitch;

public class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public static final Insets EMPTY = new Insets(0, 0, 0, 0);



    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Equal only to an object of exactly this class whose four edges all match, so a subclass
     * instance never compares equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Insets insets = (Insets) obj;

        if (bottom != insets.bottom) return false;
        if (left != insets.left) return false;
        if (right != insets.right) return false;
        if (top != insets.top) return false;

        return true;
    }

    /**
     * Folds the edges in the order left, top, right, bottom with multiplier 31, so edges 1, 2, 3,
     * 4 give ((1*31+2)*31+3)*31+4 = 31810, and EMPTY gives 0.
     */
    @Override
    public int hashCode() {

        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return "Insets{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
