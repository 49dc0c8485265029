/**
 * Holds a drawn item's frame cell, screen position, lifetime and dead flag.
 */
public final class Sprite
{
	int frameCol;
	int frameRow;
	int screenX;
	int screenY;
	int lifetime = 0;
	boolean dead = false;

	public Sprite()
	{
		this.frameCol = 0;
		this.frameRow = 0;
	}
}
