package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCore;

/**
 * Screen listing the enhancements offered for an item, with the player's gold in a header bar and a
 * detail bar for the selected entry.
 */
public final class EnhancementListScreen extends Page {
	private ItemDetailPanel detailPanel;
	private ListPanel entryList;
	private int topBarHeight;
	private int headerPadding;
	private Image currencyIcon;
	private Item enhancedItem;
	private Vector entryItems;

	/**
	 * The vector is handed to the list as is; every entry must be an Enhancement, and enhancedItem
	 * must be Enhanceable.
	 */
	public EnhancementListScreen(String title, Item enhancedItem, Vector items) {
		super(title);
		this.detailPanel = null;
		this.entryList = null;
		this.topBarHeight = 0;
		this.headerPadding = 2;
		this.currencyIcon = null;
		this.enhancedItem = enhancedItem;
		this.entryItems = items;
	}

	/**
	 * All layout happens in onShow instead, so the widgets are rebuilt each time the screen is
	 * shown.
	 */
	public final void layout() {
	}

	public final void onShow() {
		// The icon is loaded on each show and dropped again in onExit.
		this.currencyIcon = DrawUtil.loadImage("/money.png");
		// Header height fits the taller of the currency icon and the digit strip, plus
		// headerPadding above and below; with padding 2 and a 16px icon over 12px digits it is 20.
		this.topBarHeight = Math.max(this.currencyIcon.getHeight(), AssetLoader.greenNumbers.getHeight())
				+ (this.headerPadding << 1);
		int headerBottom = 3 + this.topBarHeight;
		int cursorY;
		this.addDivider(cursorY = headerBottom + this.headerPadding);
		int listTop = cursorY + PageLayout.spacing;
		if (this.entryList == null) {
			this.entryList = new ListPanel();
		}
		this.entryList.x = 0;
		this.entryList.y = listTop;
		this.entryList.width = this.width;
		// Leaves 51 pixels plus one spacing below the list for the detail panel laid out further
		// down.
		this.entryList.height = this.height - listTop - 51 - PageLayout.spacing;
		this.entryList.cursorVisible = true;
		this.entryList.viewMode = 2;
		if (this.entryList != null) {
			this.entryList.setItems(this.entryItems);
		}

		// On first entry detailPanel is still null here; updateDetail dereferences it, so it only
		// runs now when the bar survived a previous pass.
		if (this.detailPanel != null) {
			this.updateDetail();
		}

		this.addWidget(this.entryList);
		this.addDivider(cursorY = listTop + this.entryList.height);
		int barTop = cursorY + PageLayout.spacing;
		if (this.detailPanel == null) {
			this.detailPanel = new ItemDetailPanel();
		}

		this.detailPanel.initLayout(3, barTop, this.width - 6, 51);
		this.detailPanel.visible = true;
		this.addWidget(this.detailPanel);
		this.updateDetail();
	}

	public final void onExit() {
		this.currencyIcon = null;
		this.detailPanel.release();
		this.detailPanel = null;
		this.entryList.dispose();
		this.entryList = null;
	}

	public final void paint(Graphics graphics, int x, int y) {
		Panel.drawGradient(graphics, Colors.gradientColors[0], Colors.gradientColors[1], x, y, this.width,
				this.height);
		// The header band is topBarHeight plus four paddings tall, e.g. 20 + 8 = 28 pixels.
		Panel.fillRect(graphics, Colors.borderColors[1], x, y, this.width,
				this.topBarHeight + (this.headerPadding << 2));
		int iconX = x + Panel.borderOffsetX;
		int rowY = y + 3 + this.headerPadding;
		// Icon and digits are each centred vertically in the header by halving their height
		// difference.
		int offset = (this.topBarHeight - this.currencyIcon.getHeight()) >> 1;
		graphics.drawImage(this.currencyIcon, iconX, rowY + offset, Graphics.TOP | Graphics.LEFT);
		offset = (this.topBarHeight - AssetLoader.greenNumbers.getHeight()) >> 1;
		// The digits start one padding to the right of the icon.
		int numberX = iconX + (this.currencyIcon.getWidth() + this.headerPadding);
		// Money is read on every paint, so the header follows any spending done in the dialog.
		DrawUtil.drawNumber(graphics, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth,
				WorldScreen.instance.player.getMoney(), numberX, rowY + offset, Graphics.TOP | Graphics.LEFT);
		this.paintChildren(graphics, x, y);
		this.paintOverlay(graphics, x, y);
	}

	/**
	 * Keys 2, 5 and 8 are up, select and down.
	 */
	public final boolean handleKey(int key, int held) {
		switch (key) {
		case Canvas.KEY_NUM2:
			this.entryList.moveUp();
			this.updateDetail();
			break;
		case Canvas.KEY_NUM5:
			if (this.entryList.size() > 0) {
				Item selected;
				if ((selected = this.selectedItem()) != null) {
					// The selected entry must be an Enhancement or this cast throws.
					EnhanceDialog dialog = new EnhanceDialog(this.enhancedItem, (Enhancement) selected);
					LabelPanel panel = new LabelPanel(dialog, 0, 0,
							GameCore.screenWidth, GameCore.screenHeight);
					panel.runLoop();
					// Returning true closes this screen once the enhancement leaves the item full;
					// this cast assumes the item is an Enhanceable.
					if (((Enhanceable) this.enhancedItem).isFull()) {
						return true;
					}
				}
			}
			break;
		case Canvas.KEY_NUM8:
			this.entryList.moveDown();
			this.updateDetail();
			break;
		default:
			break;
		}

		// False keeps this screen open, including after an enhancement that leaves slots free.
		return false;
	}

	private Item selectedItem() {
		// The cast requires every list entry to be an Item.
		return this.entryList.size() == 0 ? null : (Item) this.entryList.getSelected();
	}

	/**
	 * With no selection the bar is cleared entirely; otherwise only the item is replaced and any
	 * previous text is kept.
	 */
	private void updateDetail() {
		Item selected;
		if ((selected = this.selectedItem()) == null) {
			this.detailPanel.setItem(null);
			this.detailPanel.setText(null);
		} else if (selected != null) {
			this.detailPanel.setItem(selected);
		}

	}
}
