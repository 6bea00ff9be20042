package si.calvovan;

/**
 * One tile pyramid: code, coordinate system, tile size in pixels, and per-level resolutions that
 * Tiles.prepare uses.
 */
class ServerPyramid {
    public String code;
    public String name;
    public String crs;
    public int    tilesize;
    public double[] levels;
}
