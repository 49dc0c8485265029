/*
 * Loads a binary map from a resource and draws it cell by cell from tile definitions that point
 * into tileset images. Each drawn or sampled tile id is looked up in tileDefs and then in its
 * tileset, whose image is loaded on first use and converted to grayscale when GameScreen.bonus is
 * 2. drawLayers draws every layer but the last, and drawTopLayer draws the last. unload drops all
 * map data, so load must run again before any drawing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{


	/**
	 * Entry i of tileIndices belongs to tileNames[i]; sampleTile returns 0 while tileNames is
	 * null.
	 */
	static String[] tileNames = null;
	static int[][] tileIndices = null;
	public int mapWidth;
	public int mapHeight;
	/**
	 * These are static and overwritten by each load, so the tile size of the last loaded map
	 * applies to every instance.
	 */
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public int cols;
	public int rows;
	private Tileset[] tilesets;
	private TileDef[] tileDefs;
	private int[] grayBuffer;
	private Tileset currentTileset = null;
	private int grayValue;
	/**
	 * Indexed as [layer][column][row]; each cell holds a tile id, and 0 marks an empty cell.
	 */
	public short[][][] layers;


	/**
	 * Returns 0 for tile id 0, when there are no names, or when no name matches the tileset. A
	 * name matches if either string contains the other, and the first match picks the row. An id
	 * with no definition throws NullPointerException.
	 */
	final int sampleTile(int tileId)
	{
		if (tileId == 0)
		{
			return 0;
		}

		if (tileNames == null)
		{
			return 0;
		}
		TileDef def = this.findTileDef(tileId);
		Tileset tileset = this.findTileset(def.tileset);
		int tileIndex=-1;
		for (int i2 = 0; i2 < this.tileNames.length; i2++)
		{
			if (((tileset.name.indexOf(this.tileNames[i2]) != -1) || (this.tileNames[i2].indexOf(tileset.name) != -1)))
			{
				tileIndex = i2;
				break;
			}
		}
		if (tileIndex == -1)
		{
			return 0;
		}
		int[] frameRow = this.tileIndices[tileIndex];
		if (tileset.image == null)
		{
			tileset.image = ImageUtil.loadImage(tileset.image, tileset.name);

			if(GameScreen.bonus == 2)
			{
				// convert the tileset image to grayscale
				grayBuffer = new int[tileset.image.getWidth() * tileset.image.getHeight()];
				tileset.image.getRGB(grayBuffer, 0, tileset.image.getWidth(), 0, 0, tileset.image.getWidth(), tileset.image.getHeight());
				for (int i = 0; i < grayBuffer.length; i++)
				{
					int a = grayBuffer[i] >>> 24;
					int r = grayBuffer[i] >>> 16 & 255;
					int g = grayBuffer[i] >>> 8 & 255;
					int b = grayBuffer[i] & 255;
					// Luma weights plus 0.5 round to the nearest value, so a pure red of 255 gives
					// 76.5 + 0.5 = 77; alpha is kept unchanged.
					grayValue = (int) (0.3 * r + 0.59 * g + 0.11 * b + 0.5);
					grayBuffer[i] = (a & 255) << 24 | (grayValue & 255) << 16 | (grayValue & 255) << 8 | grayValue & 255;
				}
				tileset.image = Image.createRGBImage(grayBuffer, tileset.image.getWidth(), tileset.image.getHeight(), true);
				grayBuffer = null;
				System.gc();
			}

		}
		int columns = tileset.image.getWidth() / TileMap.tileWidth;
		tileset.image.getHeight();
		int frameColumn = def.srcX / TileMap.tileWidth;
		int frameRowIndex = def.srcY / TileMap.tileHeight;
		// Cells are counted row by row: a 64-pixel-wide image has 4 columns, so srcX 32 and srcY
		// 16 give 1 * 4 + 2 = 6.
		int selectedFrame = frameRowIndex * columns + frameColumn;
		return frameRow[selectedFrame];
	}

	/**
	 * Definitions and layers stay, so the next draw reloads each image, and grayscales it again if
	 * bonus is 2.
	 */
	final void releaseImages()
	{
		if (tilesets != null)
		{
			for (int i = 0; i < tilesets.length; i++)
			{
				tilesets[i].image = null;
			}
		}
	}

	final void unload()
	{
		if (tilesets != null)
		{
			for (int i = 0; i < tilesets.length; i++)
			{
				tilesets[i].image = null;
			}
			tilesets = null;
		}
		tileDefs = null;
		layers = null;
	}

	/**
	 * Linear scan that returns the first match or null; its callers use the result without
	 * checking it.
	 */
	final Tileset findTileset(int tilesetId)
	{
		for (int i = 0; i < tilesets.length; i++)
		{
			if (tilesets[i].id == tilesetId)
			{
				return tilesets[i];
			}
		}
		return null;
	}

	final TileDef findTileDef(int tileId)
	{
		for (int i = 0; i < tileDefs.length; i++)
		{
			if (tileDefs[i].id == tileId)
			{
				return tileDefs[i];
			}
		}
		return null;
	}


	public final void drawTopLayer(Graphics g, int x, int y, int col, int row)
	{
		drawTile(g, x, y, layers[layers.length - 1][col][row]);
	}

	/**
	 * Draws all layers except the last; with a single layer nothing is drawn here.
	 */
	public final void drawLayers(Graphics g, int x, int y, int col, int row)
	{
		for (int i = 0; i < layers.length - 1; i++)
		{

			// An empty ground cell is filled black before drawing, and the previous color is
			// restored afterward.
			if ((i == 0) && (layers[i][col][row] == 0))
			{

				int oldColor = g.getColor();
				g.setColor(0, 0, 0);
				g.fillRect(x, y, tileWidth, tileHeight);
				g.setColor(oldColor);
			}
			drawTile(g, x, y, layers[i][col][row]);
		}
	}


	private void drawTile(Graphics g, int x, int y, int tileId)
	{
		if (tileId == 0)
		{
			return;
		}
		TileDef tileDef = this.findTileDef(tileId);
		currentTileset = this.findTileset(tileDef.tileset);
		byte flip = ImageUtil.toTransform(tileDef.flipX, tileDef.flipY);
		if (currentTileset.image == null)
		{
			currentTileset.image = ImageUtil.loadImage(currentTileset.image, currentTileset.name);

			if (GameScreen.bonus == 2)
			{
				// convert the tileset image to grayscale
				grayBuffer = new int[currentTileset.image.getWidth() * currentTileset.image.getHeight()];
				currentTileset.image.getRGB(grayBuffer, 0, currentTileset.image.getWidth(), 0, 0, currentTileset.image.getWidth(), currentTileset.image.getHeight());
				for (int i = 0; i < grayBuffer.length; i++)
				{
					int a = grayBuffer[i] >>> 24;
					int r = grayBuffer[i] >>> 16 & 255;
					int green = grayBuffer[i] >>> 8 & 255;
					int blue = grayBuffer[i] & 255;
					grayValue = (int) (0.3 * r + 0.59 * green + 0.11 * blue + 0.5);
					grayBuffer[i] = (a & 255) << 24 | (grayValue & 255) << 16 | (grayValue & 255) << 8 | grayValue & 255;
				}
				currentTileset.image = Image.createRGBImage(grayBuffer, currentTileset.image.getWidth(), currentTileset.image.getHeight(), true);
				grayBuffer = null;
				System.gc();
			}
		}

		ImageUtil.drawRegion(g, currentTileset.image, tileDef.srcX, tileDef.srcY, tileDef.width, tileDef.height, flip, x, y, 0);
	}


	public final void load(String path)
	{
		loadMap(path);
	}

	/**
	 * Reads, in order, the pixel width and height, the tile size, the tilesets, the tile
	 * definitions and the layer grids. Any exception is printed and reading stops, leaving the
	 * fields set so far; the result is true either way.
	 */
	private boolean loadMap(String filePath)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream(filePath);
			DataInputStream in = new DataInputStream(is);
			mapWidth = in.readInt();
			mapHeight = in.readInt();
			TileMap.tileWidth = in.readInt();
			tileHeight = in.readInt();
			// Integer division drops a partial tile: 480 pixels with 16-pixel tiles gives 30
			// columns.
			cols = mapWidth / TileMap.tileWidth;
			rows = mapHeight / tileHeight;
			int tilesetCount = in.readInt();
			tilesets = new Tileset[tilesetCount];
			for (int i = 0; i < tilesetCount; i++)
			{
				byte tilesetId = in.readByte();
				String tilesetName = in.readUTF();
				Tileset ts = new Tileset();
				ts.id = tilesetId;
				ts.name = tilesetName;
				this.tilesets[i] = ts;
			}

			tileDefs = new TileDef[in.readInt()];

			for (int i = 0; i < tileDefs.length; i++)
			{
				// Each definition is a short id, a byte tileset id, four shorts for the source
				// rectangle, and then two flip bytes.
				short tileId = in.readShort();

				byte tilesetRef = in.readByte();
				short srcX = in.readShort();
				short srcY = in.readShort();
				short width = in.readShort();
				short height = in.readShort();
				byte flipX = in.readByte();
				byte flipY = in.readByte();
				TileDef td = new TileDef();
				td.id = tileId;
				td.tileset = tilesetRef;
				td.srcX = srcX;
				td.srcY = srcY;
				td.width = width;
				td.height = height;
				td.flipX = flipX;
				td.flipY = flipY;
				tileDefs[i] = td;
			}
			int layerCount = in.readInt();
			this.layers = new short[layerCount][this.cols][this.rows];
			for (int z = 0; z < layerCount; z++)
			{
				// Values arrive column by column: for each layer, each x in turn, with all y
				// values in order.
				for (int x = 0; x < this.cols; x++)
				{
					for (int y = 0; y < this.rows; y++)
					{
						layers[z][x][y] = in.readShort();
					}
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		System.gc();
		return true;
	}

}
