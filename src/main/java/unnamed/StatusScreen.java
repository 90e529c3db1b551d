/*
 * Shows the player's sprite, equipment slots, name, level, experience, HP and MP bars and a grid
 * of attributes, with a detail panel for the selected slot. layout places two dividers and the
 * panel, onShow loads the icons from a pak file, and onExit drops them along with the slot array,
 * which drawSlots fetches again from the player. Up and down cycle a cursor over three slots, or
 * four when a pet with id 1 is present. The confirm key can open an equip menu for the selected
 * slot. paint draws nothing until a player and its sprite view are loaded.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCore;

/**
 * 状态界面类，显示玩家的状态信息。
 */
public final class StatusScreen extends Page {

	// 玩家数据
	private PlayerState player = null;

	/**
	 * Made new from the player sprite each time the player is loaded, and set standing with
	 * setMoving(false).
	 */
	private Mover playerView = null;

	// 状态属性图标
	private Image strIcon = null;
	private Image consIcon = null;
	private Image inteIcon = null;
	private Image atkIcon = null;
	private Image defIcon = null;
	private Image levelIcon = null;
	private Image hpIcon = null;
	private Image mpIcon = null;
	private Image expIcon = null;
	private Image nameIcon = null;

	/**
	 * imageY ends as the top of the attribute grid and panelY as the top of the detail panel; both
	 * are set in layout.
	 */
	private int panelY = 0, imageY = 0;

	/**
	 * Holds the equipped items indexed by slot; it is replaced by getEquipment's array whenever
	 * the player is loaded.
	 */
	private WornItem slots[] = new WornItem[PlayerState.SLOT_INDICES.length];
	private int selectedSlot = 0;
	private ItemDetailPanel slotDetail = new ItemDetailPanel();

	/**
	 * Built when the screen object is made, so the string table must be ready before construction.
	 */
	private String[] menuOptions = {StringTable.get(43), StringTable.get(58)};

	/**
	 * Number of slot rows drawn and cycled through; layout can raise it to 4.
	 */
	private int slotCount = 3;

	/**
	 * 状态界面类的构造函数，初始化背景图片。
	 */
	public StatusScreen() {
		super(DrawUtil.loadImage("/m_status.png"));
	}

	/**
	 * 进入状态界面时，调用此函数。
	 */
	public final void layout() {
		// 加载玩家数据
		this.loadPlayer();
		// Both this check and the hasPet call below can set 4 slots; either one is enough.
		if (WorldScreen.instance.pet != null && WorldScreen.instance.pet.hasId(1)) {
			slotCount = 4;
		}
		// 设置状态信息面板的位置和大小
		imageY = 82;
		// addDivider is called twice, for the divider above the stats and the one above the panel.
		addDivider(imageY);
		imageY = imageY + PageLayout.spacing;
		// The panel is 51 pixels tall at the bottom, the divider sits one spacing gap above it,
		// and panelY then moves past that gap.
		panelY = this.height - 51 - PageLayout.spacing;
		addDivider(panelY);
		panelY = panelY + PageLayout.spacing;
		// 初始化物品详细信息面板，并将其添加到界面中
		slotDetail.initLayout(3, panelY, this.width - 6, 51);
		slotDetail.visible = true;
		this.addWidget(slotDetail);
		// 更新物品详细信息面板的内容
		this.updateSlotDetail();
		if (WorldScreen.hasPet((byte) 1)) {
			slotCount = 4;
		}
	}

	/**
	 * 绘制状态界面。
	 */
	public final void paint(Graphics g, int x, int y) {
		if (player == null || playerView == null) {
			return;
		}

		// 绘制玩家头像
		drawPlayerHead(g, x, y);

		// 绘制装备
		drawSlots(g, x, y);

		// 绘制状态信息
		drawStatus(g, x, y);

		super.paintChildren(g, x, y);
		paintOverlay(g, x, y);
	}

	/**
	 * 绘制玩家头像。
	 */
	private void drawPlayerHead(Graphics g, int x, int y) {

		// Updating movement on every paint advances the sprite's animation; it is drawn at 28,68
		// from the screen origin.
		playerView.updateMovement();
		playerView.draw(g, x + 3 + 25, y + 3 + 65);
	}


