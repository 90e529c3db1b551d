/*
 * Models a projectile of a BulletPattern: it takes the pattern's direction, side and animation,
 * moves by a per-step velocity built from the spell template's speed, and applies damage and
 * status to a Fighter it hits. Its action index runs in groups of three; updateState moves on to
 * the next group as each animation ends, and step moves the bullet only during actions 3–5.
 */
package unnamed;

////////////////////////////////////////////////////////////////////////////////////////////////战斗单位
public final class Bullet extends Mover {
	private BulletPattern owner = null;
	public byte state = 0;//0:初始态,1:击中,2:死亡

	/**
	 * After construction offsetX and offsetY hold the per-step velocity, not the spawn offset.
	 */
	public int offsetX = 0, offsetY = 0,timer  = 0;
	
    public Bullet(BulletPattern owner, int offsetX,int offsetY){
    	this(owner, offsetX, offsetY,0,0);
    }
    
	public Bullet(BulletPattern owner, int offsetX,int offsetY,int dir, int loops) {
		super((byte) 6);
		
		this.owner = owner;

		this.direction = owner.direction;
		side = owner.getSide();

		animation = owner.animation;
		setAction(dir, this.direction, loops);
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		setOffset(offsetX, offsetY);

		// Position uses the raw spawn offsets: the parameters hide the fields, which now hold the
		// velocity.
		x = owner.x+offsetX;
		y = owner.y+offsetY;
	}
	
	public final void updateState(){
		if(playback == null ){
			dispose();
			state = 2;
			return ;
		}
		
		playback.advance();
		
		if(!isAnimating())return;
		
		// When an animation ends, actions 0–2 lead to action 3 with owner.repeat as its loops, 3–5
		// lead to action 6, and anything higher sets state 2.
		switch(action / 3){
		case 0://待机
			setAction(3, direction, owner.repeat);
			break;
		case 1://移动
			setAction(6, direction,  0);
			break;
		default:
			playback = null;
			state = 2;
			break;
		}
	}

	public final void update(int originX, int originY) {
		updateState();
	}

	public final void setOffset(int offsetX, int offsetY) {
		// Only the sign of each requested offset is kept: with speed 4, an offset of -10 becomes
		// -4 and 0 stays 0.
		if(offsetX != 0 && owner != null && owner.spell.template != null)
			if(offsetX > 0)
				this.offsetX = owner.spell.template.getSpeed();
			else this.offsetX = -owner.spell.template.getSpeed();
		else this.offsetX = 0;
		
		if(offsetY != 0 && owner != null && owner.spell.template != null)
			if(offsetY > 0)
				this.offsetY = owner.spell.template.getSpeed();
			else this.offsetY = -owner.spell.template.getSpeed();
		else this.offsetY = 0;
	}

	public final void attack(Fighter target) {
		if (target == null)return;
		if (target.isDead()) return;
		
		switch(owner.spell.template.getHitMode()){
		case 1:
			state = 1;
			break;
		}
		
		int damage = 0,attack =0;
		if(!(owner.owner instanceof Fighter)) damage = 0;
		else{
			Fighter attacker =(Fighter) owner.owner;

			int statGap = attacker.getAverageStat(owner.spell.getStatType())-target.getStatDiff(owner.spell.getStatType());
			statGap = DrawUtil.clamp(statGap,100,-100);
			// E.g. base power 10, upgrade 2 and attacker priority 5 give 25; a stat gap of 20
			// makes 25*120/100 = 30, and a target priority of 40 leaves -10, which is raised to
			// 30/4 = 7.
			attack = (owner.spell.template.getBasePower()*owner.spell.getUpgradeLevel()+attacker.priority)*(statGap+100)/100;
			// the lower bound is a quarter of the attack before the defence is taken off
			int rest = attack - target.priority;
			if(target.kind == 2)
				damage = DrawUtil.clamp(rest,9999,attack/4);
			else damage = DrawUtil.clamp(rest,99999,attack/4);
		}
		
		// A damage of 0 is still passed on when the pattern's owner is not a Fighter.
		target.takeHit(this, damage,false);

		byte status = owner.spell.template ==null ?0:owner.spell.template.getStatus() ;
		if(status != 0) target.addStatus(status);
	}

	public final void step() {
		if(action / 3 != 1) return;
		x += offsetX;
		y +=offsetY ;
		
		if(action / 3 != 1) return;
		if (timer <= 0) setAction(6, direction,  0);
		timer-= owner.spell.template.getSpeed();
	}

	/**
	 * Moves the unit by step pixels a tick in the straight direction.
	 */
	public final void setSpeed(int dir, byte step) {
		this.offsetX = dir == 0 ? step : dir == 1 ? -step : 0;
		this.offsetY = dir == 2 ? step : dir == 3 ? -step : 0;
	}

	public final boolean canHit(Mover target) {
		return DrawUtil.rectsIntersect(this.x, this.y, this.width, this.height, target.x, target.y, target.width, target.height);
	}

}
