/**
 * Shares one constant two-row table of int pairs with any code.
 */
public interface Constants {
    /**
     * Interface fields are implicitly public static final, yet array elements stay writable.
     */
    int[][] table={
        {34,4},
        {38,4}
    };
}
