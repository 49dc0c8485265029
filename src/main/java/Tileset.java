import javax.microedition.lcdui.Image;

/**
 * A map's tileset: its id, image path and the image, loaded on first draw.
 */
public final class Tileset
{
	byte id;
	String name;
	Image image;
}
