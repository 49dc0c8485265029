/**
 * A tile definition of a map: a source rectangle in a tileset and its flips.
 */
public final class TileDef
{
	short id;
	byte tileset;
	short srcX;
	short srcY;
	short width;
	short height;
	byte flipX;
	byte flipY;
}
