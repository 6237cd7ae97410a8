/**
 * Holds one frame's size, display duration and x and y offset arrays, storing the array references
 * passed in.
 */
public final class FrameData {
    public int width;
    public int height;
    public short[] xOffsets;
    public short[] yOffsets;
    public int duration;


    public FrameData(int width, int height, int duration, short[] xOffsets, short[] yOffsets, byte[] rawData) {
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.xOffsets = xOffsets;
        this.yOffsets = yOffsets;
    }


}
