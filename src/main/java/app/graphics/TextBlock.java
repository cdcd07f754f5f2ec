/*
 * Draws a string wrapped to a width, with horizontal and vertical alignment, onto a Graphics at a
 * stored position. draw hands the stored Graphics to drawText, which splits the text with
 * wrapText. drawText then picks a starting offset from the vertical alignment and the box height,
 * and calls drawTextLine once per line, each one font height lower. drawTextLine places each line
 * by its baseline and shifts it for center or right alignment. Every constructor sets the font to
 * the device default.
 */
package app.graphics;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//TextBlock
// Draws a text wrapped to the given width with horizontal and vertical alignment.

public class TextBlock
{
	/***************************************************************************
	* Constants
	*/

		public static final int ALIGN_CENTER = 0;
		/**
		 * ALIGN_CENTER (0) serves both horizontal and vertical alignment; the left, right, top and
		 * bottom values each apply to one direction only.
		 */
		public static final int ALIGN_LEFT = 1;
		public static final int ALIGN_RIGHT = 2;

		public static final int ALIGN_TOP = 6;
		public static final int ALIGN_BOTTOM = 7;

/****************************************************************************
* Variables
*/

	protected int horizontalAlign;
	protected int verticalAlign;

	protected String text;

    protected Font font;
	Graphics graphics;
	int wrapWidth;
	int height;
	int x;
	int y;

	/**
	 * Height of the last drawing, set by drawText: the starting offset plus one font height per
	 * line.
	 */
	int textHeight;

/****************************************************************************
* Class Constructors
*/

	public TextBlock(Graphics graphics, int x, int y, int wrapWidth)
	{

		font = Font.getDefaultFont();

		setText("");
		this.graphics = graphics;
		this.x = x;
		this.y = y;
		this.wrapWidth = wrapWidth;


		// With height 0, center or bottom alignment gives a negative offset and puts the lines
		// above y; bottom alignment with 2 lines of height 12 starts at y-24.
		height = 0;
		horizontalAlign = ALIGN_LEFT;
		verticalAlign = ALIGN_TOP;
	}

	public TextBlock(Graphics graphics, int x, int y, int wrapWidth, int height, int horizontalAlign, int verticalAlign)
	{

		font = Font.getDefaultFont();

		setText("");
		this.graphics = graphics;
		this.x = x;
		this.y = y;
		this.wrapWidth = wrapWidth;

		this.height = height;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
	}

	public TextBlock(Graphics graphics, String theText, int x, int y, int wrapWidth, int height, int horizontalAlign, int verticalAlign)
	{

		font = Font.getDefaultFont();

		setText(theText);
		this.graphics = graphics;
		this.x = x;
		this.y = y;
		this.wrapWidth = wrapWidth;

		this.height = height;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
	}

	/****************************************************************************
	* Methods
	*/

	public int getHorizontalAlign()
	{
			return horizontalAlign;
	}

	public int getVerticalAlign()
	{
			return verticalAlign;
	}

	/**
	 * Vrati textblocku jeho text.
	 * @return text.
	 */
	public String getText()
	{
			return text;
	}

	public int getTextHeight()
	{
			return textHeight;
	}

	/**
	 * Nasetuje textblockovi typ align.
	 * @param	newAlign Novy typ
	 */
	public void setHorizontalAlign(int newAlign)
	{
			horizontalAlign = newAlign;
	}

	/**
	 * Nasetuje textblockovi typ align.
	 * @param	newAlign Novy typ
	 */
	public void setVerticalAlign(int newAlign)
	{
			verticalAlign = newAlign;
	}

	public void setGraphics(Graphics graphics)
	{
			this.graphics = graphics;
	}

	public void setPosition(int x, int y)
	{
			this.x = x;
			this.y = y;
	}

	/**
	 * Nasetuje textblockovi novy text.
	 * @param	theText Novy text
	 */
	public void setText(String theText)
	{
			text = theText;
	}

	public void draw()
	{
		// Uses the Graphics given at construction or, after setGraphics, that one.
		drawText(graphics);
	}

	public String getPlaceholder()
	{
		return "";
	}

