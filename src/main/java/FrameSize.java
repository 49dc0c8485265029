/**
 * Size of a frame's hit box, as returned by Animation.getFrame. A frame where a hit lands has
 * both values above zero.
 */
public final class FrameSize {
    int width;
    int height;
}
