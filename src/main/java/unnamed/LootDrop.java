/*
 * Animates an item dropped by a defeated enemy until it is collected or expires. State 1 is the
 * thrown arc, 0 is resting on the ground and 2 is flying to a collector; onUpdate moves between
 * them, and draw blinks the icon late in the rest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LootDrop extends DamageText implements GameConstants {
	private Item item = null;

	public byte state = 1;

	private Positioned chaseTarget = null;

	private int stateTicks = 0;

	/**
	 * Starts at a random spread around the given point with an upward kick. The sideways speed
	 * points right when towardX lies right of x.
	 */
	public LootDrop(Item item, int x, int y, int towardX, int towardY) {
		super((byte) 8);
		this.item = item;
		this.x = x + DrawUtil.randomSigned(8);
		this.y = y + DrawUtil.randomSigned(16);
		this.velocityY = -DrawUtil.randomInRange(4, 8);
		this.baseY = this.y;
		this.phase = 1;
		this.velocityX = -DrawUtil.randomInRange(1, 3);
		if (towardX > x) {
			this.velocityX = -this.velocityX;
		}
		this.width = 14;
		this.height = 14;
	}

	public final void draw(Graphics g, int x, int y) {
		if (item != null && item.icon != -1) {
			// After 216 resting ticks the icon is skipped every fourth tick, blinking until
			// disposal at 324.
			if (this.state != 0 || this.stateTicks <= 216 || this.stateTicks % 4 != 0) {
				Item.drawIcon(g, item, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	public final void onUpdate(int x, int y) {
		switch (this.state) {
		case 1:
			if (this.reachedEnd()) {
				this.state = 0;
			} else if (!WorldScreen.instance.map.isWalkable(this.getTileX(), this.baseY / 16)) {
				this.velocityX = -this.velocityX;
			}
			break;
		case 0:
			if (!Pause.isPaused()) {
				// The player is checked first; the pet is tried only when the player is not in
				// reach and the pet is active.
				if (!this.tryChase(WorldScreen.instance.player)) {
					if (WorldScreen.instance.pet != null && WorldScreen.instance.pet.isActive()) {
						this.tryChase(WorldScreen.instance.pet);
					}
				}
				if (this.state == 0) {
					this.stateTicks++;
					if (this.stateTicks >= 324) {
						this.dispose();
						break;
					}
				}
			}
			break;
		case 2:
			if (this.chaseTarget != null) {
				int tx = this.chaseTarget.x + (this.chaseTarget.width - this.width) / 2;
				
				int ty = this.chaseTarget.y + (this.chaseTarget.height - this.height) / 2;
				
				this.x = DrawUtil.approachStep(this.x, tx, 5, 2);
				
				this.y = DrawUtil.approachStep(this.y, ty, 5, 2);
				
				// Arrival needs both coordinates equal to the collector's centred position.
				// Consumables apply at once; if the inventory is full, a tip is shown and the item
				// is lost; otherwise addItem reports its result in a tip.
				if (this.x == tx && this.y == ty) {
					int result;
					if (this.item instanceof ConsumableItem && ((ConsumableItem)this.item).isConsumable()) {
						((ConsumableItem)this.item).applyEffects(WorldScreen.instance.player, true);
						this.dispose();
					} else if (WorldScreen.instance.isInventoryFull(this.item)) {
						StringBuffer buffer = new StringBuffer();
						buffer.append(StringTable.get(68));
						buffer.append(StringTable.get(69));
						buffer.append("!");
						WorldScreen.setTip(buffer.toString());
						this.dispose();
					} else {
						if ((result = WorldScreen.instance.addItem(this.item, 1)) < 0) {
							WorldScreen.queueTip(this.item.getName() + WorldScreen.errorText(result), true);
						} else {
							WorldScreen.queueTipDefault(this.item.getName() + " +" + 1);
						}
						this.dispose();
					}
				}
			}
			break;
		}
	}

	private boolean tryChase(Positioned target) {
		if (target == null) {
			return false;
		}
		int centerX = target.x + target.width / 2;
		int centerY = target.y + target.height / 2;
		// Pickup reach is 40 pixels between centres, since 1600 is 40 squared.
		if (DrawUtil.squaredDistance(this.x + this.width / 2, this.y + this.height / 2, centerX, centerY) < 1600) {
			this.chaseTarget = target;
			this.state = 2;
			return true;
		} else {
			return false;
		}
	}
}
