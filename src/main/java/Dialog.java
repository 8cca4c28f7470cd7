/*
 * Shows modal dialogs over the game screen, and runDialog blocks until a key or timer closes one,
 * then returns a result code. runDialog sizes the panel for the given kind and runs an opening
 * animation or timed effect. It then loops, polling keys, repainting and delaying, until the low
 * byte of its result is set. paint, reached through those repaints, draws from the fields
 * runDialog and layoutText set. The static fields carry state between the blocking loop, painting
 * and callers that read them after return. Text may hold '&' plus a digit to pick a colour and '*'
 * to reset it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Dialog
{
	protected GameCore core;
	protected GameState game;
	/**
	 * Wrapped text of the open dialog; set by runDialog and set to null when it returns, and read
	 * directly by paint for kinds 0, 3, 4 and 5 and for option placement.
	 */
	public static String[] textLines = null;
	/**
	 * Holds the kind argument of the latest runDialog; it picks the layout in runDialog and the
	 * drawing in paint and paintText. Kinds below 6 close through the flag bits, and kinds 6 to 9
	 * add two-digit number entry.
	 */
	public static byte dialogType = 0;
	/**
	 * 1 after a select key (-6, -5, 53, and '*' below kind 6), 2 after -8 or -7; it keeps its
	 * value after runDialog returns.
	 */
	public static byte softKeyResult = 0; 
	/**
	 * Equals tens * 10 + units. The key handling keeps it at least 1, and at most game.nextTarget
	 * when nextTarget is at least 1.
	 */
	protected static int quantity = 0; 
	/**
	 * 0 puts the number-entry cursor on the tens digit, 1 on the units digit.
	 */
	protected byte cursorField = 0; 
	protected byte tens = 0; 
	protected byte units = 0; 
	protected byte spare = 0; 
	/**
	 * Only showMessage sets this; paint copies it into core.layoutMode on every frame.
	 */
	protected byte savedLayout = 0; 
	/**
	 * true from showConfirm, false from showMessage; paint then draws frame corners and hides the
	 * kind 1 prompt sprite.
	 */
	protected boolean numericMode;
	private String[] options = null;
	private short width;
	private short height;
	/**
	 * Kinds 0 and 5 read this without setting it, so they use the value left by the previous
	 * dialog.
	 */
	private short preferredHeight;
	private short top;
	/**
	 * Bits 0 to 2 choose which soft keys close a dialog below kind 6; bit 3 requests a full redraw
	 * on return.
	 */
	private byte flags;
	private byte selectedIndex;
	private short[] icons = null;
	/**
	 * Kind 4 counts this from 250 down to 0 as each line fades in. Kind 5 sets it through
	 * updateSlide to a range of -255 to 255.
	 */
	public static int slideOffset = 0; 
	public String title = "";
	/**
	 * Last line reached by layoutText; paintText shows the window of lines ending here.
	 */
	private int currentLine = 0;
	/**
	 * For panel types 1, 2, 6, 7 and 8, layoutText adds each line's length plus one.
	 */
	public short totalHeight = 0;
	private short focusedLine; 
	/**
	 * Copy of textLines with open colour markers carried across line breaks. paint draws panel
	 * text only while this is non-null, so kinds 2 and 6 to 10 need layoutText first.
	 */
	private String[] wrappedLines = null; 
	/**
	 * Percentage of the panel opening animation; paint scales the frame by it and draws text only
	 * at 100.
	 */
	public byte progress; 

	private static Dialog instance; 
	byte spareIndex = -1;

	private Dialog(GameState game) { this.game = game; core = game.core; numericMode = false; }
	/**
	 * The GameState passed on the first call is kept; later arguments are ignored.
	 */
	public static Dialog getInstance(GameState game) {
		if (instance == null) instance = new Dialog(game); 
		return instance;
	}

	public void clear() { icons = null; options = null; textLines = null; wrappedLines = null; }

	/**
	 * If core.autoScroll is off, sets layout 5 for kinds below 6 or 27 for the rest, and saves it
	 * for paint. Flags 8 make runDialog request a full redraw on return.
	 */
	void showMessage(String text, short[] icons, int kind) {
		numericMode = false;
		if (!core.autoScroll) { if (kind < 6) core.layoutMode = 5; else core.layoutMode = 27; }
		savedLayout = core.layoutMode; 
		runDialog(text, 8, 0, null, icons, kind); 
		if (GameCore.mode == 101 && game.state != 33) {
			game.redrawFlags |= 1; core.repaint(); 	}
	}

	/**
	 * Flags 11 set bits 0, 1 and 3, so below kind 6 select keys return 1 and -8/-7 return 2; the
	 * answer is true only for 1.
	 */
	boolean showConfirm(String text, int kind) { numericMode = true; return runDialog(text, 11, 0, null, null, kind) == 1; }

	/**
	 * Returns resultFlags: low byte 1 for select, 2 for back, 4 for a generic close; bits 8 and up
	 * hold the chosen option index.
	 */
	int runDialog(String text, int flags, int maxFrames, String[] options, short[] icons, int kind) {
		// Number entry starts at 01 with the cursor on the units digit.
		dialogType = (byte) kind; tens = 0; units = 1; cursorField = 1;
		width = (short) (GameCore.screenWidth - 16); 
		this.icons = icons; this.flags = (byte)flags;
		switch (kind) { 
			
			case 0:
			case 5: width = (short) (GameCore.screenWidth - 36); 
				textLines = core.wrapText(text, width - 15, true, 0, true);
				height = (short) Math.max(textLines.length * core.fontHeight, preferredHeight); 
				break;
			case 1: 
			case 6:
			case 7:
			case 8:
			// With fontHeight 12, preferredHeight becomes 48, three lines plus padding.
			case 9: preferredHeight = (short) (core.fontHeight * 3 + 12); width = (short) (GameCore.screenWidth * 8 / 10); 
				textLines = core.wrapText(text, width - 15, true, 0, true);
				height = (short) Math.max(textLines.length*core.fontHeight+8, preferredHeight); 
				break;
			case 2: preferredHeight = (short) (core.fontHeight * 3 + 16); width = (short) (GameCore.screenWidth * 8 / 10); 
				textLines = core.wrapText(text, width - 25, true, 0, true);
				if (game.useTitle) {
					if (title.equals("")) height = (short) (textLines.length*core.fontHeight+16);
					else height = (short) (textLines.length*core.fontHeight+5*2+core.fontHeight);
				} else 	height = (short) (textLines.length * core.fontHeight + 8 * 2); 
				// Kind 2 never grows beyond three lines plus 16 pixels. preferredHeight is set to
				// the result so paint's frame matches the text.
				if (height > preferredHeight) height = preferredHeight; 
				preferredHeight = height; 
				break;
			case 3: width = (short) (GameCore.screenWidth - 16); 
				textLines = core.wrapText(text, width, true, 0, true); 
				height = (short) (textLines.length * core.fontHeight); 
				break;
			case 4: width = (short) (GameCore.screenWidth - 6); 
				textLines = core.wrapText(text, width, true, 0, true); 
				height = (short) (textLines.length * core.fontHeight); 
				break;
			case 10: preferredHeight = (short) (core.fontHeight + 10); 
				textLines = core.wrapText(text, width, true, 0, true); 
				// Wraps at the default width first, then narrows to the first line's width plus a
				// fifth of the screen.
				width = (short) (core.font.stringWidth(textLines[0]) + GameCore.screenWidth / 5);
				height = (short) Math.max(textLines.length * core.fontHeight, preferredHeight); 
		}

		
		// Adds half a line of room when any soft-key flag bit is set.
		if ((this.flags & 0x7) != 0) height += core.fontHeight/2; 

		
		if (options != null) { this.options = options;
			// Each option adds one lineSpacing to both heights, so paint's frame and the clip both
			// cover the options.
			height += options.length * core.lineSpacing; preferredHeight += options.length * core.lineSpacing; }

		// limit the dialog to two thirds of the screen and scroll the rest
		if (height > GameCore.screenHeight*2/3) {
			// With screenHeight 240 the cap is 160. A height of 196 with fontHeight 12 gives
			// scrollRange (196 - 160) / 12 = 3.
			core.scrollRange = (int) ((height - GameCore.screenHeight*2/3) / core.fontHeight); 
			 height = (short) (GameCore.screenHeight*2/3); 
			 // Dialogs that set any low flag bit get two extra scroll steps for the half line
			 // added above.
			 if ((this.flags & 0x7) != 0) core.scrollRange += 2; 
		} else core.scrollRange = 0; 

		int resultFlags = 0;	
		core.scrollPos = 0;
		selectedIndex = 0;
		
		// By default the panel sits 4 pixels above the bottom edge.
		top = (short) (GameCore.screenHeight - height - 4); 

		switch(kind) 
		{
			// Kind 1 is anchored by preferredHeight instead of height, so the frame drawn by paint
			// meets the screen bottom.
			case 1: top = (short) (GameCore.screenHeight - preferredHeight); 
					progress = 40; 
					// Repaints at progress 60, 80 and 100, 10 ms apart, so paint grows the frame
					// from its centre.
					while (progress < 100) { progress += 20; core.repaint(); core.delay(10); }
					layoutText(textLines, preferredHeight, false, width, top, kind); break;
			case 2 : case 6 : case 7 : case 8 : case 9:
					top = (short) (GameCore.screenHeight / 2 - height / 2);
					progress = 40; 
					while (progress < 100) { progress += 20; core.repaint(); core.delay(10); }
					layoutText(textLines, height, false, width, top, kind);
					break;
			case 3: top = (short) (GameCore.screenHeight - GameCore.screenHeight / 4);  
					// scrollStep rises to half a font height, then falls back to 0, one step per
					// 10 ms. A '#' in an input state ends either phase and sets game.cancelled,
					// which makes the result 1. Otherwise resultFlags stays 0 and the key loop
					// below runs.
					while (game.scrollStep < core.fontHeight/2 && (!game.isInputState(game.state) || !isHashPressed(core.pollKey()))) 
					{ game.scrollStep++; core.repaint(); core.delay(10); }
					while (game.scrollStep > 0 && !game.cancelled && (!game.isInputState(game.state) || !isHashPressed(core.pollKey()))) 
					{ game.scrollStep--; core.repaint(); core.delay(10); }
					game.scrollStep = 0; 
					if (game.cancelled) resultFlags = 1; 
					break;
			case 4: top = (short) (height/2);  
					// Each line fades in over 25 steps of 40 ms. A '#' sets game.cancelled, which
					// also stops the remaining lines. resultFlags is always 1, so the key loop
					// never runs for kind 4.
					for (int i = 0; i < textLines.length; i++) { 
						slideOffset = 250; focusedLine = (short) (byte) i;
						while (slideOffset > 0 && (!game.isInputState(game.state) || !isHashPressed(core.pollKey()))) 
						{ slideOffset -= 10; core.repaint(); core.delay(40); }
						if (game.cancelled) break; }
					slideOffset = 0; core.delay(150); resultFlags = 1; 
					break;
			case 5: slideOffset = 0; 
					// Runs three seconds of updateSlide fades unless '#' ends it early; the result
					// is always 1.
					game.startTime = System.currentTimeMillis(); 
					while (System.currentTimeMillis() - game.startTime < 3 * 1000 && (!game.isInputState(game.state) || !isHashPressed(core.pollKey()))) {
						updateSlide(); core.repaint(); core.delay(40); }
					resultFlags = 1; slideOffset = 0; break;
			case 10: 
				top = (short) (GameCore.screenHeight / 2 - height / 2);
      	        // No opening animation: the panel shows for 800 ms and returns 1 without waiting
      	        // for a key.
      	        progress = 100;
      	        layoutText(textLines, preferredHeight, false, width, top, kind);
				core.repaint();
				core.delay(800);
				resultFlags = 1;
				break;
		}

		int frames = 0; 
		core.resetPaint(); 
		// Only the low byte ends the loop. The chosen option index goes in bits 8 and up,
		// so callers with options must mask with 0xFF before comparing the result.
		while ((resultFlags & 0xFF) == 0) {
			int key = core.pollKey();
			if (key != 0) { 
				if (options != null) { 
					selectedIndex = (byte) core.stepIndex(selectedIndex, options.length, key, 6);
					if (core.scrollRange > 0) {
			        	// The scroll position only moves forward, whenever the options from the
			        	// selection to the end outnumber the remaining scroll steps. With 5
			        	// options, scrollRange 3 and scrollPos 0, selecting index 1 gives 4 > 3,
			        	// so scrollPos becomes 1.
			        	if (options.length - selectedIndex > core.scrollRange - core.scrollPos) core.scrollPos++;
					}
				} 
				else if (core.scrollRange > 0) 
		        	core.scrollPos = core.stepIndex(core.scrollPos, core.scrollRange, key, 2);
				if (kind < 6) 
					switch(key) { 
						case -8: case -7: 
							// With no low flag bits these keys close with 4. Bit 1 makes them
							// close with 2, else bit 2 with 4. Under flags 1 alone they only set
							// softKeyResult and the dialog stays open.
							softKeyResult = 2; if ((this.flags & 0x7) == 0) resultFlags = 4; if ((this.flags & 0x2) == 0x2) resultFlags = 2; else if ((this.flags & 0x4) == 0x4) resultFlags = 4; break;
						case -6: case -5: 
						case 53 :
						case '*' :
							// Bit 0 closes with 1, but bit 2 overrides it with 4. Under flags 2
							// alone these keys do not close the dialog.
							softKeyResult = 1; if ((this.flags & 0x7) == 0) resultFlags = 4; if ((this.flags & 0x1) == 0x1) resultFlags = 1; if ((this.flags & 0x4) == 0x4) resultFlags = 4; break;
					}
				else { 
					switch(key) {
						case -8: case -7: 
							// Kinds 6 and up ignore the flag bits; back keys always return 2 and
							// select keys 1.
							resultFlags = 2; softKeyResult = (byte) resultFlags; break;
						case -6: case -5:
						case 53 :
							resultFlags = 1; softKeyResult = (byte) resultFlags; break;
						case -4: case -3: case -2: case -1:
						case 50: case 52: case 54: case 56:
							// two-digit number entry: one pair of keys lowers, one raises, the rest switch digits
							if (key == -2 || key == 56) { 
								// Tens below 0 wrap to the cap's tens digit, and units above its units digit drop to it.
								if (cursorField == 0) { tens--; if (tens < 0) { tens = (byte) (game.nextTarget / 10); if (tens * 10 + units > game.nextTarget) units = (byte) (game.nextTarget % 10); } } 
								else { 
									units--; 
									// Lowering units to 0 with tens 0 wraps to game.nextTarget. With
									// nextTarget 25, lowering 01 gives 25.
									if (units <= 0) { if (tens == 0) {tens = (byte) (game.nextTarget / 10); units = (byte) (game.nextTarget % 10); } 
											else if (units < 0) { units = 9; if (tens * 10 + units > game.nextTarget) 
												units = (byte) (game.nextTarget % 10); } 
									}}} 
							else if (key == -1 || key == 50) { 
									// Raising units past 9 carries into tens, and any value above
									// game.nextTarget wraps to 01. With nextTarget 25, raising 25
									// gives 26, which becomes 01.
									if (cursorField == 0) { tens++; } else { units++; 
									if (units > 9) { units = 0; tens++; 
									} } if (tens * 10 + units > game.nextTarget) { tens = 0; units = 1; }  }
							else cursorField = (byte) (cursorField == 0 ? 1 : 0);
								// Keeps the value from reaching zero: lowering the tens of 10
								// gives 00, which is reset to 01.
								if (tens * 10 + units == 0) { tens = 0; units = 1; }
								break; }
					core.resetPaint(); }
				}  
			// Each frame marks the screen for redraw and advances the game's first tick counter,
			// so animations keep running while the dialog blocks.
			game.redrawFlags |= 1; 
			game.tickCounts[0]++; 
			core.repaint(); core.delay(50); 
			if (kind < 6) {
				frames++; core.frameCount++;
				// The frame timeout applies only below kind 6, with maxFrames above 0 and flags
				// either 0 or with bit 2. showMessage passes 0, so its dialogs never time out.
				if (maxFrames > 0 && frames > maxFrames && ((this.flags & 0x4) == 0x4 || this.flags == 0) ) resultFlags = 1; } 
		}

		// Callers read quantity after return, so it is fixed here from the final digits.
		core.resetPaint(); quantity = tens * 10 + units; 
		this.icons = null;  
		// For example, accepting option 2 returns 1 | 2 << 8 = 513.
		if (this.options != null) 
			resultFlags |= selectedIndex << 8; 
		textLines = null; 
		wrappedLines = null; 
		title = "";  
		this.options = null; 
		slideOffset = 0; 

     // Redraw flags 127 ask for a full screen redraw after the dialog closes.
     if ((flags & 0x8) != 0 && GameCore.mode == 101 && game.state != 33)  {
			game.redrawFlags = 127;	core.repaint(); }
         
		return resultFlags;
	}

	/**
	 * Key 35 is '#'. It counts only in an input state, and it also sets game.cancelled, which
	 * kinds 3 and 4 check to stop.
	 */
	private boolean isHashPressed(int key) { if (game.isInputState(game.state) && key == 35) { game.cancelled = true; return true; } else return false; }

	/**
	 * Builds wrappedLines, then reveals the text two lines at a time. Before each even line after
	 * the first it repaints in a loop until a key arrives. During that wait currentLine still
	 * points at the previous line, so paintText keeps the last full pair on screen.
	 */
	void layoutText(String[] textLines, int dialogHeight, boolean drawText, int textWidth, int offsetY, int panelType) { 

		resetState(); 
		core.resetPaint(); 

		height = (short) dialogHeight; width = (short) textWidth; top = (short) offsetY; 
		wrappedLines = new String[textLines.length]; wrappedLines[0] = "";
		
		for (int l = 0; l < textLines.length; l++) wrappedLines[l] = textLines[l]; 
			// carry an unterminated '&' colour marker over to the next line
			for (int l = 0; l < textLines.length; l++) { 
				// '&' opens a colour and '*' closes it. If a line ends with a colour open, the
				// next line is prefixed with '&' and its digit. That line is scanned in turn, so a
				// colour can span several lines: "a &2red" then "text*" becomes "&2text*".
				boolean styleActive = false; int styleIndex = 0; 
				for (int i = 0; i < wrappedLines[l].length(); i++) { 
					if (wrappedLines[l].charAt(i) == '&') { styleActive = true; styleIndex = i+1; } 
					if (styleActive && wrappedLines[l].charAt(i) == '*') styleActive = false; }
				if (styleActive && l + 1 < textLines.length) 
					wrappedLines[l + 1] = "&" + wrappedLines[l].charAt(styleIndex) + wrappedLines[l + 1];	
			}

		for (int l = 0; l < textLines.length; l++) { focusedLine = 1; 
				if (l % 2 == 0 && l > 0) { while (core.pollKey() == 0) { core.frameCount++; game.tickCounts[0]++; game.redrawFlags |= 1; core.repaint(); core.delay(50); } 
				core.resetPaint(); }
				currentLine = l;  
				switch (panelType) { 
				case 1: case 2:
						case 6: case 7: case 8:
						// Counts characters plus one per line; the other panel types leave
						// totalHeight at 0.
						core.frameCount++; totalHeight += (short) (wrappedLines[l].length() + 1); break;  
				}
			}	
	
		
		core.resetPaint(); 
	}

	
	/**
	 * Clears the reveal position so a new layout starts from the first line.
	 */
	public void resetState() { currentLine = 0; focusedLine = 0; totalHeight = 0; wrappedLines = null; } 

	
	/**
	 * Draws the kind's title, then up to maxLines of wrappedLines ending at currentLine. Each
	 * character is drawn on its own so the colour can change inside a line.
	 */
	void paintText(Graphics g, int offsetX, int offsetY, short[] icons, int maxLines, int color) {
		g.setFont(core.font);
		int y = offsetY + 6; 
		
		switch (dialogType) {
			case 1: if (!title.equals("")) {          
				g.setColor(0x0083FE);
				g.drawString(title + ":", 14, y + 2, 0); y += core.fontHeight + 1; } 
				break;
			case 2: if (!title.equals("") && game.useTitle) { 
				g.setColor(0x8B4DF3);
				g.drawString(title, GameCore.screenWidth / 2 - core.font.stringWidth(title) / 2, y, 0); y += core.fontHeight; } 
				break; 
		}

		// Clips to the panel height so text past the last visible line is cut off.
		g.setClip(offsetX, offsetY, GameCore.screenWidth, height);
		g.setFont(core.font);
		int shown = wrappedLines.length; if (shown > maxLines) shown = maxLines;
		int startIndex = currentLine - shown + 1; if (startIndex < 0) startIndex = 0; 
		// The colour persists across lines in the window, matching the prefixes layoutText adds.
		byte fontStyle = 0; 
		for (int l = 0; l < shown; l++) {
			int ix = (l + startIndex) % wrappedLines.length;
			if (wrappedLines[ix] == null) break;
			int charOffsetX = 0; 
			for (int i = 0; i < wrappedLines[ix].length(); i++) {
				// The character after '&' must be a digit, since Integer.parseInt throws
				// NumberFormatException otherwise; that digit is skipped when drawing.
				if (wrappedLines[ix].charAt(i) == '&') 
					fontStyle = (byte)Integer.parseInt(wrappedLines[ix].substring(i+1,i+2)); 
				else if (wrappedLines[ix].charAt(i) == '*') 
					fontStyle = 0; 
				else { if (i > 0 && wrappedLines[ix].charAt(i-1) == '&') continue;      
					setTextColor(g, fontStyle, true);
					if (dialogType != 2 && dialogType != 6 && dialogType != 7 && dialogType != 8 && dialogType != 10) 
						g.drawString(String.valueOf(wrappedLines[ix].charAt(i)), offsetX + 1 + charOffsetX, y, 0);
					else g.drawString(String.valueOf(wrappedLines[ix].charAt(i)), offsetX + 1 + charOffsetX + width / 2 - core.textWidth(wrappedLines[ix]) / 2, y, 0);
					charOffsetX += core.font.stringWidth("" + wrappedLines[ix].charAt(i)); 
				}
			}
			y += core.fontHeight;
		}
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
	}
	
	/**
	 * Uses the same colour markers as paintText. With skipEmpty false each line starts a new row
	 * at the left; with it true all lines continue along one row.
	 */
	void paintLines(Graphics g, String[] lines, int offsetX, int offsetY, boolean skipEmpty, boolean isBold) {
	 int charOffsetX = 0; int charOffsetY = 0; 
     byte fontStyle = 0;
	 for (int l = 0; l < lines.length; l++) {
		    if (!skipEmpty) charOffsetX = 0;
		    for (int i = 0; i < lines[l].length(); i++) {
		    	if (lines[l].charAt(i) == '&') 
		    		fontStyle = (byte) Integer.parseInt(lines[l].substring(i + 1, i + 2)); 
		    	else if (lines[l].charAt(i) == '*') 
		    		fontStyle = 0; 
		    	else {
		    		if (i > 0 && lines[l].charAt(i-1) == '&') continue; 
		    		setTextColor(g, fontStyle, isBold);
		    		g.drawString(String.valueOf(lines[l].charAt(i)), offsetX + 1 + charOffsetX, offsetY + charOffsetY, 0);
		    		charOffsetX += core.font.stringWidth("" + lines[l].charAt(i)); 
		    	} 
		    } 
	    	if (!skipEmpty) charOffsetY += core.fontHeight; 	
	   } 
	 } 
	
	/**
	 * Styles 1 to 3 select their own colours; any other value uses the default text colour.
	 */
	private void setTextColor(Graphics g, byte style, boolean shadow) { 
		switch (style) { 
			case 1 : 
					 g.setColor(0x0083FE); 

				break;
			case 2 : 
					 g.setColor(0x6512C2); 

				break;
			case 3 : 
					 g.setColor(0xFF0000); 

				break;
			default: 
					 g.setColor(0x652A20); 

		} } 

	/**
	 * Draws an optional icon whose bounds push the text right. It then draws the lines from
	 * scrollPos that fit in the height; a line starting with '#' gets a highlight colour and one
	 * extra pixel above and below.
	 */
	void paintOptions(Graphics g, int x, int y, int width, int height, String[] lines, int scrollPos, short[] icon) { 
		int xoffset = 0;
		if (icon != null) { 
			short[] rect = {0, 0, 0, 0};
			core.loader.unionBounds(0, 0, icon[0], rect, -1);
			core.drawAnimation(g, icon, x - rect[0], y - rect[1], core.frameCount, -1, null);
			xoffset += rect[2] - rect[0];
		}
		g.setClip(x, y, width, height); int ytemp = y; int lineCount = height / core.fontHeight;
		for (int l = 0; l < lineCount; l++) { int li = l + scrollPos; if (li >= lines.length || ytemp + core.fontHeight > y + height) break;
			if (lines[li].length() > 0 && lines[li].charAt(0) == '#') { ytemp++; core.drawColoredText(lines[li].substring(1), x + xoffset + 1, ytemp, g, 0xC36D05, 0xBCBB8F, 0); ytemp++; }
			else core.drawColoredText(lines[li], xoffset + x + 1, ytemp, g, 0x814B0E, 0xBCBB8F, 0);
				ytemp += core.fontHeight; }
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		// The up and down arrows follow core.scrollPos and scrollRange, not the scrollPos
		// argument.
		if (core.scrollPos > 0) core.drawSprite(g, core.sprites, GameCore.screenWidth / 2 - 5, y + height, 3, 30, null);
		if (core.scrollPos + 1 < core.scrollRange) core.drawSprite(g, core.sprites, GameCore.screenWidth / 2 + 5, y + height, 3, 31, null); 
	} 

	/**
	 * Called through the repaints of runDialog and layoutText, and draws the open dialog according
	 * to dialogType.
	 */
	void paint(Graphics g) {
		// This is recomputed on every paint from the digit fields. For example, tens 1 and units 2
		// give 12, and the cost drawn below is game.price × 12.
		quantity = tens * 10 + units; 
		int xpos = (GameCore.screenWidth - width) / 2;
		int ypos = top; 
		
		// Bottom limit for options: panel kinds add 2, and kind 5 sets it below zero so no options
		// are drawn.
		int t2 = ypos+height; 
		
		int x2 = GameCore.screenWidth - 2;
		
		int dw = 0; 

		short pw = GameCore.screenWidth; 
		int cx = 0;
		// Centred kinds size the frame to the dialog width; other kinds use the full screen width.
		if (dialogType == 2 || dialogType == 6 || dialogType == 7 || dialogType == 8 || dialogType == 10) { pw = width; int px = (GameCore.screenWidth - pw) / 2;
				x2 = xpos + pw - 2;  } 
		core.layoutMode = savedLayout; 
		switch (dialogType) { 
				case 0: 
						core.loader.drawFrame(g, xpos, ypos, width, preferredHeight, 0x130D0D, 17, 16, 1, 6, 2, null);
						paintOptions(g, xpos + 4, ypos + 2, width, height, textLines, core.scrollPos, icons);
					break;
				case 1: 
				case 2: 
				case 6: 
				case 7: 
				case 8: 
				case 9: 
				case 10: 
						int gap = (pw - 10) / 2; 
						
						// The frame scales with progress around the centre. With pw 192 and
						// progress 60 it is 115 pixels wide, starting 57 pixels left of the screen
						// centre.
						core.drawFrame(g, 0, dialogType == 1 ? 0 : 2, GameCore.screenWidth / 2 - pw * progress / 100 / 2, ypos + (preferredHeight / 2 - preferredHeight / 2 * progress / 100), pw * progress / 100, preferredHeight * progress / 100 , null); 

						
						if (progress >= 100 && wrappedLines != null) {
								
							if (dialogType == 2 || dialogType == 10) { 
								// Kinds 2 and 10 show at most two lines.
								int l = textLines.length; if (l > 2) l = 2;
								ypos += 2;
								paintText(g, xpos, ypos, icons, l, 0xFFBA36); }

							else { 
									if (icons != null) core.drawAnimation(g, icons, core.leftAligned ? 0 : GameCore.screenWidth, ypos, core.frameCount / 3, -1, null);
								paintText(g, xpos + 8, ypos, icons, 2, 0xFFBA36);
						}
					} 

					if (numericMode && progress >= 100) { 
						core.drawCorners(g, 1, 1, GameCore.screenWidth / 2 - pw / 2, ypos, pw, preferredHeight);
						core.drawCorners(g, 0, 0, GameCore.screenWidth / 2 - pw / 2, ypos, pw, preferredHeight); }

					// Number entry for kinds 6 to 9 draws a label, the cost game.price * quantity,
					// and two digit boxes with arrows above and below the digit under the cursor.
					if (dialogType >= 6 && dialogType < 10 && progress >= 100) { 
						int xpos1 = GameCore.screenWidth / 2 - 1 - core.iconWidth; 
						int xpos2 = GameCore.screenWidth / 2 + 1; 
						g.setColor(0xFFBA36); 


						g.drawString(game.texts[128], xpos1 - 2, ypos + 2 + core.fontHeight + 6, Graphics.RIGHT | Graphics.TOP);

						core.loader.drawNumber(g, core.sprites, 0, GameScreen.numberFont, game.price * quantity, GameCore.screenWidth / 2 + pw / 2 - 20, ypos + 2 + core.fontHeight + 6, 2, 1, 0, null);
						core.drawSprite(g, core.sprites, GameCore.screenWidth / 2 + pw / 2 - 19, ypos + 2 + core.fontHeight + 6 - 2, 3, 8, null); 

						core.loader.drawPanel(g, xpos1, ypos + 2 + core.fontHeight + 6, core.iconWidth, core.fontHeight, 0xDEB48C, null);

						core.loader.drawPanel(g, xpos2, ypos + 2 + core.fontHeight + 6, core.iconWidth, core.fontHeight, 0xDEB48C, null);
					g.setColor(0xFF0000); 

						g.drawString("" + tens, xpos1 + core.iconWidth / 4, ypos + 2 + core.fontHeight + 6, Graphics.LEFT | Graphics.TOP);
						g.drawString("" + units, xpos2 + core.iconWidth / 4, ypos + 2 + core.fontHeight + 6, Graphics.LEFT | Graphics.TOP);
						core.drawSprite(g, core.sprites, (cursorField == 0 ? xpos1 : xpos2) + (core.iconWidth - 7) / 2, ypos + 2 + core.fontHeight + 6 - 7, 3, 30, null); 
						

						core.drawSprite(g, core.sprites, (cursorField == 0 ? xpos1 : xpos2) + (core.iconWidth - 7) / 2, ypos + 2 + core.fontHeight + 6 + core.fontHeight + 2, 3, 31, null); }
                      x2 -= 5; 
                      t2 += 2; 
					break;
			
				case 3: 
					game.drawProgressBar(g, GameCore.screenWidth / 2 - core.font.stringWidth(textLines[0]) / 2 - 8, GameCore.screenHeight - GameCore.screenHeight / 4, GameCore.screenWidth / 2 + core.font.stringWidth(textLines[0]) / 2 + 8); 
					// The text appears only once scrollStep has returned to 0.
					if (game.scrollStep == 0) { g.setColor(0xD4D4D4);   			
						g.drawString(textLines[0], GameCore.screenWidth / 2 - core.font.stringWidth(textLines[0]) / 2, GameCore.screenHeight - GameCore.screenHeight / 4, 0); }
					break;
					
				case 4: g.setColor(0xffffff); g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight); 
					if (game.hud != null && game.hud.visible) { g.setColor(0x000000); 
						g.fillRect(0, 0, GameCore.screenWidth, game.hud.panelHeight + (game.hudStage < 2 ? 0 : GameState.HUD_OFFSET_TALL)); 
						g.fillRect(0, GameCore.screenHeight - game.hud.panelHeight - (game.hudStage < 2 ? 0 : GameState.HUD_OFFSET_SHORT), GameCore.screenWidth, game.hud.panelHeight); }
						int offset = 0; 
						for (int i = 0; i < focusedLine + 1; i++) { offset = 0;
							if (focusedLine == i) core.setFade(g, 0x000000, slideOffset);
							else g.setColor(0x000000); 
							g.drawString(textLines[i], GameCore.screenWidth / 2, GameCore.screenHeight / 2 - top + i * core.fontHeight, 
									Graphics.HCENTER | Graphics.TOP); }
					break;
			
				// The sign of slideOffset picks the fade colour: white below zero, black
				// otherwise.
				case 5: if (slideOffset < 0) core.setFade(g, 0xffffff, slideOffset);
						else core.setFade(g, 0x000000, slideOffset);
					for (int i = 0; i < textLines.length; i++) 
						g.drawString(textLines[i], GameCore.screenWidth / 2 - core.font.stringWidth(textLines[i]) / 2, 
								GameCore.screenHeight - (GameCore.screenHeight - 90) / 4 - textLines.length * 10 + i * 20, 0);
					t2 = -20; 
					break; 
		} 

		g.setClip(xpos, ypos, width, height); 
		if (options != null) {
			// Options start below the text lines and stop at t2.
			int t = ypos + (textLines.length * core.fontHeight + 2);
			int cx2 = xpos + width / 2; 
			for (int i = 0; i < options.length; i++) { 
				if (t < t2) {
					int h = core.font.stringWidth(options[i]) / 2;
					core.drawColoredText(options[i], cx2 - h, t, g, i == selectedIndex ? 0x9200B1 : 0x700088, 
										0xCFCFCF, 0);
					if (i == selectedIndex) { 
						core.drawSprite(g, core.sprites, cx2 - h - 2, t + core.fontHeight/2, 2, 0, null);
						core.drawSprite(g, core.sprites, cx2 + h + 2, t + core.fontHeight/2, 2, 1, null); }
					t += core.fontHeight;
					}}} 
	
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);  			
		
		// frameCount / 2 % 3 bobs the prompt sprite by 0 to 2 pixels.
		if (dialogType == 1 && progress >= 100 && !numericMode) {
			core.drawSprite(g, core.sprites, GameCore.screenWidth - 22, GameCore.screenHeight - 14 + core.frameCount / 2 % 3, 3, 33, null); }
	} 
	
	// fade in during the first second, fade out after the second second
	void updateSlide() { if (System.currentTimeMillis() - game.startTime < 1000) slideOffset = (int) (255 * (System.currentTimeMillis() - game.startTime) / 1000); 
			else if (System.currentTimeMillis() - game.startTime > 2000) slideOffset = -(int) (255 * (System.currentTimeMillis() - game.startTime - 2000) / 1000); } 
}
