package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuyDialog extends Page {
	private ScrollText infoPanel = new ScrollText();
	private InfoTable detailList = new InfoTable();
	private Image moneyIcon = null;
	private Item target = null;
	
	private int iconAreaHeight = 0;
	private int padding = 2;



	public BuyDialog(final Item target_) {
		// StringTable 73 is the buy row and 74 the trade row. The key of the selected row picks
		// the branch in refreshInfo and handleKey.
		super(new StringBuffer().append(StringTable.get(74)).append(" ").append(target_.getName()).toString());
		target = target_;
		
		detailList.addItem(StringTable.get(73), new StringBuffer().append("").append(target.getValue()).toString());
		detailList.addItem(StringTable.get(74), new StringBuffer().append("").append(target.getTripleValue()).toString());
		detailList.addItem(StringTable.get(58), "");
	}

	public final void onShow() {
		
	}

	public final void layout() {
		moneyIcon = DrawUtil.loadImage ("/money.png");
		// The icon strip is tall enough for the larger of the money icon and the digit glyphs,
		// with padding above and below.
		iconAreaHeight = Math.max(moneyIcon.getHeight() , AssetLoader.greenNumbers.getHeight())+(padding <<1);
		
		int Y = 3 + iconAreaHeight ;
		
		Y += padding;
		setCursorY(Y);
		Y += PageLayout.spacing;
		
		if (detailList == null)
			detailList = new InfoTable();
		
		detailList.width = width-12;
		detailList.x = 3;
		detailList.y = Y;
		detailList.width = width-3;
		detailList.height = 3*DrawUtil.lineHeight + 6;
		addWidget(detailList);
		Y += detailList.height;
		
		
		setCursorY(Y);
		Y += PageLayout.spacing;

		if (infoPanel == null)
			infoPanel = new ScrollText();

		infoPanel.x = 3;
		infoPanel.y = Y+padding;

		infoPanel.width = width-6;
		infoPanel.height = height - Y-6;
		
		refreshInfo();
		addWidget(infoPanel);
		// refreshInfo runs again after add, so the text is set once the panel is attached. The
		// first call only matters if add reads the text.
		refreshInfo();
	}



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
			
			int x2 = x + Panel.borderOffsetX;
			int y2 = top+padding+(iconAreaHeight-moneyIcon.getHeight()>>1);
			p.drawImage(moneyIcon,x2,y2,Graphics.TOP | Graphics.LEFT);
			
			//钱
			y2 = top+padding+(iconAreaHeight-AssetLoader.greenNumbers.getHeight()>>1);
			x2 += moneyIcon.getWidth()+padding;
			DrawUtil.drawNumber(p,AssetLoader.greenNumbers,AssetLoader.greenNumberWidth,
					WorldScreen.instance.player.getMoney(),x2,y2,20);
		}
		

		super.paintChildren(p, x, y);
		paintOverlay(p, x, y);
	}

	private void refreshInfo() {
		StringBuffer str = new StringBuffer();

		// The buy row lists each material needed as owned / required, green when there is enough
		// and red when there is not.
		if (detailList.getSelectedText().equals(StringTable.get(73))) {
			str.append(StringTable.get(79));str.append(StringTable.get(80));
			str.append(": ");
			str.append(target.getValue());

			short [][]grid = null;
			if(target instanceof Weapon){
				grid = ((Weapon)target).getMaterials();
			}else if(target instanceof Armor){
				// Characters use getMaterials as their material list. Each row is {object id, required
				// count}.
				grid = ((Armor)target).getMaterials();
			}
			
			if(grid!=null && grid.length != 0) {
				str.append("\n");
				str.append(StringTable.get(79));
				str.append(StringTable.get(46));str.append(":");
				for(int i=0;i<grid.length;i++){
					int num = 0;
					Item it = AssetLoader.getObjectById (grid[i][0]);//得到素材
					short hasNum = grid[i][1];//数量
					ItemStack slot;
					if ((slot = WorldScreen.instance.findItemSlot(it)) != null) {
						num = slot.count;
					}
					
					str.append("\n");
					str.append(it.getName());str.append(": ");
					if( num >= hasNum ){
						str.append("#00A74C");
						str.append(num);str.append("#");
					}else{
						str.append("#ff0000");
						str.append(num);str.append("#");
					}
					str.append(" / ");str.append(hasNum);
				}
			}
		} else if (detailList.getSelectedText().equals(StringTable.get(74))) {
			str.append(StringTable.get(79));str.append(StringTable.get(80));
			str.append(": ");
			str.append(target.getTripleValue());

		}
		infoPanel.setText(str.toString ());
	}
	
	public final boolean handleKey(int key,int id) {
		switch (key) {
		case 50:
			detailList.moveUp();
			refreshInfo();
			break;

		case 56:
			detailList.moveDown();
			refreshInfo();
			break;

		case 53:
			// For a buy, the checks run in this order: money, then bag space, then every material.
			// Nothing is deducted until all of them pass.
			if (detailList.getSelectedText().equals(StringTable.get(73))) {
				if (target == null) return true;
				
					StringBuffer str = new StringBuffer();
					final PlayerState players = WorldScreen.instance.player;
					
					if (players.getMoney() < target.getValue()) {
						str.append(StringTable.get(80));
						str.append(StringTable.get(65));
						str.append(", ");
						str.append(StringTable.get(71));
						str.append(StringTable.get(73));
						str.append("! ");
						new MessagePopup(str.toString (), 2000L).runLoop();
						// If money is short, the purchase menu opens for item 1 and the dialog
						// stays open.
						PurchaseMenu.purchaseItem(1, true);
						return false;
					}

					if (!WorldScreen.instance.isInventoryFull(target)) {
						short [][]grid = null;
						if(target instanceof Weapon){
							grid = ((Weapon)target).getMaterials();
						}else if(target instanceof Armor){
							grid = ((Armor)target).getMaterials();
						}
						if(grid!=null && grid.length != 0) {
							for(int i=0;i<grid.length;i++){
								Item it = AssetLoader.getObjectById (grid[i][0]);//得到素材
								short hasNum = grid[i][1];//数量
								ItemStack slot = WorldScreen.instance.findItemSlot(it);
								if (slot == null) {
									str.append(StringTable.get(70));
									str.append(" ");
									str.append("#ff0000");str.append(it.getName());str.append("#");
									str.append(" ");str.append(StringTable.get(46));
									str.append(", ");
									str.append(StringTable.get(71));str.append(StringTable.get(73));
									str.append("! ");
									new MessagePopup(str.toString (), 2000L).runLoop();
									return false;
								}
								
								if(slot.count < hasNum){
									str.append(StringTable.get(70));
									str.append(" ");
									str.append("#ff0000");str.append(it.getName());
									str.append(" x");str.append((hasNum - slot.count ));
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
						// If the bag is full, the purchase menu opens for item 8, unless
						// itemFourBought is already set.
						if (!PurchaseMenu.itemFourBought) {
							PurchaseMenu.purchaseItem(8, true);
						}
						return false;
					}
					
					//扣钱
					players.addGold(-target.getValue());
					
					//消耗素材
					short [][]grid = null;
					if(target instanceof Weapon){
						grid = ((Weapon)target).getMaterials();
					}else if(target instanceof Armor){
						grid = ((Armor)target).getMaterials();
					}
					if(grid!=null && grid.length != 0) {
						for(int i=0;i<grid.length;i++){
							Item it = AssetLoader.getObjectById (grid[i][0]);//得到素材
							short hasNum = grid[i][1];//数量
							ItemStack slot = WorldScreen.instance.findItemSlot(it);
							// Each slot is present with enough items because of the checks above.
							// An emptied slot is removed from the bag.
							slot.count -= hasNum;
							
							if(slot.count <= 0){
								WorldScreen.instance.removeItemSlot(slot);
							}
						}	
					}
					
					// The item is fetched again by id, so the bag receives the resolved object
					// rather than the dialog's own object.
					target = AssetLoader.getResolvedObject(target.getItemId());
					WorldScreen.instance.addItem(target, 1);
					// The counter is capped at the int maximum, but buyCount+1 has already
					// overflowed there, so the cap never comes into effect.
					players.buyCount = Math.min(players.buyCount+1, 0x7fffffff);
					
					str.append(StringTable.get(74));
					str.append(StringTable.get(81));
					str.append("! ");
					new MessagePopup(str.toString (), 2000L).runLoop();
					return true;
			} else if (detailList.getSelectedText().equals(StringTable.get(74))) {
				if (target == null)
					return true;
					StringBuffer str = new StringBuffer();
					final PlayerState players = WorldScreen.instance.player;
					
					if (players.getMoney() < target.getTripleValue()) {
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

					// A trade costs only the trade price and uses no materials.
					if (!WorldScreen.instance.isInventoryFull(target)) {
						players.addGold(-target.getTripleValue());
						target = AssetLoader.getResolvedObject(target.getItemId());
						
						WorldScreen.instance.addItem(target, 1);
						players.tradeCount = Math.min(players.tradeCount+1, 0x7fffffff);
						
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
				return true;
			}

		// Keys 50 and 56 fall through to here and return false, which keeps the dialog open.
		default:
			break;
		}
		
		return false;
	}
}
