/*
 * Shows a purchase dialog for one item: a header with the player's money, a three-row list of
 * purchase options, and a scrolling text panel that describes the selected row. Keys 2 and 8 move
 * the selection and rebuild the text through refreshInfo, and key 5 buys with the selected option.
 * The single-price option charges getValue and, for a Weapon or Armor, also consumes its material
 * list. The triple-price option charges getTripleValue and needs no materials. Both options refuse
 * with a popup when money or inventory space is short, and on success they add the resolved item
 * to the inventory.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuyDialog extends Page {
	private ScrollText infoPanel = new ScrollText();
	private InfoTable detailList = new InfoTable();
	private Image moneyIcon = null;
	private Item target = null;
	
	/**
	 * Height of the money header area; layout sets it and paint uses it to centre the icon and the
	 * digits.
	 */
	private int iconAreaHeight = 0;
	private int padding = 2;



	/**
	 * The row labels double as keys: refreshInfo and handleKey compare the selected text with
	 * strings 73 and 74, so row 58 matches neither.
	 */
	public BuyDialog(final Item item) {
		super(new StringBuffer().append(StringTable.get(74)).append(" ").append(item.getName()).toString());
		target = item;
		
		detailList.addItem(StringTable.get(73), new StringBuffer().append("").append(target.getValue()).toString());
		detailList.addItem(StringTable.get(74), new StringBuffer().append("").append(target.getTripleValue()).toString());
		detailList.addItem(StringTable.get(58), "");
	}

	public final void onShow() {
		
	}

	public final void layout() {
		moneyIcon = DrawUtil.loadImage ("/money.png");
		// E.g. a 12 px icon and 11 px digits with padding 2 give a 16 px header area.
		iconAreaHeight = Math.max(moneyIcon.getHeight() , AssetLoader.greenNumbers.getHeight())+(padding <<1);
		
		int y = 3 + iconAreaHeight ;
		
		// The header stacks a 3 px top margin, the header area and the padding, followed by a
		// divider and then the list.
		y += padding;
		addDivider(y);
		y += PageLayout.spacing;
		
		if (detailList == null)
			detailList = new InfoTable();
		
		detailList.x = 3;
		detailList.y = y;
		detailList.width = width-3;
		// Three text rows plus 6 px of margin.
		detailList.height = 3*DrawUtil.lineHeight + 6;
		addWidget(detailList);
		y += detailList.height;
		
		
		addDivider(y);
		y += PageLayout.spacing;

		if (infoPanel == null)
			infoPanel = new ScrollText();

		infoPanel.x = 3;
		infoPanel.y = y+padding;

		infoPanel.width = width-6;
		// The info panel takes all the remaining height, down to 6 px above the bottom edge.
		infoPanel.height = height - y-6;
		
		refreshInfo();
		addWidget(infoPanel);
		refreshInfo();
	}



	/**
	 * Releases the icon and the item; after this, key 5 on a price row returns true without
	 * buying.
	 */
	public final void onExit() {
		moneyIcon = null;
		target = null;
	}

	public final void paint(final Graphics p, final int x, final int y) {
		Panel.drawGradient(
				p, Colors.fieldColors[0], Colors.fieldColors[1],
				x, y, width, height
				);
		
		if(moneyIcon != null){
			final int top = y + 3;
			Panel.fillRect(p, Colors.frameColors[1], x + 3, y, width,
					(padding<<2)+iconAreaHeight);
			
			int drawX = x + Panel.borderOffsetX;
			// Centres the icon in the header area: with an area of 16 and an icon of 12, it starts
			// 2 px below top+padding.
			int drawY = top+padding+(iconAreaHeight-moneyIcon.getHeight()>>1);
			p.drawImage(moneyIcon,drawX,drawY,Graphics.TOP | Graphics.LEFT);
			
			//钱
			drawY = top+padding+(iconAreaHeight-AssetLoader.greenNumbers.getHeight()>>1);
			drawX += moneyIcon.getWidth()+padding;
			// Money is read from the player on every paint, so a purchase shows up on the next
			// redraw.
			DrawUtil.drawNumber(p,AssetLoader.greenNumbers,AssetLoader.greenNumberWidth,
					WorldScreen.instance.player.getMoney(),drawX,drawY,Graphics.TOP | Graphics.LEFT);
		}
		

		super.paintChildren(p, x, y);
		paintOverlay(p, x, y);
	}

	private void refreshInfo() {
		StringBuffer str = new StringBuffer();

		if (detailList.getSelectedText().equals(StringTable.get(73))) {
			str.append(StringTable.get(79));str.append(StringTable.get(80));
			str.append(": ");
			str.append(target.getValue());

			short [][]materials = null;
			if(target instanceof Weapon){
				materials = ((Weapon)target).getMaterials();
			}else if(target instanceof Armor){
				// Armour has a material list too. Each row is {object id, required
				// count}.
				materials = ((Armor)target).getMaterials();
			}
			
			if(materials!=null && materials.length != 0) {
				str.append("\n");
				str.append(StringTable.get(79));
				str.append(StringTable.get(46));str.append(":");
				// The owned count stays 0 when no inventory stack holds the material.
				for(int i=0;i<materials.length;i++){
					int owned = 0;
					Item material = AssetLoader.getObjectById (materials[i][0]);//得到素材
					short needed = materials[i][1];//数量
					ItemStack stack;
					if ((stack = WorldScreen.instance.findItemSlot(material)) != null) {
						owned = stack.count;
					}
					
					str.append("\n");
					str.append(material.getName());str.append(": ");
					// Enough owned stock gets one colour tag and a shortfall gets the other; with
					// 2 owned of 3 needed, the line reads name: #ff0000 2# / 3.
					if( owned >= needed ){
						str.append("#00A74C");
						str.append(owned);str.append("#");
					}else{
						str.append("#ff0000");
						str.append(owned);str.append("#");
					}
					str.append(" / ");str.append(needed);
				}
			}
		} else if (detailList.getSelectedText().equals(StringTable.get(74))) {
			str.append(StringTable.get(79));str.append(StringTable.get(80));
			str.append(": ");
			str.append(target.getTripleValue());

		}
		infoPanel.setText(str.toString ());
	}
	
	public final boolean handleKey(int key,int held) {
		switch (key) {
		case Canvas.KEY_NUM2:
			detailList.moveUp();
			refreshInfo();
			break;

		case Canvas.KEY_NUM8:
			detailList.moveDown();
			refreshInfo();
			break;

		case Canvas.KEY_NUM5:
			// Single-price purchase: each check below returns false with a popup before anything
			// is taken, so a refused purchase leaves gold and stacks unchanged.
			if (detailList.getSelectedText().equals(StringTable.get(73))) {
				if (target == null) return true;
				
					StringBuffer str = new StringBuffer();
					final PlayerState player = WorldScreen.instance.player;
					
					if (player.getMoney() < target.getValue()) {
						str.append(StringTable.get(80));
						str.append(StringTable.get(65));
						str.append(", ");
						str.append(StringTable.get(71));
						str.append(StringTable.get(73));
						str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						PurchaseMenu.purchaseItem(1, true);
						return false;
					}

					// Materials are checked only here, when there is room; every row must have a
					// stack with at least the needed count.
					if (!WorldScreen.instance.isInventoryFull(target)) {
						short [][]materials = null;
						if(target instanceof Weapon){
							materials = ((Weapon)target).getMaterials();
						}else if(target instanceof Armor){
							materials = ((Armor)target).getMaterials();
						}
						if(materials!=null && materials.length != 0) {
							for(int i=0;i<materials.length;i++){
								Item material = AssetLoader.getObjectById (materials[i][0]);//得到素材
								short needed = materials[i][1];//数量
								ItemStack stack = WorldScreen.instance.findItemSlot(material);
								if (stack == null) {
									str.append(StringTable.get(70));
									str.append(" ");
									str.append("#ff0000");str.append(material.getName());str.append("#");
									str.append(" ");str.append(StringTable.get(46));
									str.append(", ");
									str.append(StringTable.get(71));str.append(StringTable.get(73));
									str.append("! ");
									new MessagePopup(str.toString (), 2000L).runLoop();
									return false;
								}
								
								if(stack.count < needed){
									str.append(StringTable.get(70));
									str.append(" ");
									str.append("#ff0000");str.append(material.getName());
									// Reports the shortfall: 5 needed with 2 owned shows x3.
									str.append(" x");str.append((needed - stack.count ));
									str.append("#");
									str.append(" ");str.append(StringTable.get(46));
									str.append(", ");
									str.append(StringTable.get(71));str.append(StringTable.get(73));
									str.append("! ");
									new MessagePopup(str.toString (), 2000L).runLoop();
									return false;
								}
								
							}	
						}
					}else {
						str.append(StringTable.get(68));
						str.append(StringTable.get(69));str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						if (!PurchaseMenu.itemFourBought) {
							PurchaseMenu.purchaseItem(8, true);
						}
						return false;
					}
					
					//扣钱
					player.addGold(-target.getValue());
					
					//消耗素材
					short [][]materials = null;
					if(target instanceof Weapon){
						materials = ((Weapon)target).getMaterials();
					}else if(target instanceof Armor){
						materials = ((Armor)target).getMaterials();
					}
					if(materials!=null && materials.length != 0) {
						for(int i=0;i<materials.length;i++){
							Item material = AssetLoader.getObjectById (materials[i][0]);//得到素材
							short needed = materials[i][1];//数量
							ItemStack stack = WorldScreen.instance.findItemSlot(material);
							// The stack is looked up again and, by the check loop above, exists
							// with enough count; a stack that drops to 0 is removed from the
							// inventory.
							stack.count -= needed;
							
							if(stack.count <= 0){
								WorldScreen.instance.removeItemSlot(stack);
							}
						}	
					}
					
					// The field now refers to the object resolved by AssetLoader, and that object
					// is what gets added.
					target = AssetLoader.getResolvedObject(target.getItemId());
					WorldScreen.instance.addItem(target, 1);
					player.buyCount = Math.min(player.buyCount+1, Integer.MAX_VALUE);
					
					str.append(StringTable.get(74));
					str.append(StringTable.get(81));
					str.append("! ");
					new MessagePopup(str.toString (), 2000L).runLoop();
					return true;
			} else if (detailList.getSelectedText().equals(StringTable.get(74))) {
				if (target == null)
					return true;
					StringBuffer str = new StringBuffer();
					final PlayerState player = WorldScreen.instance.player;
					
					// Triple-price purchase: the same money and space checks as above, but against
					// getTripleValue and with no materials.
					if (player.getMoney() < target.getTripleValue()) {
						str.append(StringTable.get(80));
						str.append(StringTable.get(65));
						str.append(", ");
						str.append(StringTable.get(71));
						str.append(StringTable.get(73));
						str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						PurchaseMenu.purchaseItem(1, true);
						return false;
					}

					if (!WorldScreen.instance.isInventoryFull(target)) {
						player.addGold(-target.getTripleValue());
						target = AssetLoader.getResolvedObject(target.getItemId());
						
						WorldScreen.instance.addItem(target, 1);
						player.tradeCount = Math.min(player.tradeCount+1, Integer.MAX_VALUE);
						
						str.append(StringTable.get(74));
						str.append(StringTable.get(81));
						str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						return true;
					}else{
						str.append(StringTable.get(68));
						str.append(StringTable.get(69));str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						if (!PurchaseMenu.itemFourBought) {
							PurchaseMenu.purchaseItem(8, true);
						}
						return false;
					}
			} else {
				// Any other row, such as the empty row 58, returns true without buying.
				return true;
			}

		// Keys 2 and 8 fall through to here and return false, which keeps the dialog open.
		default:
			break;
		}
		
		return false;
	}
}
