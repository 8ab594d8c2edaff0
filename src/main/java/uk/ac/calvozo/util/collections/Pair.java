package uk.ac.calvozo.util.collections;

/**
 * An immutable pair of two values, such as a header or query parameter name and its value.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public final class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

}