	private void drawText(Graphics graphics)
	{
		if(text != null) {
			int draw_Y = 0;

			// baseline is set here, before drawTextLine adds it to each line's y.
			baseline = font.getBaselinePosition();
			Vector lines = wrapText(text, wrapWidth);

			// the lines are drawn one font height apart
			if (verticalAlign == ALIGN_CENTER)
			{
					// Example: height 60 and 3 lines of font height 12 give 30 - 18 = 12; bottom
					// alignment would give 60 - 36 = 24. Any other vertical value leaves 0, as top
					// does.
					draw_Y = this.height/2 - lines.size() * font.getHeight() / 2;
			}
			else if (verticalAlign == ALIGN_BOTTOM)
			{
					draw_Y	= this.height - lines.size() * font.getHeight();
			}
			else if (verticalAlign == ALIGN_TOP)
			{
					draw_Y	= 0;
			}

			for(Enumeration e = lines.elements(); e.hasMoreElements(); ) {
				String row_text = (String)e.nextElement();
					drawTextLine(graphics, row_text, x, y + draw_Y, wrapWidth);

					draw_Y += font.getHeight();
				}
				
				// Includes the start offset, so with bottom alignment it equals the box height; a
				// null text leaves the previous value.
				textHeight = draw_Y;
			}
	}

		// Splits the text into lines no wider than wrapAt, breaking at blanks and newlines.
		protected Vector wrapText(String s, int wrapAt) {

			// newlineAt is the start of the line being built; it becomes -1 once the rest of the
			// text fits on one line. The lines are taken from the text field.
			int newlineAt = 0;
			int lineEnd;
			Vector lines = new Vector();

			// An empty text yields one empty line when wrapAt is positive, since "" has width 0.
			while (newlineAt != -1) {

			// strip off any leading spaces
			while((newlineAt < text.length()) && (text.charAt(newlineAt) == ' ')) {
					newlineAt++;

					if(newlineAt >= text.length()) break;
			}

			lineEnd = -1;
			String subString = null;
			// Tries ever longer candidates, each ending at the next blank or newline, and keeps
			// the last one narrower than wrapAt. Example: "hello world foo" with room for "hello
			// world" yields "hello world", then, after the blank is stripped, "foo".
			for (int j = newlineAt; j >= newlineAt; j++) {
					int newlineIndex = text.indexOf('\n', j);
					int blankIndex = text.indexOf(' ', j);
					boolean isNewline = false;

					// The nearer of newline and blank ends the candidate; a newline ends the line
					// even when more would fit, and lineEnd then steps past it.
					if ((newlineIndex != -1) &&
							((blankIndex == -1) ||
							((blankIndex != -1) && (newlineIndex < blankIndex)))) {
							j = newlineIndex;
							isNewline = true;
					} else {
							j = blankIndex;
					}

					String candidate;
					if (j == -1) {
							candidate = text.substring(newlineAt);
					} else {
							candidate = text.substring(newlineAt, j);
					}

					if (font.stringWidth(candidate) >= wrapAt) {
							break;
					}
					subString = candidate;
					lineEnd = j;

					if (isNewline) {
							lineEnd++;
					}

					// No break is left: the candidate was the whole rest of the text, and lineEnd
					// stays -1, which ends the outer loop.
					if (j == -1) {
							break;
					}
					if (isNewline) {
							break;
					}
				}

				// Not even the first word fits, so it is cut after as many characters as stay
				// narrower than wrapAt.
				if (subString == null) {
							// word too long, need to break whole word
						int charWidth = 0;
						int wordLen = 0;
						int j;

						for (j = newlineAt; j < text.length(); j++) {
									charWidth = font.charWidth(text.charAt(j));
									// a line takes one character at least, however narrow
									if ((charWidth + wordLen) >= wrapAt && j > newlineAt) {
											break;
									} else {
											wordLen += charWidth;
									}
								}
								lines.addElement(text.substring(newlineAt, j));
								newlineAt = j;
						} else {
							lines.addElement(subString);
							newlineAt = lineEnd;
			}
			}
			return (lines);
		}

	protected int baseline;
	protected void drawTextLine(Graphics pGtx, String pText, int x, int y, int pWidth)
	{
		// konverzia y
		int l_draw_Y = y + baseline;

		// Horizontal alignment

		int l_draw_X = x;

		if (horizontalAlign != ALIGN_LEFT)
		{
			// Example with pWidth 100 and a 40-pixel line: center adds 30 to x and right adds 60.
			int textWidth = font.stringWidth(pText);

			if (horizontalAlign == ALIGN_CENTER)
			{
				l_draw_X += (pWidth - textWidth)/2;
			}
			else if (horizontalAlign == ALIGN_RIGHT)
			{
				l_draw_X += (pWidth - textWidth);
			}
		}

		// Anchoring at the baseline puts the top of the font at the y passed to drawTextLine.
		pGtx.drawString(pText, l_draw_X, l_draw_Y, Graphics.BASELINE|Graphics.LEFT );
	}
		
}
