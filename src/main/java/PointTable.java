/**
 * Two int pairs that implementing classes can read without qualification.
 */
public interface PointTable {
    public static final int[][] pointTable =
    {{34,4},{38,4}};
    
}
