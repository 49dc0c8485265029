/**
 * Holds a named frame range with per-frame durations and rectangles, both arrays starting null.
 */
public final class FrameData
{
	String name;
	int startFrame;
	int frameCount;
	int[] durations = null;
	int[][] frameRects = null;

}
