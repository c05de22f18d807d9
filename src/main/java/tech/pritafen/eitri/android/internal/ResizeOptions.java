/*
 * Immutable width and height pair with value equality and a readable toString.
 */
package tech.pritafen.eitri.android.internal;

public final class ResizeOptions {
    public final double width;
    public final double height;

    public ResizeOptions(double width, double height) {
        super();
        this.width = width;
        this.height = height;
    }

    @Override
    public final String toString() {
        return "ResizeOptions(width=" + width + ", height=" + height + ")";
    }

    @Override
    public final int hashCode() {
        // Combines the fields as width*31 + height, using the same Double hash that equals relies
        // on.
        return Double.hashCode(height) + Double.hashCode(width) * 31;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResizeOptions)) {
            return false;
        }
        ResizeOptions other = (ResizeOptions) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode, so equal objects hash alike.
        if (Double.compare(width, other.width) != 0) {
            return false;
        }
        return Double.compare(height, other.height) == 0;
    }
}