	/**
	 * 绘制状态栏。
	 */
	public static void drawStatusBar(Graphics g, Image image, int x, int y, int width, int color[], int transform, int value, int max) {
		// The box is always 60 pixels wide and the colour count plus 2 tall, giving a 1-pixel
		// black frame around bars 58 wide. With 4 colours h is 6, so value, glyph 14 and max go on
		// the line at y + 7, centred at x+15, x+30 and x+45.
		int w = 60;
		int rowY = y;
		g.setColor(0);
		final int h = (color.length + 2);
		g.fillRect(x, y, w, h);
		rowY++;
		// The fill percent is value*100/max; it throws ArithmeticException when max is 0. For
		// example, 30 of 120 gives 25.
		DrawUtil.drawPercentBars(g, w - 2, x + 1, rowY, (value * 100) / max, color);
		rowY += h;
		DrawUtil.drawNumber(g, image, AssetLoader.fontSize, value, x + 15, rowY, Graphics.HCENTER | Graphics.TOP);
		DrawUtil.drawGlyph(g, image, AssetLoader.fontSize, 14, x + 30, rowY, Graphics.HCENTER | Graphics.TOP);
		DrawUtil.drawNumber(g, image, AssetLoader.fontSize, max, x + 45, rowY, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * 处理玩家按键事件。
	 */
	public final boolean handleKey(int key, int held) {
		switch (key) {
			case Canvas.KEY_NUM2:
				// Adding slotCount - 1 before the modulo moves up without a negative result: with
				// 3 slots, 0 goes to 2.
				selectedSlot = (selectedSlot + slotCount - 1) % slotCount;
				updateSlotDetail();
				break;
			case Canvas.KEY_NUM8:
				selectedSlot = (selectedSlot + 1) % slotCount;
				updateSlotDetail();
				break;
			case Canvas.KEY_NUM5:
				TextChoiceBox textChoiceBox = new TextChoiceBox(menuOptions, 4, 1, true);
				textChoiceBox.runLoop();
				switch (textChoiceBox.getResult()) {
					case 0: {
						String text = textChoiceBox.getSelectedText();
						if (text.equals(StringTable.get(43))) {
							String title = null;
							// Slots 2 and 3 share title 42; any other index falls back to 43.
							switch (selectedSlot) {
								case 0:
									title = StringTable.get(40);
									break;
								case 1:
									title = StringTable.get(41);
									break;
								case 2:
								case 3:
									title = StringTable.get(42);
									break;
								default:
									title = StringTable.get(43);
									break;
							}

							EquipMenu equipMenu = new EquipMenu(selectedSlot, title);
							LabelPanel labelPanel = new LabelPanel(equipMenu, GameCore.panelX, GameCore.panelY, GameCore.panelWidth, GameCore.panelHeight);
							labelPanel.runLoop();
							// The detail is read again from slots once the equip menu's loop
							// returns.
							updateSlotDetail();
						}
					}
				}
				break;
		}

		return false;
	}

	private void updateSlotDetail() {
		if (slots[selectedSlot] == null) {
			slotDetail.setItem(null);
			return;
		}

		slotDetail.setItem(slots[selectedSlot]);
	}

	/**
	 * 绘制状态信息。
	 */
	private void drawStatus(Graphics g, int x, int y) {
		// 绘制名字、等级以及经验、生命、魔法条
		if (player != null) {
			final int sizeY = 3;
			int infoY = y + sizeY;
			int infoX = x + (width >> 1);

			g.drawImage(nameIcon, infoX, (infoY += 2), Graphics.TOP | Graphics.LEFT);
			g.drawImage(levelIcon, infoX, (infoY += nameIcon.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
			DrawUtil.drawNumber(g, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth, player.getLevel(), infoX + levelIcon.getWidth() + 10, infoY, Graphics.TOP | Graphics.LEFT);

			final int border = 2;
			final int size = 60;
			Image image = AssetLoader.fontImage;
			// Each bar row takes the font height, the bar colours and a border; with a 7-pixel
			// font and 4 colours that is 13, so rows are 15 apart once the gap is added.
			final int barHeight = image.getHeight() + Colors.barColorsB.length + border;

			g.drawImage(expIcon, infoX, (infoY += levelIcon.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
			drawStatusBar(g, image, infoX + expIcon.getWidth(), infoY, size, Colors.barColorsA, 0, player.getExperience(), player.getExpToNextLevel());

			g.drawImage(hpIcon, infoX, infoY += barHeight + border, Graphics.TOP | Graphics.LEFT);
			drawStatusBar(g, image, infoX + hpIcon.getWidth(), infoY, size, Colors.barColorsB, 0, player.getHp(), player.getMaxHp());

			g.drawImage(mpIcon, infoX, infoY += barHeight + border, Graphics.TOP | Graphics.LEFT);
			drawStatusBar(g, image, infoX + mpIcon.getWidth(), infoY, size, Colors.barColorsC, 0, player.getMp(), player.getMaxMp());
		}

		// 绘制攻击和防御
		Fighter fighter = player;
		if (fighter != null && strIcon != null && consIcon != null && inteIcon != null && atkIcon != null && defIcon != null) {
			final int sizeX = 3;
			final int border = 2;

			int infoX = x + sizeX + border;
			int infoY = y + imageY + border;

			// Subtraction binds before the shift, so this is half the height difference, kept at 0
			// or more to centre numbers on icons; a 12-pixel icon and 7-pixel digits give 2.
			int textOffset = Math.max(strIcon.getHeight() - AssetLoader.whiteNumbers.getHeight() >> 1, 0);
			g.drawImage(strIcon, infoX, infoY, Graphics.TOP | Graphics.LEFT);
			DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, fighter.getStatStrength(), infoX + strIcon.getWidth() + border, infoY + textOffset, Graphics.TOP | Graphics.LEFT);

			// 右侧一列的x坐标
			int rightX = infoX + ((width - 6) >> 1);
			g.drawImage(atkIcon, rightX, infoY, Graphics.TOP | Graphics.LEFT);
			DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, fighter.getAttackPower(), rightX + atkIcon.getWidth() + border, infoY + textOffset, Graphics.TOP | Graphics.LEFT);

			// Rows advance by the strength icon's height plus 2, whatever the other icons'
			// heights.
			infoY += strIcon.getHeight() + border;
			g.drawImage(consIcon, infoX, infoY, Graphics.TOP | Graphics.LEFT);
			DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, fighter.getStatVitality(), infoX + consIcon.getWidth() + border, infoY + textOffset, Graphics.TOP | Graphics.LEFT);

			g.drawImage(defIcon, rightX, infoY, Graphics.TOP | Graphics.LEFT);
			// The defense number is placed with atkIcon's width, so both right-column numbers
			// start at the same x.
			DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, fighter.getDefense(), rightX + atkIcon.getWidth() + border, infoY + textOffset, Graphics.TOP | Graphics.LEFT);

			infoY += strIcon.getHeight() + border;
			g.drawImage(inteIcon, infoX, infoY, Graphics.TOP | Graphics.LEFT);
			DrawUtil.drawNumber(g, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, fighter.getStatAgility(), infoX + inteIcon.getWidth() + border, infoY + textOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 绘制装备槽位。
	 */
	private void drawSlots(Graphics g, int x, int y) {
		if (player == null) {
			return;
		}

		// After onExit nulls slots, the next paint fetches them again from the player here.
		if (slots == null) {
			slots = player.getEquipment();
		}

		if (slots == null) {
			return;
		}

		// 绘制装备槽位
		final int r = 3;
		final int xOffset = 20;
		int dX = x + r + xOffset + 30, dY = y + 12;
		// Rows are 16 pixels apart with 14-pixel boxes, and the cursor fill goes first so each
		// outline sits on top; slot 2 is at dY + 32.
		DrawUtil.fillRectColor(g, Colors.cursorColor, dX, dY + (selectedSlot << 4), 14, 14);
		for (int i = 0; i < slotCount; i++) {
			g.setColor(Colors.borderColors[1]);
			g.drawRect(dX, dY + (i << 4), 14, 14);
			// Only ItemIcon instances get an icon; other slots show an empty box.
			if (slots[i] != null && slots[i] instanceof ItemIcon) {
				ItemIcon icon = (ItemIcon)slots[i];
				icon.draw(g, dX, dY + (i << 4), 14);
			}
		}
	}

	private void loadPlayer() {
		player = WorldScreen.instance.player;
		// A new Mover is made on every load, and both layout and onShow load.
		playerView = new Mover(player.getSpriteName());
		playerView.init();
		playerView.setMoving(false);

		if (player != null) {
			slots = player.getEquipment();
		}
	}

	/**
	 * 加载状态信息界面的图标。
	 */
	public final void onShow() {

		this.loadPlayer();

		// Icons are looked up by file name in the pak; onExit nulls them all again.
		PakFile pak = PakFile.open("/player.pak");
		nameIcon = pak.getImage("name.png");
		levelIcon = pak.getImage("level.png");
		expIcon = pak.getImage("exp.png");
		hpIcon = pak.getImage("hp.png");
		mpIcon = pak.getImage("mp.png");

		strIcon = pak.getImage("str.png");
		consIcon = pak.getImage("cons.png");
		inteIcon = pak.getImage("inte.png");
		atkIcon = pak.getImage("atk.png");
		defIcon = pak.getImage("def.png");

	}

	/**
	 * 释放资源。
	 */
	public final void onExit() {
		// playerView and player stay set, so paint still runs but draws only through the null
		// guard on the icons.
		nameIcon = null;
		levelIcon = null;
		expIcon = null;
		hpIcon = null;
		mpIcon = null;
		strIcon = null;
		consIcon = null;
		inteIcon = null;
		atkIcon = null;
		defIcon = null;
		slots = null;
	}

}
