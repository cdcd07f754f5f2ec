/*
 * Cuts named tiles out of one sheet image. The specs are flat records of six strings: name, source
 * x, source y, width, height and a label. parseSpecs turns each record into a TileInfo and a
 * name-to-label entry. buildImages then copies every tile's rectangle into its own immutable
 * image, keyed by name. A later record with the same name replaces an earlier one.
 */
package app.graphics;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet
{

	/**
	 * Source rectangle of one tile on the sheet, under its name.
	 */
	class TileInfo
	{
		public TileInfo(String theName, int theSrcX, int theSrcY, int theWidth, int theHeight)
		{
				name = theName;
				srcX = theSrcX;
				srcY = theSrcY;
				width = theWidth;
				height = theHeight;
		}

		public String name;
		public int srcX;
		public int srcY;
		public int width;
		public int height;
	};

	private Image sheet;

	// number of entries per tile: name, x, y, width, height, label
	private final int recordSize = 6;
	private Hashtable images;
	private Hashtable names;

	private Hashtable specs;


	/**
	 * Create a whole tile set given an image an array of tile coordinates and names.
	 */
	public TileSet(String imageLocation, String[] theSpecs)
	{
		images = new Hashtable();
		names = new Hashtable();

		specs = new Hashtable();

		try {
			// An IOException while loading the sheet skips parsing, so both tables stay empty.
			sheet = Image.createImage(imageLocation);
			parseSpecs(theSpecs);
			buildImages();
		} catch(IOException e) {}
	}

	public TileSet(Image tileSet, Vector theSpecs)
	{
		images = new Hashtable();
		names = new Hashtable();
		specs = new Hashtable();
		sheet = tileSet;
		parseSpecs(theSpecs);
		buildImages();
	}

	public TileSet(Image sheet, String[] theSpecs)
	{
		images = new Hashtable();
		names = new Hashtable();
		specs = new Hashtable();
		this.sheet = sheet;
		parseSpecs(theSpecs);
		buildImages();
	}
	

	private void parseSpecs(String[] theSpecs)
	{
		// A length that is not a multiple of six makes the last record read past the end and
		// throw; a coordinate that is not a number throws NumberFormatException.
		for (int i = 0; i < theSpecs.length; i +=  recordSize)
		{
			if (i < theSpecs.length)
			{
				// create tile
				String theName = theSpecs[i];
					TileInfo tileInfo = new TileInfo(theName
					        , Integer.parseInt(theSpecs[i+1])
					        , Integer.parseInt(theSpecs[i+2])
					        , Integer.parseInt(theSpecs[i+3])
					        , Integer.parseInt(theSpecs[i+4]) );

					String label = theSpecs[i+5];
					specs.put(tileInfo.name, tileInfo);
					names.put(tileInfo.name, label);
			}
		}
	}

	private void parseSpecs(Vector theSpecs)
	{
		for (int i = 0; i < theSpecs.size(); i +=  recordSize)
		{
			if (i < theSpecs.size())
			{
				// create tile
				String theName = (String)theSpecs.elementAt(i);
					TileInfo tileInfo = new TileInfo(theName
					        , Integer.parseInt((String)theSpecs.elementAt(i+1))
					        , Integer.parseInt((String)theSpecs.elementAt(i+2))
					        , Integer.parseInt((String)theSpecs.elementAt(i+3))
					        , Integer.parseInt((String)theSpecs.elementAt(i+4)) );

					String label = (String)theSpecs.elementAt(i+5);
					specs.put(tileInfo.name, tileInfo);
					names.put(tileInfo.name, label);
			}
		}
	}


	/**
	 * Create a hash table of all the tiles with their Id as keys.
	 */
	private void buildImages()
	{
		for (Enumeration en = specs.keys(); en.hasMoreElements(); )
		{
			String ID = (String)en.nextElement();

			TileInfo tileInfo = (TileInfo)specs.get(ID);

			// cut the tile out of the sheet
			Image i = Image.createImage(tileInfo.width, tileInfo.height);

			// Drawing the sheet shifted back by the tile's source corner puts that corner at 0,0,
			// and everything else is clipped. The mutable image starts white, so transparent sheet
			// pixels come out white.
			i.getGraphics().drawImage(sheet, -tileInfo.srcX, -tileInfo.srcY, Graphics.TOP|Graphics.LEFT);

			// Immutable copy of the tile.
			Image newImage = Image.createImage(i);

			images.put(ID, newImage);
		}
	}

	public Hashtable getImages()
	{
		// Returns the table itself, so changes made by a caller show up in this set.
		return images;
	}

	public Hashtable getNames()
	{
		return names;
	}
}
