/*
 * Runs the game's full-screen canvas. The constructor splits a 640 by 360 display into a central
 * game area with a touch-control sidebar on each side, and sets up the frame that screens paint
 * through frameGraphics. flushGraphics shows that frame together with the control overlay. Key and
 * touch events become keypad or soft-key codes in two static slots, which game loops poll with
 * takeKey and peekKey. run walks through the loading and title screens on its own thread. The
 * constructor must run before anything reads the static sizes or frameGraphics.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.ItemStack;
import unnamed.Settings;
import unnamed.WorldScreen;
import unnamed.ConsumableItem;
import unnamed.LoadingScreen;
import unnamed.StringTable;
import unnamed.Colors;
import unnamed.DrawUtil;
import unnamed.AssetLoader;
import unnamed.ScreenshotBuffer;
import unnamed.Screen;
import unnamed.TitleScreen;
import unnamed.TextDraw;
import unnamed.PlayerState;
import unnamed.Platform;
import unnamed.Item;
import unnamed.Skill;

public final class GameCore extends GameCanvas implements Runnable {
	/**
	 * Set by MainMIDlet.startApp before the game thread starts; refreshScreen and drawLoading
	 * reach the canvas through it.
	 */
	public static GameCore instance = null;

	/**
	 * After the constructor these describe the game area, 340 by 360 with the default 50-pixel
	 * buttons.
	 */
	public static int width;
	public static int height;
	public static int halfWidth;
	public static int halfHeight;
	public static int areaWidth;
	public static int areaHeight;
	public static int centerX;
	public static int centerY;
	/**
	 * screenWidth starts as the full 640 so layoutButtons places the sidebars in full-screen
	 * coordinates, then becomes the 340-wide game area; screenHeight stays 360.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * With default sizes the panel is 240 by 250 at (50, 55), centred in the game area.
	 */
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;

	/**
	 * Graphics of the game frame (the ScreenshotBuffer's or offscreenImage's), which screens paint
	 * into and flushGraphics then places between the sidebars.
	 */
	public static Graphics frameGraphics;

	/**
	 * heldKey keeps the last press until takeKey consumes it, so a tap released before the loop
	 * polls is still seen; pressedKey is cleared on release and tells peekKey whether something is
	 * still down.
	 */
	private static int heldKey = 0;
	private static int pressedKey = 0;

	/**
	 * Entries 2 and 3, when non-null and not "0", are decimal key codes remapped to the soft keys
	 * -6 and -7; they must parse as integers, or Integer.parseInt throws inside keyPressed.
	 */
	private String[] keyCodes = null;

	public static Image stickImage;

	public static Image fireButtonImage;
	public static Image rightSoftKeyImage;

	public static Image leftSoftKeyImage;
	public static Image emptySlotImage;

	public static boolean overlayVisible;
	public static boolean touchActive;

	/**
	 * Fourteen rows of x, y and a zero, in full-screen pixels, built once by layoutButtons and
	 * read by the hit tests and drawGame.
	 */
	private int[][] buttonRects = null;
	/**
	 * Side of every square touch button; each sidebar is three buttons wide.
	 */
	private static int buttonSize = 50;

	public static Image leftPanelImage;
	public static Image rightPanelImage;

	/**
	 * Assigned only in single-buffered mode; it stays null when the ScreenshotBuffer holds the
	 * frame.
	 */
	private Image offscreenImage;
	private Graphics canvasGraphics;
	/**
	 * Width of each sidebar, 150 by default; the game frame is drawn this far from the left edge.
	 */
	private int sidebarWidth = 0;

	/**
	 * Stick centre, set by layoutButtons; stickDx and stickDy are the knob's offset from it, at
	 * most 70 pixels, and go back to zero on release or on a touch out of range.
	 */
	private int stickX = 0;
	private int stickY = 0;
	private int stickDx = 0;
	private int stickDy = 0;

	public static Image captureImage;

	public static boolean doubleBuffered = true;
	private Graphics screenGraphics;
	private ScreenshotBuffer buffer = null;
	/**
	 * Set by a 0 key in double-buffered mode and handled at the next flushGraphics, so the frame
	 * just painted into the buffer is what gets shared.
	 */
	private boolean shareRequested = false;
	public static boolean shareEnabled = false;
	/** Whether the operator portal is there, as Platform says at start; if not, its entries hide. */
	public static boolean onlineEnabled = false;
	public static String tip;

	public GameCore() {
		super(false);
		this.setFullScreenMode(true);
		areaWidth = 640;
		areaHeight = 360;
		this.keyCodes = Settings.loadKeyCodes();

		// Both Platform checks take MainMIDlet.instance, so the MIDlet must exist before this
		// canvas is built.
		GameCore.doubleBuffered = Platform.isDoubleBufferPhone(MainMIDlet.instance);
		GameCore.onlineEnabled = Platform.hasOnlineServices(MainMIDlet.instance);

		screenWidth = areaWidth;
		screenHeight = areaHeight;
		if (GameCore.doubleBuffered) {
			// The layout reads screenWidth and screenHeight, so it must run after they are set and
			// before areaWidth shrinks.
			this.layoutButtons();
			// * binds tighter than <<, so this takes (50 * 3) << 1 = 300 for both sidebars and
			// leaves a 340-pixel-wide area.
			areaWidth -= GameCore.buttonSize * 3 << 1;
			this.sidebarWidth = GameCore.buttonSize * 3;
			// The buffer covers only the game area; its Graphics becomes frameGraphics, while the
			// canvas Graphics is kept apart for compositing.
			this.buffer = new ScreenshotBuffer(areaWidth, areaHeight);
			GameCore.frameGraphics = this.buffer.getGraphics();
			GameCore.frameGraphics.setFont(DrawUtil.defaultFont);
			this.screenGraphics = super.getGraphics();
			this.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.screenGraphics.setFont(DrawUtil.defaultFont);
		} else {
			this.layoutButtons();
			areaWidth -= GameCore.buttonSize * 3 << 1;
			this.sidebarWidth = GameCore.buttonSize * 3;
			// Same split as above, with a plain mutable image sized to the game area as the frame.
			this.offscreenImage = Image.createImage(areaWidth, areaHeight);
			GameCore.frameGraphics = this.offscreenImage.getGraphics();
			GameCore.frameGraphics.setFont(DrawUtil.defaultFont);
			this.canvasGraphics = super.getGraphics();
			this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.canvasGraphics.setFont(DrawUtil.defaultFont);
		}

		// From here on screenWidth is the game area, as the screens lay out with it; the sidebars
		// lie outside it.
		screenWidth = areaWidth;
		GameCore.width = areaWidth;
		GameCore.height = areaHeight;
		GameCore.halfWidth = GameCore.width >> 1;
		GameCore.halfHeight = GameCore.height >> 1;
		GameCore.centerX = areaWidth >> 1;
		GameCore.centerY = areaHeight >> 1;

		// With default sizes areaWidth is 340 and areaHeight 360, so the first branch gives width
		// 240 and the height branch gives 250.
		if (areaWidth >= 240) {
			GameCore.panelWidth = 240;
		} else {
			GameCore.panelWidth = 176;
		}
		if (areaHeight > 240) {
			GameCore.panelHeight = 250;
		} else {
			GameCore.panelHeight = Math.min(areaHeight, 208);
		}

		GameCore.panelX = (areaWidth - GameCore.panelWidth) / 2;
		GameCore.panelY = (areaHeight - GameCore.panelHeight) / 2;
	}

	/**
	 * Each runLoop blocks until its screen ends. Only exceptions from the title stage are caught,
	 * and the MIDlet is destroyed once that stage returns or throws.
	 */
	public final void run() {
		new LoadingScreen().runLoop();
		try {
			new TitleScreen().runLoop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		MainMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Starts at the frame origin and spans only the game area, so the sidebars are untouched.
	 */
	public static void fillBackground(final Graphics graphics, final int color) {
		fillRect(graphics, color, 0, 0, areaWidth, areaHeight);
	}

	public static void fillRect(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public static void clearScreen(final Graphics g) {
		fillBackground(g, 0);
	}

	/**
	 * Configured codes are remapped first, so such a key then acts as a soft key. Soft keys return
	 * early, before the game-action mapping and the share check.
	 */
	protected final void keyPressed(int key) {
		if (this.keyCodes != null) {
			if (this.keyCodes[2] != null && !"0".equals(this.keyCodes[2]) && key == Integer.parseInt(this.keyCodes[2])) {
				key = -6;
			} else if (this.keyCodes[3] != null && !"0".equals(this.keyCodes[3]) && key == Integer.parseInt(this.keyCodes[3])) {
				key = -7;
			}
		}

		if (key == -6 || key == -7) {
			pressedKey = key;
			heldKey = key;
			return;
		} else {
			// A key with no game action keeps its own code, so number keys pressed directly pass
			// through unchanged.
			final int action = this.getGameAction(key);

			// map game actions onto the numeric keypad
			switch (action) {
			case Canvas.UP:
				key = Canvas.KEY_NUM2;
				break;
			case Canvas.LEFT:
				key = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				key = Canvas.KEY_NUM6;
				break;
			case Canvas.DOWN:
				key = Canvas.KEY_NUM8;
				break;
			case Canvas.FIRE:
				key = Canvas.KEY_NUM5;
				break;
			}

			if (GameCore.doubleBuffered) {
				// Sharing is offered only in double-buffered mode, the one mode where buffer
				// exists for flushGraphics to use.
				if (shareEnabled && key == Canvas.KEY_NUM0) this.shareRequested = true;
			}

			pressedKey = key;
			heldKey = key;
		}
	}

	protected final void keyReleased(final int key) {
		// Only pressedKey is cleared, so a latched heldKey survives until takeKey reads it.
		pressedKey = 0;
	}

	/**
	 * Returns the last press once and clears it; 0 means nothing was pressed since the previous
	 * call.
	 */
	public static int takeKey() {
		final int key = heldKey;
		heldKey = 0;
		return key;
	}

	public static void clearKeys() {
		heldKey = 0;
		pressedKey = 0;
	}

	/**
	 * Nonzero while a key or stick direction is held; reading does not consume it.
	 */
	public static int peekKey() {
		return pressedKey;
	}

	public final void flushGraphics() {
		// The share runs before this frame reaches the screen and receives the game-area size and
		// the two soft-key codes.
		if (this.shareRequested) {
			this.buffer.shareToSns(MainMIDlet.instance, this, "0125", TitleScreen.appTitle, "10", screenWidth, screenHeight, -6, -7);
			this.shareRequested = false;
		}

		if (GameCore.doubleBuffered) {
			// The buffer is placed right of the left sidebar, then the clip widens to the full 640
			// pixels so drawGame can paint both sidebars.
			this.buffer.drawTo(this.screenGraphics, this.sidebarWidth, 0);
			this.screenGraphics.setClip(0, 0, screenWidth + this.sidebarWidth * 2, screenHeight);
			this.drawGame(this.screenGraphics);
		} else {
			this.drawGame(this.canvasGraphics);
		}
		// Pushes everything drawn on the canvas Graphics to the display.
		super.flushGraphics();
	}

	/**
	 * Paints the screen stack into the game frame and shows it.
	 */
	public static void refreshScreen() {
		// Painting must come first, since flushGraphics only copies whatever the frame holds.
		Screen.paintStack(GameCore.frameGraphics);
		instance.flushGraphics();
	}

	/**
	 * Keeps one random entry from /tips.dat for drawLoading; if the file cannot be read, the
	 * previous tip, possibly null, stays.
	 */
	public static void loadTips() {
		final String[] tips = DrawUtil.readStringArray("/tips.dat");
		if (tips == null) return;

		tip = tips[DrawUtil.randomNonNegative(tips.length)];
	}

	public static void drawLoading(final int percentage) {
		// Touch input is ignored while loading, but the overlay may still draw its sidebars.
		touchActive = false;
		overlayVisible = true;
		// The fill uses screenWidth, which is the game-area width by now, so the whole frame goes
		// black before the percentage, the label and the tip are drawn on it.
		DrawUtil.fillRectColor(GameCore.frameGraphics, 0, 0, 0, screenWidth, screenHeight);

		TextDraw.drawText(GameCore.frameGraphics, 0, 0xFFFFFF, String.valueOf(percentage) + "%",
				GameCore.centerX, areaHeight, Graphics.HCENTER | Graphics.BOTTOM);

		TextDraw.drawText(GameCore.frameGraphics, 0, 0xFFFFFF, StringTable.get(175), 2, areaHeight,
				Graphics.LEFT | Graphics.BOTTOM);
		if (tip != null) {
			DrawUtil.drawFormattedText(GameCore.frameGraphics, tip, 0xFFFFFF, 0, 0, 0, areaWidth, areaHeight);
		}
		instance.flushGraphics();
	}

	/**
	 * A drag only moves the stick; buttons react to presses alone.
	 */
	protected final void pointerDragged(final int x, final int y) {
		if (touchActive) this.moveStick(x, y, true);
	}

	protected final void pointerPressed(final int x, final int y) {
		// Hit tests use full-screen coordinates, as pointer events do. The stick is tried first,
		// so one press near it can send a direction and then a button key.
		if (this.buttonRects == null) return;
		if (!touchActive) return;

		this.moveStick(x, y, false);

		// Edges are inclusive, so each button answers on a 51-pixel square, and the first match
		// wins. With default sizes button 4 spans x 585 to 635 and y 305 to 355 and sends key 5.
		if (x >= this.buttonRects[4][0] && x <= this.buttonRects[4][0] + GameCore.buttonSize && y >= this.buttonRects[4][1]
				&& y <= this.buttonRects[4][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM5);
			return;
		}
		if (x >= this.buttonRects[5][0] && x <= this.buttonRects[5][0] + GameCore.buttonSize && y >= this.buttonRects[5][1]
				&& y <= this.buttonRects[5][1] + GameCore.buttonSize) {
			this.keyPressed(-7);
			return;
		}
		if (x >= this.buttonRects[6][0] && x <= this.buttonRects[6][0] + GameCore.buttonSize && y >= this.buttonRects[6][1]
				&& y <= this.buttonRects[6][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM0);
			return;
		}
		if (x >= this.buttonRects[7][0] && x <= this.buttonRects[7][0] + GameCore.buttonSize && y >= this.buttonRects[7][1]
				&& y <= this.buttonRects[7][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM1);
			return;
		}
		if (x >= this.buttonRects[8][0] && x <= this.buttonRects[8][0] + GameCore.buttonSize && y >= this.buttonRects[8][1]
				&& y <= this.buttonRects[8][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM3);
			return;
		}
		if (x >= this.buttonRects[9][0] && x <= this.buttonRects[9][0] + GameCore.buttonSize && y >= this.buttonRects[9][1]
				&& y <= this.buttonRects[9][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM7);
			return;
		}
		if (x >= this.buttonRects[10][0] && x <= this.buttonRects[10][0] + GameCore.buttonSize && y >= this.buttonRects[10][1]
				&& y <= this.buttonRects[10][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_NUM9);
			return;
		}
		if (x >= this.buttonRects[11][0] && x <= this.buttonRects[11][0] + GameCore.buttonSize && y >= this.buttonRects[11][1]
				&& y <= this.buttonRects[11][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_STAR);
			return;
		}
		if (x >= this.buttonRects[12][0] && x <= this.buttonRects[12][0] + GameCore.buttonSize && y >= this.buttonRects[12][1]
				&& y <= this.buttonRects[12][1] + GameCore.buttonSize) {
			this.keyPressed(Canvas.KEY_POUND);
			return;
		}
		if (x >= this.buttonRects[13][0] && x <= this.buttonRects[13][0] + GameCore.buttonSize && y >= this.buttonRects[13][1]
				&& y <= this.buttonRects[13][1] + GameCore.buttonSize) {
			this.keyPressed(-6);
		}
	}

	/**
	 * A squared distance below 544 or above 19600 (140 pixels) from the centre zeroes the knob and
	 * sends nothing.
	 */
	private void moveStick(final int x, final int y, final boolean isDrag) {
		final int dx = x - this.stickX;
		final int dy = y - this.stickY;
		final int squaredDistance;
		// ignore touches too far from or too close to the stick centre
		if ((squaredDistance = DrawUtil.squaredDistance(x, y, this.stickX, this.stickY)) > 19600 || squaredDistance < 544) {
			this.stickDx = 0;
			this.stickDy = 0;
			return;
		}

		int adjustedDX = dx;
		int adjustedDY = dy;
		// A touch 84 pixels right and 0 down has squared distance 7056, so the distance is 84 and
		// the offset becomes 84 * 70 / 84 = 70, giving (70, 0).
		if (squaredDistance > 4900) {
			// clamp the knob offset to a radius of 70
			final int distance = (int) DrawUtil.integerSqrt(squaredDistance);
			adjustedDX = dx * 70 / distance;
			adjustedDY = dy * 70 / distance;
		}

		this.stickDx = adjustedDX;
		this.stickDy = adjustedDY;

		int key = 0;
		// The larger axis decides, and ties go vertical; an offset of (70, -30) gives key 6, while
		// (-20, -20) gives key 2.
		if (Math.abs(adjustedDX) > Math.abs(adjustedDY)) {
			key = adjustedDX > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
		} else {
			key = adjustedDY > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2;
		}

		if (key == 0) return;
		// A drag sends again only when the direction changes, so holding the stick still does not
		// repeat presses; a fresh press always sends.
		if (isDrag && key == pressedKey) return;

		this.keyPressed(key);
	}

	/**
	 * Release recentres the knob and clears the held state, but leaves heldKey for takeKey.
	 */
	protected final void pointerReleased(final int x, final int y) {
		this.stickDx = 0;
		this.stickDy = 0;
		pressedKey = 0;
	}

	/**
	 * Maps the icon indices (tiers) 40 to 44 and 51 to 65 onto big-icon indices 1 to 20; any other
	 * gives -1.
	 */
	private static int bigIconIndex(final int tier) {
		switch (tier) {
		case 40:
			return 1;
		case 41:
			return 2;
		case 42:
			return 3;
		case 43:
			return 4;
		case 44:
			return 5;
		case 51:
			return 6;
		case 52:
			return 7;
		case 53:
			return 8;
		case 54:
			return 9;
		case 55:
			return 10;
		case 56:
			return 11;
		case 57:
			return 12;
		case 58:
			return 13;
		case 59:
			return 14;
		case 60:
			return 15;
		case 61:
			return 16;
		case 62:
			return 17;
		case 63:
			return 18;
		case 64:
			return 19;
		case 65:
			return 20;
		default:
			return -1;
		}
	}

	/**
	 * The game frame is always copied; the overlay is not drawn until it is visible and its images
	 * are loaded. The stick is drawn last, so it sits on top of the buttons.
	 */
	private void drawGame(final Graphics g) {
		if (g == null) return;
		// offscreenImage exists only in single-buffered mode; in double-buffered mode
		// flushGraphics has already copied the buffer before calling here.
		if (this.offscreenImage != null) {
			g.drawImage(this.offscreenImage, this.sidebarWidth, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (!overlayVisible) return;
		if (GameCore.stickImage == null) return;
		if (GameCore.fireButtonImage == null) return;
		if (GameCore.emptySlotImage == null) return;

		if (GameCore.leftPanelImage != null && GameCore.rightPanelImage != null) {
			g.drawImage(GameCore.leftPanelImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(GameCore.rightPanelImage, this.sidebarWidth + screenWidth, 0, Graphics.LEFT | Graphics.TOP);
		}

		// Returns at once after the first layout, so the rectangles stay in full-screen
		// coordinates.
		this.layoutButtons();
		if (this.buttonRects == null) return;

		// Only rows 4 to 13 have a drawing case here.
		for (int i = 0; i < this.buttonRects.length; ++i) {
			switch (i) {
			case 4:
				g.drawImage(GameCore.fireButtonImage, this.buttonRects[i][0], this.buttonRects[i][1], Graphics.LEFT | Graphics.TOP);
				break;
			case 5:
				g.drawImage(GameCore.rightSoftKeyImage, this.buttonRects[i][0], this.buttonRects[i][1], Graphics.LEFT | Graphics.TOP);
				break;
			case 6:
				// The capture button is drawn only in the mode where sharing can run.
				if (!GameCore.doubleBuffered || GameCore.captureImage == null) break;
				g.drawImage(GameCore.captureImage, this.buttonRects[i][0], this.buttonRects[i][1], Graphics.LEFT | Graphics.TOP);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				if (WorldScreen.instance != null && WorldScreen.instance.player != null) {
					final int slotNo = toCell(i);
					final int drawX = this.buttonRects[i][0];
					final int drawY = this.buttonRects[i][1];

					if (WorldScreen.instance != null && WorldScreen.instance.player != null) {
						final PlayerState player = WorldScreen.instance.player;
						final Object slotEntry = player.itemSlots[slotNo];
						if (slotEntry == null) {
							g.drawImage(GameCore.emptySlotImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
						} else {
							// (buttonSize - 50) >> 1 centres a 50-pixel icon in the button; with
							// the default size it is 0.
							final int offsetX = GameCore.buttonSize - 50 >> 1;
							final int offsetY = GameCore.buttonSize - 50 >> 1;
							final int contentX = drawX + offsetX;
							final int contentY = drawY + offsetY;
							if (slotEntry instanceof ItemStack) {
								final ItemStack stack = (ItemStack) slotEntry;
								// Only stacks of consumable items draw a frame and icon; other
								// stacks draw nothing in the slot.
								if (stack.item instanceof ConsumableItem) {
									final Item consumable = stack.item;
									g.drawImage(GameCore.emptySlotImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
									Item.drawBigIcon(g, bigIconIndex(consumable.getIcon()), contentX, contentY, Graphics.LEFT | Graphics.TOP);
								}
							} else if (slotEntry instanceof Skill) {
								final Skill skill = (Skill) slotEntry;
								// An idle skill whose power exceeds the player's MP gets its icon
								// drawn under the slot frame.
								if (!skill.isInUse() && player.getMp() < skill.getMpCost()) {
									// Icon first, then the frame on top of it, so this state looks
									// different from a usable skill.
									Item.drawBigIcon(g, bigIconIndex(skill.template.getIcon()), contentX, contentY, Graphics.LEFT | Graphics.TOP);
									g.drawImage(GameCore.emptySlotImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
								} else {
									// The icon is clipped 3 pixels inside the frame to 44 by 44,
									// and the previous clip is restored afterwards so the rest of
									// the overlay is not cut off.
									g.drawImage(GameCore.emptySlotImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
									final int clipX = g.getClipX();
									final int clipY = g.getClipY();
									final int clipWidth = g.getClipWidth();
									final int clipHeight = g.getClipHeight();
									g.setClip(drawX + 3, drawY + 3, 44, 44);
									Item.drawBigIcon(g, bigIconIndex(skill.template.getIcon()), contentX, contentY, Graphics.LEFT | Graphics.TOP);
									g.setClip(clipX, clipY, clipWidth, clipHeight);
									if (skill.isInUse()) {
										// The pie gauge shows use progress while the skill is in
										// use.
										DrawUtil.drawPieGauge(g, 50, 50, contentX, contentY, skill.getUsePercent(), Colors.gaugeColor);
									}
								}
							}
						}
					} else {
						g.drawImage(GameCore.emptySlotImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
					}
					// The slot's number glyph goes over the button's top-left corner.
					final int keyCode = WorldScreen.keyCode(slotNo);
					if (slotNo == -1) break;
					DrawUtil.drawGlyph(g, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth, keyCode, drawX, drawY,
							Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 13:
				g.drawImage(GameCore.leftSoftKeyImage, this.buttonRects[i][0], this.buttonRects[i][1], Graphics.LEFT | Graphics.TOP);
				break;
			}
		}
		// Drawn last and centred on the stick centre plus the knob offset.
		g.drawImage(GameCore.stickImage, this.stickX + this.stickDx, this.stickY + this.stickDy,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Buttons 7 to 9 (inner column, top to bottom) become slots 0 to 2, and buttons 10 to 12
	 * (outer column) become slots 3 to 5.
	 */
	private static int toCell(final int button) {
		switch (button) {
		case 7:
			return 0;
		case 8:
			return 1;
		case 9:
			return 2;
		case 10:
			return 3;
		case 11:
			return 4;
		case 12:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Coordinates come from screenWidth and screenHeight at the first call, 640 by 360 in the
	 * constructor. Left side: button 13 at (3, 5), button 6 at (5, 105), stick centre at (75,
	 * 285). Right side: button 5 at (585, 5), button 4 at (585, 305).
	 */
	private void layoutButtons() {
		if (this.buttonRects != null) return;

		this.buttonRects = new int[14][3];
		final int top = screenHeight;
		this.buttonRects[0][0] = 5 + GameCore.buttonSize;
		this.buttonRects[0][1] = top - 5 - GameCore.buttonSize * 3;
		this.buttonRects[0][2] = 0;
		this.buttonRects[1][0] = 5 + GameCore.buttonSize;
		this.buttonRects[1][1] = top - 5 - GameCore.buttonSize;
		this.buttonRects[1][2] = 0;
		this.buttonRects[2][0] = 5;
		this.buttonRects[2][1] = top - 5 - (GameCore.buttonSize << 1);
		this.buttonRects[2][2] = 0;
		this.buttonRects[3][0] = 5 + (GameCore.buttonSize << 1);
		this.buttonRects[3][1] = top - 5 - (GameCore.buttonSize << 1);
		this.buttonRects[3][2] = 0;
		this.buttonRects[4][0] = screenWidth - 5 - GameCore.buttonSize;
		this.buttonRects[4][1] = top - 5 - GameCore.buttonSize;
		this.buttonRects[4][2] = 0;
		this.buttonRects[5][0] = screenWidth - 5 - GameCore.buttonSize;
		this.buttonRects[5][1] = 5;
		this.buttonRects[5][2] = 0;
		this.buttonRects[6][0] = 5;
		this.buttonRects[6][1] = 5 + (GameCore.buttonSize << 1);
		this.buttonRects[6][2] = 0;
		// Leftover height is split four ways: (360 - 110 - 150) / 4 = 25, which puts the slot
		// buttons at y 80, 155 and 230, in columns at x 530 and 585.
		final int gap = (screenHeight - (5 + GameCore.buttonSize) * 2 - 3 * GameCore.buttonSize) / 4;
		this.buttonRects[7][0] = screenWidth - (5 + GameCore.buttonSize << 1);
		this.buttonRects[7][1] = 5 + GameCore.buttonSize + gap;
		this.buttonRects[7][2] = 0;
		this.buttonRects[8][0] = screenWidth - (5 + GameCore.buttonSize << 1);
		this.buttonRects[8][1] = 5 + (GameCore.buttonSize + gap << 1);
		this.buttonRects[8][2] = 0;
		this.buttonRects[9][0] = screenWidth - (5 + GameCore.buttonSize << 1);
		this.buttonRects[9][1] = 5 + (GameCore.buttonSize + gap) * 3;
		this.buttonRects[9][2] = 0;
		this.buttonRects[10][0] = screenWidth - 5 - GameCore.buttonSize;
		this.buttonRects[10][1] = 5 + GameCore.buttonSize + gap;
		this.buttonRects[10][2] = 0;
		this.buttonRects[11][0] = screenWidth - 5 - GameCore.buttonSize;
		this.buttonRects[11][1] = 5 + (GameCore.buttonSize + gap << 1);
		this.buttonRects[11][2] = 0;
		this.buttonRects[12][0] = screenWidth - 5 - GameCore.buttonSize;
		this.buttonRects[12][1] = 5 + (GameCore.buttonSize + gap) * 3;
		this.buttonRects[12][2] = 0;
		this.buttonRects[13][0] = 3;
		this.buttonRects[13][1] = 5;
		this.buttonRects[13][2] = 0;

		this.stickX = 75;
		this.stickY = top - 5 - 70;
	}

	/**
	 * MainMIDlet.pauseApp calls this too, so pausing stops the music the same way hiding the
	 * canvas does.
	 */
	public final void hideNotify() {
		AssetLoader.stopMusic();
	}

	public final void showNotify() {
		AssetLoader.resumeMusic();
	}
}
