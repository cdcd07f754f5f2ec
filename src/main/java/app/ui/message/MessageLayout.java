/*
 * Collects message pieces in order and, in layoutItems, draws them top to bottom within a given
 * width. Text is wrapped through TextBlock, and consecutive images are placed side by side while
 * they fit. Drawing and measuring happen in the same pass, so getTotalHeight reflects only the
 * most recent layoutItems call.
 */
package app.ui.message;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.graphics.TextBlock;

public class MessageLayout {

	Vector items = new Vector();

	int totalHeight;

	public MessageLayout() {

	}

	public void addText(String text) {
		MessageItem item = new MessageItem();
		item.type = MessageItem.TAG_TEXT;
		item.text = text;

		items.addElement(item);
	}

	public void addImage(Image image) {
		MessageItem item = new MessageItem();
		item.type = MessageItem.TAG_IMAGE;
		item.image = image;
		items.addElement(item);
	}

	public void addLabeledText(String label, String text) {
		MessageItem item = new MessageItem();
		item.type = MessageItem.TAG_LABEL;
		item.text = label;
		item.extra = text;
		items.addElement(item);
	}

	public void addLabeledImage(Image image, String label) {
		MessageItem item = new MessageItem();
		item.type = MessageItem.TAG_IMAGE;
		item.image = image;
		item.extra = label;
		items.addElement(item);
	}

	public void layoutItems(Graphics g, int x, int y, int width) {

		int curX = x;
		int curY = y;
		int imgMaxHeight = 0;
		// Gap in pixels added after every row and text block, and between images in a row.
		int spaceHeight = 2;

		TextBlock tb = new TextBlock(g, x, y, width);

		for (int i = 0; i < items.size(); i++) {
			MessageItem item = (MessageItem) items.elementAt(i);

			if (item.type.equals(MessageItem.TAG_TEXT)) {
				tb.setPosition(x, curY);
				tb.setText(item.text);
				tb.draw();
				// Each item's height is recorded as it is drawn.
				item.height = tb.getTextHeight();
				curY += item.height + spaceHeight;
			} else if (item.type.equals(MessageItem.TAG_IMAGE)) {

				g.drawImage(item.image, curX, curY, Graphics.TOP | Graphics.LEFT);
				item.height = item.image.getHeight();
				// the next image stands beside this one if it fits; a labeled image ends its row,
				// and its label stands under the row
				MessageItem nextItem = null;
				// A labeled image never looks ahead, so it always closes its row.
				if (i < (items.size() - 1) && item.extra == null) {
					nextItem = (MessageItem) items.elementAt(i + 1);
				}
				// The next image fits when this image's right edge plus the gap stays left of the
				// space the next image needs. Example: x 0, width 100 and two 40-pixel images give
				// 0+40+2=42 < 60, so the next image starts at 42; a third 40-pixel image fails
				// 42+40+2=84 < 60, and the row breaks.
				if (nextItem != null && nextItem.type.equals(MessageItem.TAG_IMAGE)
						&& curX + item.image.getWidth() + spaceHeight < (x + width - nextItem.image.getWidth())) {
					curX += item.image.getWidth() + spaceHeight;
					imgMaxHeight = max(imgMaxHeight, max(item.height, nextItem.image
							.getHeight()));
				} else {
					// the row ends under its tallest image
					curX = x;
					// imgMaxHeight holds the tallest image seen in the row so far and is reset for
					// the next row.
					curY += max(item.image.getHeight(), imgMaxHeight)
							+ spaceHeight;
					imgMaxHeight = 0;
				}
				if (item.extra != null) {
					tb.setPosition(x, curY);
					tb.setText(item.extra);
					tb.draw();
					curY += tb.getTextHeight() + spaceHeight;
				}
			} else if (item.type.equals(MessageItem.TAG_LABEL)) {

			} else if (item.type.equals(MessageItem.TAG_LINK)) {

			}
		}

		// Includes the gap after the last row or text block.
		totalHeight = curY - y;

	}

	public int getTotalHeight() {
		return totalHeight;
	}

	private int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

}
