/*
 * Holds one piece of message content: a type tag from these constants, plus text, image, extra
 * label and measured size.
 */
package app.ui.message;

import javax.microedition.lcdui.Image;

public class MessageItem {

	public static final String TAG_TEXT = "0";
	public static final String TAG_IMAGE = "1";
	public static final String TAG_LABEL = "2";
	public static final String TAG_LINK = "3";

	/**
	 * Text or Image or Label or Link
	 */
	public String type;

	public String text;

	public Image image;

	public String extra;

	public int height;

	public int width;

}
