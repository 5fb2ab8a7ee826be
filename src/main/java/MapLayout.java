/**
 * The objects a map file places: for each, its type as id, the pixel position of its tile's
 * top-left, a transform and its first action.
 */
public class MapLayout {
    /**
     * One entry per object in cell order; every array has the same length.
     */
    public short[] ids;
    public short[] xs;
    public short[] ys;
    public byte[] transforms;
    public byte[] actions;
    public GameMap grid;
}
