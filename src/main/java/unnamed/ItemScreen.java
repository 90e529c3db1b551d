/*
 * A page that sells inventory items for gold. layout loads the coin icon and builds three areas: a
 * header row showing the player's money, a scrolling list of item stacks, and a fixed 51-pixel
 * detail panel. The list is filled with the world's items of five type codes. The detail panel
 * follows the list cursor whenever it moves or the list is reloaded. The confirm key opens a modal
 * amount dialog that draws straight to the frame buffer, adds the price as gold, removes the sold
 * count and reloads the list. layout must run before paint, handleKey or onExit, because they use
 * the panels and icon without null checks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameCore;

public final class ItemScreen extends Page
{
	private ItemDetailPanel detailPanel;
	private ListPanel itemList;
	private Image coinIcon;
	/**
	 * Height of the money row: the taller of the coin icon and the digit strip, plus padding above
	 * and below; set by layout.
	 */
	private int rowHeight;
	private int padding;

	public ItemScreen()
	{
		super( StringTable.get( 0x4b ) );

		detailPanel = null;
		itemList = null;
		coinIcon = null;
		rowHeight = 0;
		padding = 2;
	}

	public final void onShow()
	{
	}

	private void refreshItems()
	{
		if (itemList != null)
		{
// The list is refilled from scratch. If a sale shrinks it, the old cursor is clamped to the new
// last index, e.g. cursor 4 with 3 entries left becomes 2. An empty list keeps its old cursor,
// which getSelectedItem guards against by checking the size.
byte[] types = { 1, 3, 9, 10, 7 };
			itemList.setItems( WorldScreen.instance.findItemsOfTypes( types ) );

			final int cursor = itemList.getCursor();
			if (itemList.size() != 0)
			{
				itemList.setCursor( Math.min( cursor, itemList.size() - 1 ) );
			}
		}


		// Guarded because layout calls refreshItems before the detail panel is created on the
		// first layout.
		if( detailPanel != null )
		{
			updateDetailPanel();
		}

	}

	/**
	 * Assumes layout has run. Both panels are dereferenced without null checks.
	 */
	public final void onExit()
	{
		coinIcon = null;
		detailPanel.release();
		detailPanel = null;
		itemList.dispose();
		itemList = null;
	}

	public final void layout()
	{
		coinIcon = DrawUtil.loadImage( "/money.png" );
		rowHeight = Math.max( coinIcon.getHeight(), AssetLoader.greenNumbers.getHeight() );
		// With a 12-pixel coin, 10-pixel digits and padding 2 the row is 12 + 4 = 16, and the
		// divider lands at 3 + 16 + 2 = 21.
		rowHeight += padding << 1;
		int layoutY = 3 + rowHeight + padding;
		addDivider( layoutY );
		layoutY += PageLayout.spacing;


		if (itemList == null)
		{
			itemList = new ListPanel();
		}


		itemList.x = 0;
		itemList.y = layoutY;
		itemList.width = width;
		// The list takes all remaining height except the 51 pixels given to the detail panel and
		// one divider spacing.
		itemList.height = (height - layoutY - 51) - PageLayout.spacing;
		itemList.cursorVisible = true;
		itemList.viewMode = 2;

		refreshItems();
		addWidget( itemList );

		layoutY += itemList.height;
		addDivider( layoutY );
		layoutY += PageLayout.spacing;


		if (detailPanel == null)
		{
			detailPanel = new ItemDetailPanel();
		}

		// Inset 3 pixels on each side, just under the second divider, filling the 51 pixels
		// reserved above.
		detailPanel.initLayout( 3, layoutY, width - 6, 51 );
		detailPanel.visible = true;
		addWidget( detailPanel );
		updateDetailPanel();
	}

	public final void paint( Graphics g, int x, int y )
	{
Panel.drawGradient( g, Colors.gradientColors[0], Colors.gradientColors[1], x, y, width, height );
		// The header band is rowHeight + 4 * padding tall; the coin and money digits are drawn
		// inside it from 3 + padding pixels down.
		Panel.fillRect( g, Colors.panelColors[1], x, y, width, rowHeight + (padding << 2) );

		int coinX = x + Panel.borderOffsetX;
		int textY = y + 3 + padding;

		// Shift binds looser than minus, so this is (rowHeight - iconHeight) / 2, centring the
		// icon in the row: 16 - 12 gives an offset of 2.
		int coinY = rowHeight - coinIcon.getHeight() >> 1;
		g.drawImage( coinIcon, coinX, textY + coinY, Graphics.LEFT | Graphics.TOP );

		int countY = rowHeight - AssetLoader.greenNumbers.getHeight() >> 1;
		coinX += coinIcon.getWidth() + padding;
		DrawUtil.drawNumber( g, AssetLoader.greenNumbers, AssetLoader.greenNumberWidth, WorldScreen.instance.player.getMoney(), coinX, textY + countY, Graphics.LEFT | Graphics.TOP );


		// Children and overlay are painted after the header so they appear on top of it.
		super.paintChildren( g, x, y );
		paintOverlay( g, x, y );
	}

	private ItemStack getSelectedItem()
	{
		// An empty list has no valid selection, so null is returned without asking the list.
		if (itemList.size() == 0)
		{
			return null;
		}
		return (ItemStack)itemList.getSelected();
	}

	private void updateDetailPanel()
	{
		ItemStack stack;
		// With no selection, both the item and the text are cleared. A stack whose item is null
		// leaves the panel showing what it had.
		if ((stack = getSelectedItem()) == null)
		{
			detailPanel.setItem( null );
			detailPanel.setText( null );
		}
		else if (stack.item != null)
		{
			detailPanel.setItem( stack.item );
		}

	}

	public final boolean handleKey( int key, int held )
	{
		ItemStack stack;

		switch (key)
		{
			case Canvas.KEY_NUM2: // 上
				itemList.moveUp();
				updateDetailPanel();
				break;
			case Canvas.KEY_NUM5: // 确定
			{

				// The dialog's amount starts at 1 and is bounded by the stack's count. Its price
				// is amount times the item's half value, recomputed every frame.
				if( itemList.size() > 0 && (stack = getSelectedItem()) != null )
				{
					final StringBuffer nameBuffer = new StringBuffer();

					int maxCount = stack.count;
					int nameRowHeight = Math.max( DrawUtil.lineHeight, 14 );
					int boxWidth = owner.width - (Panel.borderOffsetX << 1);
					// Three text rows of lineHeight + 2 plus 6 pixels of margin, e.g. lineHeight
					// 12 gives 48; the box is centred in the owner.
					int boxHeight = (DrawUtil.lineHeight + 2) * 3 + 6;
					int boxX = owner.x + (owner.width - boxWidth) / 2;
					int boxY = owner.y + (owner.height - boxHeight) / 2;

					nameBuffer.delete( 0, nameBuffer.length() );
					nameBuffer.append( stack.item.getName() );

					// Width of the label: a 14-pixel icon, the padding, and the name's text width.
					// It is used to centre icon and name together.
					int labelWidth = DrawUtil.defaultFont.stringWidth( nameBuffer.toString() ) + (14 + padding);
					int innerWidth = boxWidth - 6;

					Graphics g = GameCore.frameGraphics;
					int amount = 1;
					int price = 1 * stack.item.getHalfValue();
					int tick = 0;

					// Amount selection dialog; runs until confirmed or cancelled
					while( true )
					{
						// Each pass reads one key, updates the amount, redraws the whole dialog
						// into the frame buffer and flushes it. tick cycles 0..19 and drives the
						// arrow wobble.
						tick = (tick + 1) % 20;
						long startFrame = System.currentTimeMillis();

						switch (GameCore.takeKey())
						{
							// Key code -7 leaves the dialog and the page without selling anything.
							case -7:
								return false;
							case Canvas.KEY_NUM2:
								amount = DrawUtil.clampToRange( amount + 10, maxCount, amount );
								break;
							case Canvas.KEY_NUM4:
								// Stepping down wraps: from 1 the amount goes to maxCount, e.g. 5.
								// Stepping up from 5 wraps back to 1 in the case below.
								if( --amount <= 0 )
								{
									amount = maxCount;
									break;
								}
								if( amount > maxCount ) amount = 1;
								break;
							case Canvas.KEY_NUM5:
							{
								if( amount == 0 ) break;

								// On confirm, the price is passed to addGold, the items are
								// removed, and the list and detail panel are rebuilt before the
								// toast.
								WorldScreen.instance.player.addGold( price );
								WorldScreen.instance.removeItemCount( stack.item, amount );
								updateDetailPanel();
								// refreshItems reloads the list, clamps the cursor and updates the
								// detail panel again from the new selection.
								refreshItems();

								StringBuffer message;
								(message = new StringBuffer()).append( stack.item.getName() );
								message.append(" x");
								message.append(amount);
								message.append(" ");
								message.append(StringTable.get( 75 ));
								message.append(StringTable.get( 81 ));
								message.append("! ");
								// The toast runs its own blocking loop before the page returns.
								new MessagePopup(message.toString(), 2000L).runLoop();
								return false;
							}
							case Canvas.KEY_NUM6:
								if( ++amount <= 0 )
								{
									amount = maxCount;
									break;
								}
								if( amount > maxCount ) amount = 1;
								break;
							case Canvas.KEY_NUM8:
								amount = DrawUtil.clampToRange( amount - 10, amount, 1 );
								break;
							default:
								break;
						} // switch

						// e.g. amount 3 with half value 20 gives 60, the gold that confirm adds.
						price = amount * stack.item.getHalfValue();

						Panel.drawGradient( g, Colors.gradientColors[0], Colors.gradientColors[1], boxX, boxY, boxWidth, boxHeight );

						int rowY = boxY + 3;
						Panel.drawFramedBorder( g, Colors.frameColors, boxX, rowY, boxWidth, nameRowHeight );

						// (innerWidth - labelWidth) / 2 centres icon and name: an inner width of
						// 194 with a label of 80 puts the icon 57 pixels in.
						int iconX = innerWidth - labelWidth >> 1;
						Item.drawIcon( g, stack.item, boxX + iconX, rowY + ( nameRowHeight - 14 >> 1 ), Graphics.TOP | Graphics.LEFT );

						int nameX = iconX + (14 + padding);
						int nameY = nameRowHeight - DrawUtil.lineHeight >> 1;
						TextDraw.drawText( g, Colors.textColor, Colors.shadowColor, stack.item.getName(), boxX + nameX, rowY + nameY, Graphics.TOP | Graphics.LEFT );

						int priceY = rowY + (DrawUtil.lineHeight + 2);
						TextDraw.drawText( g, Colors.hintColor, Colors.hintShadow, new StringBuffer().append(price).append(" ").append( StringTable.get( 31 ) ).toString(), boxX + ( boxWidth >> 1 ), priceY, Graphics.TOP | Graphics.HCENTER );

						int amountRowY = priceY + (DrawUtil.lineHeight + 2);
						Panel.drawFramedBorder( g, Colors.frameColors, boxX, amountRowY, boxWidth, DrawUtil.lineHeight + 2 );

						int amountY = amountRowY + (( DrawUtil.lineHeight >> 1 ) + 1);
						DrawUtil.drawNumber( g, AssetLoader.fontImage, AssetLoader.fontSize, amount, boxX + (boxWidth >> 1), amountY, Graphics.HCENTER | Graphics.VCENTER );

						// tick >> 2 runs 0..4, so each arrow drifts up to 4 pixels toward its box
						// edge over a cycle.
						DrawUtil.drawWholeImage( g, AssetLoader.arrowImage, Sprite.TRANS_NONE, boxX + 3 + 5 - ( tick >> 2 ), amountY, Graphics.LEFT | Graphics.VCENTER );
						DrawUtil.drawWholeImage( g, AssetLoader.arrowImage, Sprite.TRANS_MIRROR, boxX + boxWidth - 3 - 5 + ( tick >> 2 ), amountY, Graphics.RIGHT | Graphics.VCENTER );

						// The outer frame is drawn last so it sits over the gradient and the rows.
						Panel.drawFramedBorder( g, Colors.panelColors, boxX, boxY, boxWidth, boxHeight );

						GameCore.instance.flushGraphics();

						// Frames are paced to about 55 ms: a 20 ms frame sleeps 35 ms, and any
						// frame over 50 ms still sleeps the 5 ms minimum.
						DrawUtil.sleep( Math.max( 5L, 55L - (System.currentTimeMillis() - startFrame) ) );
					}
				}

				break;
			}
			case Canvas.KEY_NUM8: // 下
				itemList.moveDown();
				updateDetailPanel();
				break;
			default:
				break;
		}
		// Every key path reports false.
		return false;
	}
}
