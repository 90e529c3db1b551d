package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A pet that follows the player, chases targets and attacks them.
 *
 * <p>States handled by {@link #runCommand(int, int, int, int)}:
 * <ul>
 *   <li>State 0 — <strong>idle</strong>: follows the player.</li>
 *   <li>State 2 — <strong>battle</strong>: attacks the current target,
 *       either with a picked skill or with a plain hit.</li>
 *   <li>State 7 — moves toward a {@link LootDrop}, then retargets.</li>
 *   <li>State 8 — moves toward an {@link Enemy} and switches to 2 once
 *       it is ready to attack.</li>
 * </ul>
 *
 * <p>The pet regains 1 MP every 18 frames and spends {@code attackCost}
 * MP per attack.
 */
public final class Pet extends Fighter {

    /** Highest level a pet can reach. */
    private static final int MAX_PET_LEVEL = 30;
    /** Frames to wait for enough MP before another attack is picked. */
    private static final int STALL_STEP_LIMIT = 72;
    /** Frames between MP regeneration events. */
    private static final int FRAME_REGEN_MAX = 18;

    // ── State constants (passed to changeState / runCommand) ────────────────

    /** Idle state: follows the player. */
    private static final int IDLE_STATE     = 0;

    /** Battle state: attacks the current target. */
    private static final int BATTLE_STATE   = 2;

    /** Moves toward the nearest enemy and attacks once ready. */
    private static final int CHASE_STATE     = 8;

    /** Moves toward a loot drop. */
    private static final int LOOT_STATE     = 7;

    private PlayerState owner;
    private Positioned focus;
    private int lastAttackTime;
    private int targetX;
    private int targetY;

    // Level-up growth parameters
    private byte mpGrowth;
    private short expThresholdGrowth;
    private byte attackGrowth;
    private byte priorityGrowth;

    // Pet stats
    private byte attackInterval;
    private byte bonusType;
    private byte bonusValue;
    private short expToNextLevel;

    // Per-level growth of each stat modifier
    private byte[] statBonuses = new byte[5];

    private int attackCost;
    private Vector equippedSkills = new Vector();
    private boolean active = true;
    private boolean moving;
    private byte lastHitType;

    // MP regeneration countdown
    private int frameCounter = FRAME_COUNTER_INIT;
    private static final int   FRAME_COUNTER_INIT = FRAME_REGEN_MAX;

    // Scratch buffer for pickAttack()
    private static Skill[] candidates = new Skill[4];

    // Frame at which the pet started waiting for MP
    private int stallStartTime;

    // ── Construction ─────────────────────────────────────────────────────────

    public Pet() {
        super((byte) 9);
    }

    /**
     * Picks one of the pet's unused equipped skills for the next attack, or none
     * for a plain attack.
     */
    private void pickAttack() {
        // The roll is uniform in [0, priority*2 + attackPower); values below attackPower choose a
        // plain attack. With attackPower 10 and priority 5 the range is 0..19, so a plain attack
        // has a 10 in 20 chance and a skill 10 in 20.
        int threshold = (int) priority * 2 + (int) attackPower;
        int roll = DrawUtil.randomNonNegative(threshold);

        if (roll < attackPower) {
            pickPlainAttack();
            return;
        }

        int size = equippedSkills.size();
        if (size == 0) {
            pickPlainAttack();
            return;
        }

        // candidates is a shared static array of four slots; isFull caps the equipped skills at three
        // through equipSkill, so count stays within the array when they are added only that way.
        int count = 0;
        for (int i = 0; i < size; i++) {
            Skill candidate = (Skill) equippedSkills.elementAt(i);
            if (!candidate.isInUse()) {
                candidates[count++] = candidate;
            }
        }

        if (count == 0) {
            pickPlainAttack();
            return;
        }

        int pick = DrawUtil.randomNonNegative(count);
        // Only the first count slots are valid this call; later slots may still hold skills from an
        // earlier call and must not be read.
        this.pendingSkill = candidates[pick];
        // The chosen skill's MP cost becomes the cost of the next attack.
        this.attackCost = this.pendingSkill.getMpCost();
    }

    private void pickPlainAttack() {
        this.pendingSkill = null;
        // A plain attack costs 10 MP.
        this.attackCost = 10;
    }

    // ── Update ───────────────────────────────────────────────────────────────

    /**
     * Called every game frame. Moves the pet, regenerates MP and runs
     * the current state.
     *
     * @param deltaX unused
     * @param deltaY unused
     */
    public final void update(int deltaX, int deltaY) {
        // Movement runs before the state update, so the state machine sees this frame's position.
        updateMovement();
        // The counter runs 18 down to 0 and is then reset, so one MP is gained every 19 calls.
        if (this.frameCounter == 0) {
            this.frameCounter = FRAME_COUNTER_INIT;
            this.addMp(1);      // regenerates over time
        } else {
            this.frameCounter--;
        }
        // Passing 1 runs the per-frame branch of the current state; 0 is only used when a state is
        // entered.
        runCommand(0, 0, this.state, 1);
    }

    // ── State machine ───────────────────────────────────────────────────────

    /**
     * State machine entry point. {@code currentState} selects the state and
     * {@code phase} the action within it.
     *
     * @param actionId unused
     * @param animFace unused
     * @param currentState the pet's state (see state constants)
     * @param phase 0 on entering the state, 1 on each update
     */
    public final void runCommand(int actionId, int animFace, int currentState, int phase) {
        switch (currentState) {

            // ── FOLLOW MODE ──────────────────────────────────────────────────

            case IDLE_STATE: 
                switch (phase) {
                case 0: 
                    this.team = 4;
                    this.moving = false;
                    this.setMoving(false);
                    break;
                case 1:
                    this.applyAction(0, 0);
                    break;
                }
                break;

            // ── BATTLE MODE ──────────────────────────────────────

            case LOOT_STATE: 
                switch (phase) {
                case 0:
                    this.team = 6;
                    break;

                case 1:
                    if (this.stepTowardTarget()) {
                        this.chooseNextState();
                    }
                    break;
                }
                break;

            case BATTLE_STATE:          // strike the current target
                switch (phase) {
                case 0:
                    // The hit is set up on entry, and damage is only dealt later when the
                    // animation reaches its hit frame.
                    this.hitBy(this.focus);
                    if (this.getPendingSkill() == null) {
                        this.setAction(18, this.direction, 0);
                    } else { 
                        this.setAction(33, this.direction, 0);
                    }
                    break;
                case 1: {
                    // Check the object type
                    byte focusKind = this.focus.kind;
                    
                    // Only type 3 foci are treated as enemies; any other focus skips the attack
                    // but still runs the reset below.
                    if (focusKind == 3) {
                        Enemy enemy = (Enemy) this.focus;

                        if (!enemy.isDead()) {
                            // Until the hit frame arrives, the pet stays in battle and the cleanup
                            // below is skipped.
                            if (!this.isOpposed()) {
                                break;
                            }
                            if (this.pendingSkill != null) {
                                int sx = enemy.x;
                                int sy = enemy.y;
                                BulletPattern missile = new BulletPattern(
                                    this.pendingSkill,
                                    this, sx, sy
                                );
                                this.pendingSkill.startUse();
                                WorldScreen.instance.addBulletPattern(missile);
                            } else {
                                if (enemy.isAttackable()) {
                                    this.lastHitType = enemy.hitType;
                                    int damage = this.calcDamage(enemy, false);
                                    enemy.takeHit(this, damage, false);
                                }
                            }
                            // MP is spent whether the skill launched or the plain hit landed or was
                            // blocked by canBeHit.
                            this.addMp(-this.attackCost);
                        } 
                    }

                    // The attack time is recorded so that CHASE_STATE waits attackInterval frames
                    // before the next attack.
                    this.lastAttackTime = WorldScreen.frame;
                    this.setState(IDLE_STATE);
                    // The next attack is chosen here, so the MP check in CHASE_STATE uses the new
                    // cost.
                    this.pickAttack();

                    // 57600 is 240 squared; a pet more than 240 units from its player teleports
                    // onto it.
                    if (this.owner.distanceSq(this) > 57600) {
                        this.x = this.owner.x;
                        this.y = this.owner.y;
                    }
                    break;
                }
                }
                break;

            case CHASE_STATE: // walk toward the target and attack when ready
                switch (phase) {
                    case 0: {
                        this.setMoving(true);
                        break;
                    }
                    case 1: {
                        if (this.stepTowardTarget()) {
                            // When the focus is the followed player there is nothing to attack and
                            // the pet returns to idle below.
                            if (this.owner != this.focus) {
                                Enemy enemy = (Enemy) this.focus;
                                if (enemy.isDead()) {
                                    this.chooseNextState();
                                    break;
                                }

                                this.moving = false;

                                // Decide whether to attack or close the gap
                                boolean canAttack = false;
                                int now = WorldScreen.frame;
                                // Both the cooldown and the MP cost have to be satisfied before
                                // switching to battle.
                                if (now - this.lastAttackTime >= this.attackInterval) {
                                    if (this.getMp() >= this.attackCost) {
                                        canAttack = true;
                                        this.stallStartTime = 0;
                                    } else {
                                        // stallStartTime 0 means not stalling, so a stall that
                                        // starts on frame 0 is only recorded on the next check.
                                        if (this.stallStartTime == 0) {
                                            this.stallStartTime = now;
                                        } else if ((now - this.stallStartTime) > STALL_STEP_LIMIT) {
                                            this.stallStartTime = 0;
                                            this.pickAttack();
                                        }
                                    }
                                }

                                if (canAttack) {
                                    this.changeState(BATTLE_STATE, true);
                                } else {
                                    // Pick a random point near the enemy to move toward
                                    this.targetX = this.focus.x + DrawUtil.randomInRange(-32, 32);
                                    this.targetY = this.focus.y  + DrawUtil.randomInRange(-32, 32);
                                    this.moving = true;
                                    // team doubles as the step size in units per frame, here 2,
                                    // rising to 5 when far away.
                                    this.team = 2;
                                }
                                break;

                            }
                            this.changeState(IDLE_STATE, true);
                        }
                        break;
                    }
                }
                break;

        }
        return;
    }

    public final void applyAction(int actionId, int animFace) {
        int dist = this.distanceSq(this.owner);
        // 2304 is 48 squared; beyond 48 units from the player the pet walks back toward it.
        if (dist > 2304) {
            this.changeState(CHASE_STATE, true);
            return;
        }

        this.chooseNextState();

    }

    /**
     * Steps the pet toward its current move target.
     *
     * @return true when the pet has arrived at the target
     */
    private boolean stepTowardTarget() {

        // A lost or dead focus drops the pet to idle following its player, and idle picks a new
        // focus once the pet is near the player.
        if (this.focus == null || this.focus.isDead()) {
            this.focus = this.owner;
            this.setState(IDLE_STATE);
            return false;
        }

        // Head straight for the target unless a random point was chosen
        if (!this.moving) {
            this.targetX = this.focus.x;
            this.targetY = this.focus.y;
        }

        // Speed up when the target is far away
        if (this.moving && this.focus != null) {
            int distance = this.focus.distanceSq(this);
            // When the focus is more than 24 units away, the step size rises to 5.
            if (distance > 576) { // 24 * 24
                this.team = 5;
            }
        }

        int dx = this.x - this.targetX;
        int dy = this.y - this.targetY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        // Arrived 
        if (absDx < 16 && absDy < 16) {
            return true;
        }

        int max = Math.max(absDx, absDy);
        this.direction = this.directionTo(this.targetX, this.targetY);
        // Dividing by the larger axis keeps the long axis at exactly team units per frame. For dx
        // -30, dy -10 and team 2, the step is +2, +0 because integer division truncates.
        this.x -= this.team * dx / max;
        this.y -= this.team * dy / max;
        this.setMoving(true);
        return false;
    }

    private void chooseNextState() {
        // Enemies come first, then loot, and the followed player last.
        Actor target = WorldScreen.instance.pickTarget();
        if (target != null) {
            this.focus = target;
            this.setState(CHASE_STATE);
            return;
        }

        // If there's no target, pick loot
        LootDrop loot = WorldScreen.instance.findLoot();

        if (loot != null) {
            this.focus = loot;
            this.setState(LOOT_STATE);
            return;
        }

        // Otherwise go follow the player with Idle state.
        this.focus = this.owner;
        this.changeState(IDLE_STATE, true);
    }

    // ── Leveling ─────────────────────────────────────────────────────────────

    /** Returns the experience needed to reach the next level. */
    public final int getExpToNextLevel() {
        return expToNextLevel;
    }

    /**
     * Grants {@code amount} experience to the pet and triggers
     * {@link #levelUp()} for each threshold crossed.
     *
     * @param amount experience points to add (no-op if ≤ 0)
     */
    public final void addExperience(int amount) {
        if (amount <= 0) return;
        this.level += amount;
        // level holds experience carried toward the next level. A loop is used because one large
        // gain can cross several thresholds.
        while (this.level >= this.expToNextLevel) {
            // This carries the remainder forward. levelUp returns early at the cap without raising
            // expToNextLevel, so this loop still ends as long as expToNextLevel is positive.
            this.level -= this.expToNextLevel;
            this.levelUp();
        }
    }

    /**
     * Raises the pet one level up to {@link #MAX_PET_LEVEL}, applies stat
     * growth and restores MP. Reaching the cap awards achievement 1 to the player.
     */
    public final void levelUp() {
        // moveSpeed holds the pet's level; at 30 no further growth is applied.
        if (this.moveSpeed >= MAX_PET_LEVEL) return;

        this.moveSpeed++;

        // Reward for reaching the level cap
        if (this.moveSpeed >= MAX_PET_LEVEL) {
            if (!WorldScreen.instance.player.hasAchievement(1)) {
                WorldScreen.instance.showStatusMessage(1);
                WorldScreen.instance.player.addAchievement(1);
            }
        }

        // Apply per-level growth deltas
        this.maxMp += this.mpGrowth;
        this.attackPower += this.attackGrowth;
        this.priority += this.priorityGrowth;
        this.expToNextLevel += this.expThresholdGrowth;
        for (int i = 0; i < this.statModifiers.length; i++) {
            // Each modifier is kept in 0..99 after growth. The arguments appear in the order
            // value, 99, 0.
            this.statModifiers[i] = (byte) DrawUtil.clamp(this.statModifiers[i] + this.statBonuses[i], 99, 0);
        }

        // A level-up refills MP to the new maximum.
        this.reset();
    }

    /** Returns the effect type of the bonus the pet gives the player per level. */
    public final byte getBonusType() {
        return bonusType;
    }

    /** Returns the amount of that per-level bonus. */
    public final byte getBonusValue() {
        return bonusValue;
    }

    /** Restores full MP. */
    public final void reset() {
        this.mp = this.getMaxMp();
    }

    /** A pet has no stats to read: returns 0 for all of them. */
    public final int getStat(int i) {
        return 0;
    }

    /**
     * Directly sets the player the pet follows.
     *
     * @param player the player to follow
     */
    public final void setOwner(PlayerState player) {
        this.owner = player;
    }

    /**
     * Reads the pet's base definition and re-seeds
     * {@link #pickAttack()}.
     *
     * @param in stream holding the pet definition
     */
    public final void load(DataInputStream in) throws IOException {
        // The id is read as a signed byte, so ids above 127 come out negative. The sprite name is
        // built from id minus 1.
        this.id = in.readByte();
        this.setSpriteName("rpet_" + (this.id - 1));
    
        this.maxMp = this.mp = in.readShort();
        this.expToNextLevel = in.readShort();
        this.attackPower = in.readByte();
        this.priority = in.readByte();
        this.mpGrowth = in.readByte();
        this.expThresholdGrowth = in.readShort();
        this.attackGrowth = in.readByte();
        this.priorityGrowth = in.readByte();
        this.critChance = in.readByte();
        // A stored value of 10 becomes 18 frames: the value is scaled by 18/10 and truncated, so 5
        // becomes 9.
        this.attackInterval = (byte) ((in.readByte()) * FRAME_REGEN_MAX / 10);
        this.bonusType = in.readByte();
        this.bonusValue = in.readByte();

        int nStatuses = in.readByte();
        if (nStatuses > 0) {
            for (int i = 0; i < nStatuses; i++) {
                byte statIdx = in.readByte();
                byte value = in.readByte();
                byte bonus = in.readByte();
                this.setStat(statIdx, value);
                // Stat indices 1 to 5 map to bonus slots 0 to 4; other indices set the stat but
                // get no per-level growth.
                switch (statIdx) {
                    case 1: this.statBonuses[0] = bonus; break;
                    case 2: this.statBonuses[1] = bonus; break;
                    case 3: this.statBonuses[2] = bonus; break;
                    case 4: this.statBonuses[3] = bonus; break;
                    case 5: this.statBonuses[4] = bonus; break;
                }
            }
        }
        this.pickAttack();
    }

    /**
     * Reads nothing: a pet has no auxiliary data.
     *
     * @param in stream (ignored)
     */
    public final void loadAux(DataInputStream in) {
        // No-op for Pets
    }

    /**
     * Loads a complete pet from an {@link DataInputStream}, including its
     * status effects and equipped skills. Returns {@code null} if the stream begins
     * with {@code -1}.
     *
     * @param in {DataInputStream} with pet ID (short, -1 = null), level, equipped skills, buffs
     * @return a fully-initialised Pet, or {@code null} if ID is -1 or has no definition
     * @throws IOException if reading fails
     */
    public static Pet readPet(DataInputStream in) throws IOException {
        short id = in.readShort();
        // -1 marks an empty pet slot, and saveState writes this id first.
        if (id == -1) {
            return null;
        }
    
        Pet pet = AssetLoader.findPet(id);
        if (pet == null) {
            // An id with no definition is read past, so the stream stays aligned for what follows.
            in.readByte();
            in.readShort();
            in.readBoolean();
            for (int count = in.readByte(); count > 0; count--) in.readShort();
            for (int count = in.readByte(); count > 0; count--) in.readShort();
            return null;
        }
        pet.init();

        // The saved level is in moveSpeed, and level holds experience carried toward the next
        // level.
        pet.moveSpeed = in.readByte();
        pet.level = in.readShort();
        pet.active = in.readBoolean();

        // -- Status effects --
        int count = in.readByte();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                short itemId = in.readShort();
                Skill effect = AssetLoader.createSkill(itemId, 1);
                if (effect != null) pet.addSkill( effect );
            }
        }

        // -- Equipped skills --
        count = in.readByte();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                short itemId = in.readShort();
                Skill skill = null;
                if (pet.skills != null && !pet.skills.isEmpty() && pet.equippedSkills != null) {
                    int n = pet.skills.size();
                    // The saved skill ids are looked up among the pet's effects. If no id matches,
                    // skill stays null.
                    for (int j = 0; j < n; j++) {
                        skill = (Skill) pet.skills.elementAt(j);
                        if (skill.getItemId() == itemId) break;
                        skill = null;
                    }
                }
                if (skill != null) pet.equipSkill(skill);
            }
        }

        // finalise growth from stage
        pet.mp = pet.maxMp += pet.mpGrowth * (pet.moveSpeed - 1);
        pet.attackPower += pet.attackGrowth * (pet.moveSpeed - 1);
        pet.priority += pet.priorityGrowth * (pet.moveSpeed - 1);
        pet.expToNextLevel += pet.expThresholdGrowth * (pet.moveSpeed - 1);
        // The first attack is picked only after the equipped skills are restored, so they can be chosen.
        pet.pickAttack();

        return pet;
    }

    /**
     * Serialises the pet's persistent state into a compact binary blob.
     *
     * @return byte array, or {@code null} on error
     */
    public final byte[] saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Pet state: id, level, active flag
            dos.writeShort(this.id);
            // The field order must match what readPet reads: id, level, experience, active,
            // effects, equipped skills.
            dos.writeByte(this.moveSpeed);
            dos.writeShort(this.level);
            // The counts below are written as single bytes, so the read side handles at most 127
            // entries of each.
            dos.writeBoolean(this.active);

            // Current status effects
            int count = this.skills.size();
            if (count == 0) {
                dos.writeByte(0);
            } else {
                dos.writeByte(count);
                for (int i = 0; i < count; i++) {
                    Skill ef = (Skill) this.skills.elementAt(i);
                    dos.writeShort(ef.template.getItemId());
                }
            }

            // Current equipped skills
            count = this.equippedSkills.size();
            if (count == 0) {
                dos.writeByte(0);
            } else {
                dos.writeByte(count);
                for (int i = 0; i < count; i++) {
                    Skill skill = (Skill) this.equippedSkills.elementAt(i);
                    dos.writeShort(skill.template.getItemId());
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeOutput(baos);
            DrawUtil.closeOutput(dos);
        }
        return null;
    }

    /**
     * Awards achievement 4 to the player once the pet holds 10 or more status
     * effects.
     */
    protected final void onSkillAdded() { 
        if ((WorldScreen.instance == null) ||
            (WorldScreen.instance.player == null) ||
            (WorldScreen.instance.pet == null)) {
            return;
        }
        // Achievement 4 is given once, on the first add that reaches 10 effects; hasAchievement
        // stops it repeating.
        if (this.skills.size() >= 10) {
            PlayerState player = WorldScreen.instance.player;
            if (!player.hasAchievement(4)) {
                WorldScreen.instance.showStatusMessage(4);
                player.addAchievement(4);
            }
        }
    }

    /** Appends a skill to the pet's equipped skills (null-safe). */
    public final void equipSkill(Skill skill) {
        if (this.equippedSkills == null) return;
        if ( this.isFull() ) return;
        if (skill == null) return;
        this.equippedSkills.addElement(skill);
    }

    /**
     * Removes a skill from {@link #equippedSkills}.
     *
     * @param skill skill to remove
     */
    public final void unequipSkill(Skill skill) {
        if (this.equippedSkills == null || this.equippedSkills.isEmpty()) return;
        this.equippedSkills.removeElement(skill);
    }

    public final boolean isFull() {
        // Three equipped skills at most; this also keeps pickAttack within its four-slot scratch array.
        if (this.equippedSkills.size() >= 3) {
            return true;
        }
        return false;
    }

    /** Returns the internal equippedSkills Vector directly. */
    public final Vector getEquippedSkills() {
        return this.equippedSkills;
    }

    /**
     * Teleports the pet to world coordinates. Use for snapping.
     *
     * @param x world x
     * @param y world y
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y  = y;
    }

    /**
     * Activates or deactivates the this.
     * On activation the pet snaps to the player it follows and starts
     * looking for a target.
     *
     * @param val true to activate, false to deactivate
     */
    public final void setActive(boolean val) {
        this.active = val;
        // Status and action are cleared on every toggle, including deactivation.
        this.clearStatus((byte) 0);
        this.setAction(0, 0, -1);
        if (this.active) {
            if (this.owner != null) {
                this.setPosition(this.owner.x, this.owner.y);
            } else if (WorldScreen.instance.player != null) {
                this.owner = WorldScreen.instance.player;
                this.setPosition(WorldScreen.instance.player.x, WorldScreen.instance.player.y);
            }

            // On activation the pet starts from the player it follows, so that it then picks its
            // next foe or loot as usual.
            this.focus = this.owner;
            this.changeState(CHASE_STATE, true);
        }
    }

    /** Returns true if the pet is currently active. */
    public final boolean isActive() {
        return this.active;
    }

    public final boolean hasId(int id) {
        if (this.id == id) {
            return true;
        }
        return false;
    }

    /**
     * Clears the move target, picks a new one and snaps back to IDLE.
     */
    public final void resetTarget() {
        this.targetX = 0;
        this.targetY = 0;

        // chooseNextState may set a focus and state, but the changeState to idle that follows
        // always runs last.
        this.chooseNextState();
        this.changeState(IDLE_STATE, true); // follow state
    }
}
