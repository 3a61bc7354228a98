/**
 * The two region groups of tile faces, each as {first face, count}: any two faces of one group
 * match.
 */
public interface PointTable {
    public static final int[][] TILE_GROUPS =
    {{34,4},{38,4}};
    
}
