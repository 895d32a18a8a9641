/*
 * A canvas that shows a game view or an image from a resource bank, with a rounded panel over it
 * holding either wrapped message text or a selectable list, and up to two outlined captions above
 * the panel. The show methods reset state, fill the captions and lines, call layout to size the
 * panel and count its rows, then repaint. Paint clears the background, draws the backdrop, then
 * the panel through drawPanel, then the captions. Key presses while the panel is visible go to
 * handleAction, which moves the selection or sends a command to the midlet. Layout reads the image
 * and leftCommand, so set those before a show call.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Canvas {
	private GameMIDletDRV midlet;

	private ResourceLoader imageBank;
	/**
	 * Index into imageBank; -1 means no image, and setImage loads only indices of 0 or more.
	 */
	private int imageIndex;
	/**
	 * When positive, layout uses this instead of the image height to push the panel down.
	 */
	private int imageYOffset;

	/**
	 * Two caption slots; the second is drawn only when the first is set.
	 */
	private String[] captions;
	private Command leftCommand;
	private Command rightCommand;

	private Image image;
	private boolean redrawPending;
	public int backgroundColor = 0;

	public int width;
	public int height;
	private int lineHeight;

	private Font dialogFont;
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public GameView gameScreen = null;

	/**
	 * For each display row, how many extra rows the newline splits before it have added, so that
	 * row minus this value is the entry it belongs to; it has room for 15 rows.
	 */
	private int[] rowLineMap = new int[15];
	/**
	 * Rows added by splitLines, taken off the limit for moving the selection down.
	 */
	private int splitCount;

	private String[] lines;
	private String[] rightColumn;
	private int horizontalMargin;
	private int padding;
	private boolean scrollbarEnabled;
	private int panelColor;
	private int selectedColor;
	private int normalColor;
	private boolean forceRedraw;
	private boolean visible;
	private boolean staticText;
	/**
	 * Rows between the first drawn row and the selection; drawPanel starts at selectedIndex minus
	 * this.
	 */
	public int scrollOffset;
	private int selectedIndex;
	private int visibleRows;
	/**
	 * Top of the panel area, measured from the top of the screen, before horizontalMargin is
	 * added.
	 */
	private int contentHeight;
	private int panelWidth;
	private int panelHeight;

	public MenuScreen(GameMIDletDRV midlet, ResourceLoader imageBank) {
		this.midlet = midlet;
		this.imageBank = imageBank;
		imageIndex = -1;
		imageYOffset = 0;
		selectedIndex = 0;
		image = null;
		dialogFont = this.midlet.defaultFont;
		lineHeight = dialogFont.getHeight();
		captions = new String[2];
		height = getHeight();
		width = getWidth();
		// Default look: black panel with a scrollbar, white selected text, grey other text, margin
		// shifted right by the game clip origin.
		setLayout(10 + GameView.clipX, 10, true, 0, 0xFFFFFF, 0x707070);
	}

	public void setImageIndex(int index) {
		setImage(index, 0);
	}

	public void setImage(int imageIndex, int imageYOffset) {
		// A new index drops the cached image so it is reloaded; the same index with a new offset
		// keeps it.
		if (imageIndex != this.imageIndex)
			image = null;
		this.imageIndex = imageIndex;
		this.imageYOffset = imageYOffset;
		if (image == null && this.imageIndex >= 0)
			image = imageBank.getImage(this.imageIndex);
	}

	public void setCommands(Command left, Command right) {
		// MicroEmulator's removeCommand throws on null, where MIDP has it do nothing.
		if (left != leftCommand) {
			if (leftCommand != null)
				removeCommand(leftCommand);
			if (left != null)
				addCommand(left);
		}
		if (right != rightCommand) {
			if (rightCommand != null)
				removeCommand(rightCommand);
			if (right != null)
				addCommand(right);
		}
		// Stored only after the comparison above, so the next call removes exactly what was added.
		leftCommand = left;
		rightCommand = right;
		if (left != null || right != null)
			repaint();
	}

	public void requestRedraw() {
		redrawPending = true;
	}

	public void paint(Graphics graphics) {
		// The background is cleared on request, when forced, or when neither a game view nor an
		// image covers the screen.
		if (redrawPending || forceRedraw || gameScreen == null && image == null) {
			int color = graphics.getColor();
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, GameView.canvasWidth, GameView.canvasHeight);
			graphics.setColor(color);
			redrawPending = false;
		}

		if (gameScreen != null) {
			graphics.setClip(GameView.clipX, GameView.clipY, width, height);
			gameScreen.showHud = true;
			gameScreen.paint(graphics);
		} else if (image != null) {
			// With the panel shown, the image bottom sits at its own height, so its top is at y=0;
			// otherwise the shift binds last and centres it, e.g. height 320 and image 100 put the
			// bottom at 210 and the top at 110.
			int x = width >> 1;
			int y;
			if (isVisible())
				y = image.getHeight();
			else
				y = height + image.getHeight() >> 1;
			graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (isVisible())
			drawPanel(graphics);

		// Captions stack upward from just above the panel: the second caption takes the lower line
		// and the first is moved up one medium-font line.
		int y = contentHeight - lineHeight;
		int x = width >> 1;
		if (captions[0] != null) {
			graphics.setFont(midlet.mediumFont);
			if (captions[1] != null) {
				drawOutlinedString(graphics, captions[1], x, y, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
				y -= midlet.mediumFont.getHeight();
			}
			drawOutlinedString(graphics, captions[0], x, y, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Layout settings and the image stay; selection and scroll are reset later by layout.
	 */
	public void reset() {
		visible = false;
		forceRedraw = false;
		lines = null;
		rightColumn = null;
		setCommands(null, null);
		captions[1] = captions[0] = null;
	}

	public void keyReleased(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		boolean handled = false;
		int gameAction = getGameAction(keyCode);
		if (isVisible())
			handled = handleAction(gameAction);
		// FIRE and unmapped keys return false, so they do not force a repaint here.
		if (handled) {
			repaint();
			serviceRepaints();
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSelectable() {
		return visible && !staticText;
	}

	public void showMessage(String text) {
		showTitledMessage(null, null, text);
	}

	public void showTitledMessage(String title1, String title2, String text) {
		reset();
		captions[0] = title1;
		captions[1] = title2;
		// Wrap width leaves margin and padding on both sides and 8 pixels for the scrollbar, e.g.
		// width 240, margin 10, padding 10 gives 192.
		lines = wrapText(text, (width - 2 * (horizontalMargin + padding)) - (scrollbarEnabled ? 8 : 0), dialogFont);
		visible = true;
		// Static text is not split by layout, and UP and DOWN scroll it instead of selecting.
		staticText = true;
		layout();
		repaint();
		serviceRepaints();
	}

	public void showList(String[] items) {
		showTwoColumnList(null, null, items, null, false);
	}

	public void showTwoColumnList(String title1, String title2, String[] items, String[] rightColumnItems, boolean readOnly) {
		reset();
		captions[0] = title1;
		captions[1] = title2;
		lines = items;
		rightColumn = rightColumnItems;
		visible = true;
		staticText = readOnly;
		layout();
		repaint();
		serviceRepaints();
	}

	public void showText(String text) {
		showMessage(text);
	}

	/**
	 * When content already exists the items are swapped in without layout, so no newline splitting
	 * is done and visibleRows and the selection are kept.
	 */
	public void updateList(String[] items) {
		if (lines == null) {
			showList(items);
		} else {
			visible = true;
			lines = items;
			repaint();
		}
	}

	public void setLayout(int margin, int panelPadding, boolean showScrollbar, int panelBackgroundColor, int selectedTextColor, int normalTextColor) {
		horizontalMargin = margin;
		padding = panelPadding;
		scrollbarEnabled = showScrollbar;
		panelColor = panelBackgroundColor;
		selectedColor = selectedTextColor;
		normalColor = normalTextColor;
		layout();
		repaint();
	}

	private void layout() {
		selectedIndex = scrollOffset = 0;
		splitCount = 0;
		contentHeight = GameView.clipY;
		// An explicit offset wins; otherwise the image counts only if it is at most half the
		// screen height.
		if (imageYOffset > 0)
			contentHeight += imageYOffset;
		else if (image != null && image.getHeight() <= height >> 1)
			contentHeight += image.getHeight();
		if (captions[0] != null) {
			int captionLineHeight = midlet.mediumFont.getHeight();
			contentHeight += captionLineHeight;
			if (captions[1] != null)
				contentHeight += captionLineHeight;
		}

		// Panel height is what is left below the content after padding top and bottom; a left
		// command takes one more line plus 2 pixels.
		panelHeight = (height - contentHeight) - padding * 2;
		panelWidth = width - padding * 2;
		if (leftCommand != null)
			panelHeight -= lineHeight + 2;
		if (lines != null) {
			if (!staticText)
				splitLines(lines);
			visibleRows = lines.length;
		}
		// Rows that fit, e.g. panelHeight 200, padding 10 and lineHeight 20 give (200-20)/20 = 9;
		// with no lines the previous count is capped.
		visibleRows = Math.min(visibleRows, (panelHeight - 2 * padding) / lineHeight);
	}

	// Splits entries containing a newline into two rows and records, per row, its offset to the logical entry.
	public void splitLines(String[] inputLines) {
		Vector<String> lineList = new Vector<String>();
		int rowIndex = 0;
		int logicalLineIndex = 0;
		splitCount = 0;
		for (int i = 0; i < inputLines.length; i++)
			if (inputLines[i].indexOf("\n") != -1) {
				lineList.addElement(inputLines[i].substring(0, inputLines[i].indexOf("\n")));
				// The first part gets the current value, then the count grows, so the second part
				// and all later rows carry one more.
				rowLineMap[rowIndex++] = logicalLineIndex++;
				lineList.addElement(inputLines[i].substring(inputLines[i].indexOf("\n") + 1, inputLines[i].length()));
				rowLineMap[rowIndex++] = logicalLineIndex;
				splitCount++;
			} else {
				rowLineMap[rowIndex++] = logicalLineIndex;
				lineList.addElement(inputLines[i]);
			}

		// lines is replaced, so from here it is indexed by display row.
		lines = new String[lineList.size()];
		for (int i = 0; i < lineList.size(); i++)
			lines[i] = lineList.elementAt(i);

	}

	public int getSelectedIndex() {
		// Adds the map value stored at the selection's own index; an index past the map gives 0.
		return selectedIndex >= rowLineMap.length ? 0 : selectedIndex + rowLineMap[selectedIndex];
	}

	public String getSelectedText() {
		return lines == null || selectedIndex >= rowLineMap.length ? "" : lines[selectedIndex + rowLineMap[selectedIndex]];
	}

	private boolean handleAction(int gameAction) {
		boolean consumed = true;
		Command command = null;

		// While the midlet is loading, any key sends okCommand and counts as handled.
		if (midlet.isLoading()) {
			command = midlet.okCommand;
		} else {
			switch (gameAction) {
			case Canvas.UP:
				if (selectedIndex > 0) {
					selectedIndex--;
					if (!staticText && scrollOffset > 0)
						scrollOffset--;
				}
				break;

			case Canvas.DOWN:
				// For static text selectedIndex is the top line, so the limit keeps the last page
				// full: 12 lines with 9 visible give a limit of 3.
				int maxSelectableRow = (lines.length - 1) - splitCount;
				if (staticText)
					maxSelectableRow -= visibleRows - 1;
				if (selectedIndex < maxSelectableRow) {
					selectedIndex++;
					// In lists the offset grows until the selection reaches the last visible row,
					// after which the window slides.
					if (!staticText && scrollOffset < (visibleRows - 1) - splitCount)
						scrollOffset++;
				}
				break;

			case Canvas.FIRE:
				command = midlet.okCommand;
				// OK is sent but false is returned, so keyPressed does not repaint.
				consumed = false;
				break;

			case Canvas.LEFT:
				command = midlet.leftCommand;
				break;

			case Canvas.RIGHT:
				command = midlet.rightCommand;
				break;

			default:
				consumed = false;
				break;
			}
		}

		if (command != null)
			midlet.commandAction(command, this);

		return consumed;
	}

	private void drawPanel(Graphics graphics) {
		int color = graphics.getColor();
		Font font = graphics.getFont();
		graphics.setFont(dialogFont);
		// The clip keeps rows and the rounded fill inside the panel; horizontalMargin also serves
		// as the vertical inset.
		graphics.setClip(horizontalMargin, horizontalMargin + contentHeight, panelWidth, panelHeight);
		graphics.setColor(panelColor);
		graphics.fillRoundRect(horizontalMargin, horizontalMargin + contentHeight, panelWidth, panelHeight, 10, 10);
		int startRow = selectedIndex - scrollOffset;
		int endRow = Math.min((selectedIndex - scrollOffset) + visibleRows, lines.length);
		int x = horizontalMargin + padding;
		// Right-column text is right-aligned 2 pixels inside the mirror of the left inset.
		int rightColumnX = (width - x) - 2;
		int y = horizontalMargin + contentHeight + padding;

		for (int row = startRow; row < endRow; row++) {
			int textColor;
			// A row is highlighted when its entry, row minus its map value, is the selection, so
			// both halves of a split entry light up.
			if (isSelectable() && row - rowLineMap[row] == selectedIndex)
				textColor = selectedColor;
			else
				textColor = staticText ? selectedColor : normalColor;
			drawOutlinedString(graphics, lines[row], x, y, textColor, 0, Graphics.TOP | Graphics.LEFT);
			if (rightColumn != null)
				drawOutlinedString(graphics, rightColumn[row], rightColumnX, y, textColor, 0, Graphics.TOP | Graphics.RIGHT);
			y += lineHeight;
		}

		if (lines.length > visibleRows && scrollbarEnabled) {
			int scrollbarX = (horizontalMargin + panelWidth) - 5;
			int scrollbarY = horizontalMargin + contentHeight + 5;
			int scrollbarWidth = 2;
			int scrollbarHeight = panelHeight - 10;
			// Thumb position and size are in proportion: 20 lines, 9 visible, startRow 5 and a
			// 180-pixel track give thumbY 45 and height 81.
			int thumbY = (startRow * scrollbarHeight) / lines.length;
			int thumbHeight = (visibleRows * scrollbarHeight) / lines.length;
			graphics.setColor(0);
			graphics.fillRect(scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(scrollbarX, scrollbarY + thumbY, scrollbarWidth, thumbHeight);
		}

		// Resets the clip to the whole screen and restores the caller's font and colour.
		graphics.setClip(0, 0, width, height);
		graphics.setFont(font);
		graphics.setColor(color);
	}

	// Breaks text into lines no wider than wrapWidth, splitting at spaces and newlines.
	public static final String[] wrapText(String text, int wrapWidth, Font font) {
		int segmentStartIndex = 0;
		int accumulatedWidth = 0;
		int wordEndIndex = 0;
		int currentIndex = 0;
		int textLength = text.length();
		Vector<String> segmentsList = new Vector<String>(font.stringWidth(text) / wrapWidth, 4);
		int previousWordEndIndex;
		for (; currentIndex < textLength; currentIndex = previousWordEndIndex) {
			// Adds character widths until the total passes wrapWidth, a newline is reached or the
			// text ends, so the scan stops one past the character that overflowed.
			for (; accumulatedWidth <= wrapWidth && currentIndex < textLength && text.charAt(currentIndex) != '\n'; currentIndex++)
				accumulatedWidth += font.charWidth(text.charAt(currentIndex));

			previousWordEndIndex = currentIndex;
			if (currentIndex < textLength) {
				// Scans back from the stop point to the last space within the current segment.
				if (text.charAt(currentIndex) != '\n')
					for (; currentIndex >= segmentStartIndex && text.charAt(currentIndex) != ' '; currentIndex--)
						;
				// If a space or newline was found, the segment ends there and the next starts
				// after it; if not, the line is cut where the scan stopped.
				if (currentIndex >= segmentStartIndex)
					previousWordEndIndex = currentIndex + 1;
				else
					currentIndex = previousWordEndIndex;
			}
			// Back-to-back newlines give empty segments.
			String segment = segmentStartIndex == currentIndex ? ""
					: text.substring(segmentStartIndex, currentIndex);
			segmentsList.addElement(segment);
			currentIndex = previousWordEndIndex;
			segmentStartIndex = previousWordEndIndex;
			accumulatedWidth = 0;
		}

		String[] wrappedSegments = new String[segmentsList.size()];
		for (int j = 0; j < wrappedSegments.length; j++)
			wrappedSegments[j] = segmentsList.elementAt(j);

		return wrappedSegments;
	}

	// Draws the text in outlineColor at the eight surrounding offsets, then in textColor on top.
	public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int textColor, int outlineColor, int anchor) {
		graphics.setColor(outlineColor);
		x--;
		y--;
		graphics.drawString(text, x, y, anchor);
		x++;
		graphics.drawString(text, x, y, anchor);
		x++;
		graphics.drawString(text, x, y, anchor);
		y++;
		graphics.drawString(text, x, y, anchor);
		y++;
		graphics.drawString(text, x, y, anchor);
		x--;
		graphics.drawString(text, x, y, anchor);
		x--;
		graphics.drawString(text, x, y, anchor);
		y--;
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(textColor);
		// The offsets end one pixel left of the origin, so this step draws the face at the
		// original position.
		x++;
		graphics.drawString(text, x, y, anchor);
	}
}
