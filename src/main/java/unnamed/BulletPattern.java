/*
 * Builds one cast of a skill as a set of Bullet objects. It arranges them by the template's
 * pattern and releases them according to the template's shot type. A constructor fixes the origin
 * and facing, then setup sizes the bullets array and places every bullet at an offset from that
 * origin. Once per frame, update adds bullets to the world overlay on a schedule keyed to tick and
 * moves or steers them. isAnimating reports true once no bullet has state 0; after clearBullets
 * nulls the array, update, updateMovement, hitTarget and refresh return at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BulletPattern extends Mover implements GameConstants {
    /**
     * The caster. Its kind selects branches in the constructors, in setup and in followOwner, and
     * its death makes isAnimating clear every bullet.
     */
    public Mover owner = null;
    public Skill spell = null;
    /**
     * Slot 0 holds the extra centre bullet when startOffset is 1; the pattern's bullets follow
     * from startOffset on.
     */
    private Bullet[] bullets = null;
    /**
     * The meaning depends on the phase. After setup it is bullets per group (the whole array for
     * pattern 6); during update it counts released or following bullets.
     */
    private int bulletCount = 0;
    /**
     * Counts update calls from 0 and drives every release schedule.
     */
    private int tick = 0;
    private boolean aimed = false;
    /**
     * For aimed casts, the pixel point that setVelocity steers toward. For kind-2 owners, the
     * owner position last seen by followOwner. For pattern 7, a tile coordinate chosen by
     * relocate.
     */
    private int targetX, targetY;
    private int startOffset;

    /**
     * Stays -1 unless the template has a nonzero interval and shot type 1; then it is count * 16
     * and is used as the bullets' timer.
     */
    private int delay = -1;
    public int repeat = 0;
    private byte pattern;
    /**
     * Doubled, this gives the spacing between successive bullets along the facing direction.
     */
    private int speed = 0;

    public BulletPattern(final Skill spell, final Mover owner, final int x, final int y) {
        super(spell.template.getEffectName());
        this.owner = owner;
        // An aimed shot cast by anyone other than the player starts at the owner and flies toward
        // the given point; otherwise the bullets appear at that point.
        if (spell.template.getShotType() == 1 && WorldScreen.instance.player != owner) {
            this.aimed = true;
            this.targetX = x;
            this.targetY = y;
            this.x = owner.x;
            this.y = owner.y;
        } else {
            this.x = x;
            this.y = y;
        }
        this.setup(spell, owner);
    }

    public BulletPattern(final Skill spell, final Mover owner) {
        super(spell.template.getEffectName());
        final Positioned player = WorldScreen.instance.player;
        this.direction = owner.direction;
        if (owner.kind == 3) {
            switch (spell.template.getShotType()) {
            case 1:
                // Aiming is set only when the template has a nonzero interval and the effect's
                // animation type is nonzero.
                if (spell.template.getInterval() != 0 && Mover.animationType(spell.template.getEffectName()) != 0) {
                    this.aimed = true;
                    this.targetX = player.x;
                    this.targetY = player.y;
                }
                this.x = owner.x;
                this.y = owner.y;
                break;
            case 2:
                this.x = player.x;
                this.y = player.y;
                this.direction = 3;
                break;
            default:
                this.x = owner.x;
                this.y = owner.y;
                break;
            }
            this.direction = owner.directionTo(WorldScreen.instance.player.x, WorldScreen.instance.player.y);
        } else {
            this.x = owner.x;
            this.y = owner.y;
            // Non-kind-3 owners get a target equal to the origin, so followOwner's first shift is
            // only the owner's movement since construction.
            this.targetX = this.x;
            this.targetY = this.y;
        }
        this.setup(spell, owner);
    }

    /**
     * The order matters: speed must be set before step is derived, and startOffset must be fixed
     * before the arrays are sized, because every index below adds it.
     */
    private void setup(final Skill spell, final Mover owner) {
        this.spell = spell;
        this.owner = owner;
        this.speed = spell.template.getSpeed();
        this.init();
        final byte timingMode = this.spell.template.getTimingMode();
        final byte shotType = this.spell.template.getShotType();
        // repeat becomes interval - 1 for timing mode 3 or shot type 2, and -1 for shot type 1
        // with a positive interval. Otherwise it keeps its initial 0.
        if (timingMode == 3 || shotType == 2) {
            this.repeat = this.spell.template.getInterval() - 1;
        } else if (this.spell.template.getInterval() > 0 && shotType == 1) {
            this.repeat = -1;
        }
        this.tick = 0;
        int startX = 0;
        int startY = 0;
        int velocityX = 0;
        int velocityY = 0;
        this.startOffset = 0;
        boolean withCenter = false;
        // decides whether slot 0 holds an extra bullet at the origin
        centerCheck:
        {
            if (this.owner.kind != 2) {
                switch (this.spell.template.getShotType()) {
                case 1:
                    withCenter = (this.spell.template.getInterval() <= 0);
                    break centerCheck;
                case 2:
                case 5:
                    withCenter = false;
                    break centerCheck;
                default:
                    withCenter = true;
                    break centerCheck;
                }
            }
            withCenter = false;
        }
        if (withCenter) {
            this.startOffset = 1;
        }
        // Example: with speed 3 and direction 0, startX = velocityX = 6, so successive groups sit
        // 6, 12, 18 pixels along +x. Directions outside 0–3 leave every offset at 0.
        final int step = this.speed << 1;
        switch (this.direction) {
        case 0:
            startX = velocityX = step;
            break;
        case 1:
            startX = velocityX = -step;
            break;
        case 2:
            velocityY = step;
            startY = step;
            break;
        case 3:
            startY = velocityY = -step;
            break;
        }
        byte count = this.spell.template.getCount();
        this.delay = -1;
        // For a timed type-1 shot only one group is built, and the template count becomes the
        // delay. For example, a count of 3 gives a delay of 48.
        if (this.spell.template.getInterval() != 0 && this.spell.template.getShotType() == 1) {
            this.delay = count << 4;
            count = 1;
        }
        this.pattern = this.spell.template.getPattern();
        switch (this.pattern) {
            case 1:
                this.bulletCount = 1;
                switch (this.spell.template.getShotType()) {
                case 1:
                case 3:
                    this.bullets = new Bullet[count + this.startOffset];
                    for (int i = 0; i < count; ++i) {
                        this.bullets[i + this.startOffset] = new Bullet(this, startX, startY);
                        startX += velocityX;
                        startY += velocityY;
                    }
                    break;
                case 2:
                    this.bullets = new Bullet[1];
                    this.bullets[0] = new Bullet(this, 0, 0);
                    break;
                }
                break;
            case 2:
                // Each group fills eight directions. With (startX, startY) = (6, 0) the offsets
                // are (6,0), (6,-6), (6,6), (0,6), (-6,0), (-6,6), (-6,-6), (0,-6).
                this.bulletCount = 8;
                this.bullets = new Bullet[count * this.bulletCount + this.startOffset];
                for (int i = 0; i < count; ++i) {
                    this.bullets[i * this.bulletCount + this.startOffset] = new Bullet(this, startX, startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 1] = new Bullet(this, startX + startY, startY - startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 2] = new Bullet(this, startX - startY, startY + startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 3] = new Bullet(this, startY, startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 4] = new Bullet(this, -startX, -startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 5] = new Bullet(this, -startX - startY, -startY + startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 6] = new Bullet(this, -startX + startY, -startY - startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 7] = new Bullet(this, -startY, -startX);
                    startX += velocityX;
                    startY += velocityY;
                }
                break;
            case 3:
                // These are the first three of pattern 2's offsets: straight ahead plus its two
                // diagonals. With (6, 0) that gives (6,0), (6,-6) and (6,6).
                this.bulletCount = 3;
                this.bullets = new Bullet[count * this.bulletCount + this.startOffset];
                for (int i = 0; i < count; ++i) {
                    this.bullets[i * this.bulletCount + this.startOffset] = new Bullet(this, startX, startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 1] = new Bullet(this, startX + startY, startY - startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 2] = new Bullet(this, startX - startY, startY + startX);
                    startX += velocityX;
                    startY += velocityY;
                }
                break;
            case 4:
                // These are the four axis directions. With (6, 0) they are (6,0), (0,6), (0,-6),
                // (-6,0).
                this.bulletCount = 4;
                this.bullets = new Bullet[count * this.bulletCount + this.startOffset];
                for (int i = 0; i < count; ++i) {
                    this.bullets[i * this.bulletCount + this.startOffset] = new Bullet(this, startX, startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 1] = new Bullet(this, startY, startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 2] = new Bullet(this, -startY, -startX);
                    this.bullets[i * this.bulletCount + this.startOffset + 3] = new Bullet(this, -startX, -startY);
                    startX += velocityX;
                    startY += velocityY;
                }
                break;
            case 5:
                // The side bullets begin one step back and one step to either side. With direction
                // 0 and step 6 they sit at (0,-6) and (0,6), each given setOffset(6, 0) beside the
                // main bullet at (6, 0).
                this.bulletCount = 3;
                this.bullets = new Bullet[count * this.bulletCount + this.startOffset];
                for (int i = 0; i < count; ++i) {
                    this.bullets[i * this.bulletCount + this.startOffset] = new Bullet(this, startX, startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 1] = new Bullet(this, startX - velocityX - velocityY, startY - velocityY - velocityX);
                    this.bullets[i * this.bulletCount + this.startOffset + 1].setOffset(startX, startY);
                    this.bullets[i * this.bulletCount + this.startOffset + 2] = new Bullet(this, startX - velocityX + velocityY, startY - velocityY + velocityX);
                    this.bullets[i * this.bulletCount + this.startOffset + 2].setOffset(startX, startY);
                    startX += velocityX;
                    startY += velocityY;
                }
                break;
            case 6:
            {
                // square rings around the origin, ring by ring
                final int side = (count << 1) + 1;
                this.bullets = new Bullet[side * side - 1 + this.startOffset];
                int index = this.startOffset;
                final int spacing = startX + startY;
                this.bulletCount = this.bullets.length;
                for (int ring = 1; ring < count + 1; ++ring) {
                    for (int column = -ring; column <= ring; ++column) {
                        for (int row = -ring; row <= ring; ++row) {
                            if (row == -ring || column == -ring || row == ring || column == ring) {
                                this.bullets[index] = new Bullet(this, column * spacing, row * spacing);
                                ++index;
                            }
                        }
                    }
                }
                break;
            }
            case 7:
            case 8:
                this.bulletCount = 0;
                // Snake body: a head, count middle segments and a tail, distinguished by frame 0,
                // 3 and 6. Every segment starts hidden (state 2) at the origin until update
                // reveals it.
                this.bullets = new Bullet[count + 2];
                if (this.pattern == 8) {
                    // Pattern 8 starts from y 0 and heads in direction 2, which setup's offsets
                    // treat as +y.
                    this.y = 0;
                    this.direction = 2;
                }
                for (int i = 0; i < this.bullets.length; ++i) {
                    int frame = 0;
                    if (i > 0) {
                        if (i < this.bullets.length - 1) {
                            frame = 3;
                        } else {
                            frame = 6;
                        }
                    }
                    this.bullets[i] = new Bullet(this, 0, 0, frame, -1);
                    this.bullets[i].state = 2;
                }
                if (this.pattern == 7) {
                    this.relocate(this.bullets[0]);
                    break;
                }
                this.bullets[0].setAction(0, 2, -1);
                break;
        }
        // Created after the pattern, so the centre bullet fills the slot reserved at index 0.
        if (this.startOffset == 1) {
            this.bullets[0] = new Bullet(this, 0, 0);
        }
    }

    /**
     * Up to 10 tries: turn the bullet by a random 1–3 added to its straight direction (mod 4),
     * then walk 2–5 tiles. The first walkable tile becomes the target, and the bullet turns that
     * way. If no try finds one, both target and direction stay as they were.
     */
    private void relocate(final Bullet bullet) {
        if (bullet == null) {
            return;
        }
        final TileMap map;
        if ((map = WorldScreen.instance.map) == null) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            int tileX = bullet.getTileX();
            int tileY = bullet.getTileY();
            final int turns = DrawUtil.randomInRange(1, 3);
            final int distance = DrawUtil.randomInRange(2, 5);
            int stepX = 0;
            int stepY = 0;
            final int newDirection = (turns + Positioned.straightDirection(bullet.direction)) % 4;
            switch (newDirection) {
            case 0:
                stepX = 1;
                break;
            case 1:
                stepX = -1;
                break;
            case 2:
                stepY = 1;
                break;
            case 3:
                stepY = -1;
                break;
            }
            for (int j = 0; j < distance; ++j) {
                tileX += stepX;
                tileY += stepY;
                if (map.isWalkable(tileX, tileY)) {
                    this.targetX = tileX;
                    this.targetY = tileY;
                    bullet.direction = newDirection;
                    // action / 3 * 3 keeps the start of the current action's group of three and
                    // re-issues it with the new direction.
                    bullet.setAction(bullet.action / 3 * 3, bullet.direction, -1);
                    return;
                }
            }
        }
    }

    @Override
    public final void updateMovement() {
        if (this.bullets == null) {
            return;
        }
        if (this.spell.template.getShotType() == 2) {
            this.followOwner();
        }
    }

    /**
     * Moves every bullet by the owner's movement since the last call. For example, an owner going
     * from (40,50) to (44,50) adds 4 to each bullet's x. Only kind-2 owners are followed.
     */
    private void followOwner() {
        if (this.owner.kind == 2) {
            final int dx = this.owner.x - this.targetX;
            final int dy = this.owner.y - this.targetY;
            this.targetX = this.owner.x;
            this.targetY = this.owner.y;
            for (int i = 0; i < this.bullets.length; ++i) {
                this.bullets[i].x += dx;
                this.bullets[i].y += dy;
            }
        }
    }

    @Override
    public final void draw(final Graphics graphics, final int originX, final int originY) {
    }

    @Override
    public final void update(final int originX, final int originY) {
        if (this.bullets == null) {
            return;
        }
        switch (this.spell.template.getShotType()) {
        case 2:
            // Shot type 2 shows every bullet on the first frame, then keeps them moving with the
            // owner.
            if (this.tick == 0) {
                for (int i = 0; i < this.bullets.length; ++i) {
                    WorldScreen.instance.addOverlay(this.bullets[i]);
                }
            }
            this.followOwner();
            break;
        case 5:
        {
            // snake: each segment follows the one ahead of it
            Bullet head = this.bullets[0];
            // Every 4 ticks the next segment appears: slot 0 at tick 0, slot 1 at tick 4, and so
            // on. bulletCount tracks the index of the newest segment.
            if (this.tick % 4 == 0) {
                final int revealed = this.tick / 4;
                if (revealed < this.bullets.length) {
                    this.bullets[revealed].state = 0;
                    WorldScreen.instance.addOverlay(this.bullets[revealed]);
                    this.bulletCount = revealed;
                }
                if (this.bulletCount > 0) {
                    // The loop runs from tail to head, so each segment takes its leader's
                    // direction before the leader changes.
                    for (int k = this.bulletCount; k >= 1; --k) {
                        head = this.bullets[k - 1];
                        this.bullets[k].direction = head.direction;
                    }
                }
                if (this.spell.template.getPattern() == 7) {
                    // Example: spacing 2 retires slot 0 at revealed 20 (tick 80), then one more
                    // slot every 4 ticks. While no slot is due, the head picks a new target
                    // whenever it reaches its target tile.
                    final int retired = revealed - this.spell.template.getSpacing() * 10;
                    if (retired >= 0 && retired < this.bullets.length) {
                        this.bullets[retired].state = 1;
                    } else if (this.targetX == head.getTileX() && this.targetY == head.getTileY()) {
                        this.relocate(head);
                    }
                }
            }
            // Pattern 8's head falls until it passes below the player, then turns sideways toward
            // the player's x.
            if (this.spell.template.getPattern() == 8 && head.y > WorldScreen.instance.player.y && head.direction == 2) {
                if (head.x > WorldScreen.instance.player.x) {
                    head.direction = 1;
                } else {
                    head.direction = 0;
                }
                head.setAction(0, head.direction, -1);
            }
            final byte interval = this.spell.template.getInterval();
            head.setSpeed(this.bullets[0].direction, interval);
            if (this.bulletCount > 0) {
                for (int j = 1; j < this.bulletCount + 1; ++j) {
                    final Positioned leader = this.bullets[j - 1];
                    final Bullet follower = this.bullets[j];
                    // A follower more than 16 pixels (Manhattan distance) from its leader is set
                    // moving again along its direction; closer followers get no new speed this
                    // frame.
                    if (Math.abs(leader.x - follower.x) + Math.abs(leader.y - follower.y) > 16) {
                        follower.setAction(follower.action / 3 * 3, follower.direction, -1);
                        follower.setSpeed(follower.direction, interval);
                    }
                }
            }
            break;
        }
        case 4:
            if (this.tick == 0) {
                this.bulletCount = 0;
            }
            // One bullet not yet in the world is shown at random every interval ticks until all
            // are out. For example, interval 5 releases on ticks 0, 5, 10 and so on.
            if (this.bulletCount < this.bullets.length && this.tick % this.spell.template.getInterval() == 0) {
                ++this.bulletCount;
                if (this.bullets != null && this.bullets.length != 0) {
                    int freeCount = 0;
                    final int[] free = new int[50];
                    for (int k = this.bullets.length - 1; k >= 0; --k) {
                        if (this.bullets[k].world == null) {
                            free[freeCount] = k;
                            ++freeCount;
                        }
                    }
                    WorldScreen.instance.addOverlay(this.bullets[free[DrawUtil.randomNonNegative(freeCount)]]);
                }
            }
            break;
        case 3:
        {
            final byte interval = this.spell.template.getInterval();
            if (this.tick % interval == 0) {
                // One group is shown every interval ticks. When startOffset is 1, the first
                // release (group -1) shows only the centre bullet.
                int group = this.tick / interval - this.startOffset;
                if (group == -1) {
                    WorldScreen.instance.addOverlay(this.bullets[0]);
                    break;
                }
                int first;
                // For pattern 6 the group number becomes the ring r, with 8r bullets starting at
                // (2r-1)^2 - 1 + startOffset. Rings 1, 2 and 3 start at 0, 8 and 24 (plus
                // startOffset).
                if (this.spell.template.getPattern() == 6) {
                    ++group;
                    this.bulletCount = group << 3;
                    first = ((group << 1) - 1) * ((group << 1) - 1) - 1 + this.startOffset;
                } else {
                    first = group * this.bulletCount + this.startOffset;
                }
                // Once first passes the end of the array, later releases show nothing.
                if (first < this.bullets.length) {
                    for (int l = 0; l < this.bulletCount; ++l) {
                        WorldScreen.instance.addOverlay(this.bullets[first + l]);
                    }
                }
            }
            break;
        }
        case 1:
            if (this.tick == 0) {
                // Without a delay, or for patterns other than 1 and 5, every bullet launches on
                // tick 0 from the origin. Its velocity is taken before its position is reset to
                // the origin.
                if ((this.pattern != 5 && this.pattern != 1) || this.delay == -1) {
                    for (int i = 0; i < this.bullets.length; ++i) {
                        WorldScreen.instance.addOverlay(this.bullets[i]);
                        this.bullets[i].timer = this.delay + (this.speed << 1);
                        if (this.aimed) {
                            this.setVelocity(this.bullets[i]);
                        }
                        this.bullets[i].x = this.x;
                        this.bullets[i].y = this.y;
                    }
                    break;
                }
                WorldScreen.instance.addOverlay(this.bullets[0]);
                this.bullets[0].timer = this.delay + (this.speed << 1);
                if (this.aimed) {
                    this.setVelocity(this.bullets[0]);
                }
                this.bullets[0].x = this.x;
                this.bullets[0].y = this.y;
                this.bulletCount = 1;
                // startOffset is reused here as the countdown until the side bullets launch
                this.startOffset = (this.speed << 1) / this.spell.template.getInterval();
                break;
            }
            if (this.pattern == 5 && this.delay != -1 && this.bulletCount == 1) {
                --this.startOffset;
                if (this.startOffset == 0) {
                    WorldScreen.instance.addOverlay(this.bullets[1]);
                    WorldScreen.instance.addOverlay(this.bullets[2]);
                    this.bullets[1].timer = this.delay;
                    this.bullets[2].timer = this.delay;
                    if (this.aimed) {
                        this.setVelocity(this.bullets[1]);
                        this.setVelocity(this.bullets[2]);
                    }
                    this.bulletCount = 3;
                }
            }
            // Timed bullets are advanced here by step() each frame, covering only the bulletCount
            // already launched.
            if (this.delay != -1) {
                for (int i = 0; i < this.bulletCount; ++i) {
                    this.bullets[i].step();
                }
            }
            break;
        }
        // Reached by every shot type, including the centre-only release in case 3; only a null
        // array skips the count.
        ++this.tick;
    }

    /**
     * Scales the vector to the target so its larger component equals interval. Example: interval 4
     * with dx 20, dy -10 gives (4, -2). A distance below interval is clamped to interval, so dx 2,
     * dy 1 gives (2, 1). A zero vector gives (0, 0). Integer division truncates toward zero.
     */
    private void setVelocity(final Bullet bullet) {
        if (bullet == null) {
            return;
        }
        final int x = bullet.x;
        final int y = bullet.y;
        final int dx = this.targetX - x;
        final int dy = this.targetY - y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int velocityX = 0;
        int velocityY = 0;
        if (absDx > absDy) {
            if (absDx != 0) {
                if (absDx < this.spell.template.getInterval()) {
                    absDx = this.spell.template.getInterval();
                }
                velocityX = this.spell.template.getInterval() * dx / absDx;
                velocityY = this.spell.template.getInterval() * dy / absDx;
            }
        } else if (absDy != 0) {
            if (absDy < this.spell.template.getInterval()) {
                absDy = this.spell.template.getInterval();
            }
            velocityX = this.spell.template.getInterval() * dx / absDy;
            velocityY = this.spell.template.getInterval() * dy / absDy;
        }
        bullet.offsetX = velocityX;
        bullet.offsetY = velocityY;
    }

    @Override
    public final boolean isAnimating() {
        if (this.bullets == null) {
            return true;
        }
        if (this.owner.isDead()) {
            this.clearBullets();
            return true;
        }
        boolean finished = true;
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i].state == 0) {
                finished = false;
            }
            if (this.bullets[i].state == 1) {
                this.bullets[i].setAction(6, this.direction, 0);
            }
        }
        return finished;
    }

    /**
     * Disposes each bullet not already hidden (state 2), then drops the array, so the bullets must
     * be non-null on entry.
     */
    public final void clearBullets() {
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i].state != 2) {
                this.bullets[i].dispose();
                this.bullets[i].state = 2;
            }
        }
        this.bullets = null;
    }

    /**
     * Fighters that cannot be attacked, or that are immune to the skill's element, are skipped.
     * Every visible bullet that canHit the fighter attacks, so one call can land several hits.
     */
    public final void hitTarget(final Fighter fighter) {
        if (this.bullets == null) {
            return;
        }
        if (!fighter.isAttackable()) {
            return;
        }
        if (fighter.isImmune(this.spell.template.getElement())) {
            return;
        }
        for (int i = 0; i < this.bullets.length; ++i) {
            // A hit on a player-owned bullet (owner kind 2) also marks the world as active.
            if (this.bullets[i].state != 2 && this.bullets[i].canHit(fighter)) {
                if (this.owner.kind == 2) {
                    WorldScreen.instance.markActivity();
                }
                this.bullets[i].attack(fighter);
            }
        }
    }

    public final void refresh() {
        if (this.bullets == null) {
            return;
        }
        // Updates each bullet with a zero origin.
        for (int i = 0; i < this.bullets.length; ++i) {
            this.bullets[i].update(0, 0);
        }
    }
}
