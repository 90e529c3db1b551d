/*
 * Chooses how enemies move and attack, with the behaviour picked by enemy kind. chase either lets
 * the enemy act on its target or updates its target and route, using isStationary and inRange to
 * decide. findPath lists walkable tiles around the player, ordered by a score that weighs distance
 * to the enemy twice as much as distance to the player, and puts tiles whose visit mark is 0
 * first. onHit and prepare adjust per-kind state such as delayTicks and attackRange, and
 * getInstance hands out one shared instance for types 1 to 6.
 */
package unnamed;

public final class Pathfinder {
    /**
     * Created on the first getInstance call with a valid type and shared by all later calls.
     */
    private static Pathfinder instance = null;

    public static Pathfinder getInstance(byte type) {
        switch(type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (instance == null) {
                    instance = new Pathfinder();
                }

                return instance;
            default:
                // Types outside 1 to 6 get null.
                return null;
        }
    }

    public static void moveIfReady(Enemy enemy) {
        if (enemy != null) {
            // updateMove runs only on calls where tickCooldown returns true.
            if (enemy.tickCooldown()) {
                enemy.updateMove();
            }
        }
    }

    public static void onHit(Enemy enemy) {
        if (enemy != null && !enemy.isDead()) {
            // Kind 2 gets a delayTicks of 600, kind 3 an area effect and kind 6 a trigger check;
            // kinds 4 and 5 and any other kind do nothing, and dead enemies are skipped.
            switch(enemy.kind) {
                case 2:
                    enemy.delayTicks = 600;
                    break;
                case 3:
                    WorldScreen.applyAreaEffect(enemy);
                case 4:
                case 5:
                default:
                    break;
                case 6:
                    enemy.checkTrigger();
            }

        }
    }

    public final void chase(Enemy enemy) {
        if (enemy != null) {
            PlayerState player = WorldScreen.instance.player;
            boolean attack = false;
            if (enemy != null && !enemy.isDead() && player != null && !player.isDead()) {
                // Stationary enemies attack only along a straight row or column within attackRange
                // tiles, turning to face the player first.
                if (isStationary(enemy)) {
                    int dx = player.x - enemy.x;
                    int dy = player.y - enemy.y;
                    // Pixel offsets become whole tiles by integer division toward zero, so
                    // anything within 15 pixels counts as 0. px * py == 0 means the player shares
                    // the enemy's row or column; e.g. dx 40 and dy 5 give px 2 and py 0, and with
                    // attackRange 2 the enemy faces direction 0 and attacks.
                    int px = dx / 16;
                    int py = dy / 16;
                    if (px * py == 0) {
                        if (Math.abs(px + py) > enemy.attackRange) {
                            attack = false;
                        } else {
                            // A player in the same column makes the enemy face 2 when below and 3
                            // otherwise, which includes the same tile.
                            if (px == 0) {
                                if (py > 0) {
                                    enemy.setDirection(2);
                                } else {
                                    enemy.setDirection(3);
                                }
                            } else if (px > 0) {
                                enemy.setDirection(0);
                            } else {
                                enemy.setDirection(1);
                            }

                            attack = true;
                        }
                    } else {
                        attack = false;
                    }
                } else if ((enemy.kind == 2 || enemy.kind == 3) && enemy.delayTicks == 0) {
                    attack = false;
                } else {
                    // Range in pixels is attackRange tiles plus 14, e.g. range 2 gives 32 + 14 =
                    // 46.
                    attack = DrawUtil.isWithinRange(enemy.x, enemy.y, WorldScreen.instance.player.x, WorldScreen.instance.player.y, (enemy.attackRange << 4) + 14);
                }
            }

            if (attack) {
                enemy.actOnTarget();
            } else {
                // The next attack is picked again about every 108 frames when no attack happens.
                if (WorldScreen.frame - enemy.lastPickTick > 108) {
                    enemy.pickAttack(false);
                }

                // With no target, the enemy routes to the player when in range and, on team 0,
                // also takes the player as its target; otherwise it plans its own path.
                if (enemy.target == null) {
                    if (inRange(enemy, WorldScreen.instance.player)) {
                        enemy.findRoute(WorldScreen.instance.player);
                        if (enemy.getTeam() == 0) {
                            enemy.setTarget(WorldScreen.instance.player);
                        }
                    } else {
                        enemy.planPath();
                    }
                } else {
                    // An existing target triggers a new route only when it has moved or the enemy
                    // is blocked or idle; out of range, the target is dropped.
                    if (enemy.hasTargetMoved() || enemy.isBlocked() || enemy.isIdle()) {
                        // Clears the static Enemy.attacking flag, which is shared by all enemies
                        // rather than held per enemy.
                        Enemy.attacking = false;
                        if (inRange(enemy, enemy.target)) {
                            enemy.findRoute(enemy.target);
                        } else {
                            enemy.setTarget(null);
                            enemy.planPath();
                        }
                    }

                }
            }
        }
    }

    /**
     * Kinds 2 and 3 drop their target once delayTicks is zero, then fall through to the normal
     * range test.
     */
    private static boolean inRange(Enemy enemy, Fighter target) {
        switch(enemy.kind) {
            case 2:
            case 3:
                if (enemy.delayTicks == 0) {
                    enemy.setTarget(null);
                    return false;
                }
            case 4:
            case 5:
            case 6:
            default:
                // The distance is measured to the player, not to target; target only has to exist
                // and be alive.
                if (target != null && enemy.bodyLength != 0 && !target.isDead()) {
                    // Addition binds before the shift, so bodyLength 2 gives (2 + 1) << 4 = 48 and
                    // a squared limit of 2304.
                    int len = enemy.bodyLength + 1 << 4;
                    return enemy.distanceSq(WorldScreen.instance.player) <= len * len;
                } else {
                    return false;
                }
        }
    }

    /**
     * Returns candidate tiles as {x, y} pairs near the player, or null when either fighter is null
     * or no tile is walkable.
     */
    public static int[][] findPath(Enemy enemy, Fighter player) {
        if (player != null && enemy != null) {
            int playerX = player.getTileX();
            int playerY = player.getTileY();
            int enemyX = enemy.getTileX();
            int enemyY = enemy.getTileY();
            int count = 0;
            TileMap map = WorldScreen.instance.map;
            byte range = enemy.attackRange;
            int[][] tiles;
            if (isStationary(enemy)) {
                // Stationary enemies only consider tiles on the player's row and column, at
                // distances 0 to range - 1, with four checks per step.
                tiles = new int[range * 4][2];

                for (int r = 0; r < range; ++r) {
                    int x = playerX - r;
                    if (map.canWalkTo(x, playerY)) {
                        tiles[count][0] = x;
                        tiles[count][1] = playerY;
                        ++count;
                    }

                    x = playerX + r;
                    if (map.canWalkTo(x, playerY)) {
                        tiles[count][0] = x;
                        tiles[count][1] = playerY;
                        ++count;
                    }

                    int y = playerY - r;
                    if (map.canWalkTo(playerX, y)) {
                        tiles[count][0] = playerX;
                        tiles[count][1] = y;
                        ++count;
                    }

                    y = playerY + r;
                    if (map.canWalkTo(playerX, y)) {
                        tiles[count][0] = playerX;
                        tiles[count][1] = y;
                        ++count;
                    }
                }
            } else {
                // room for every tile of the diamond of the given range
                tiles = new int[(range * range << 1) + (range * 2 + 1)][2];
                // Same column: rows run from range tiles on the enemy's side toward the far side,
                // 2 * range + 1 rows in all. Each row adds its centre tile, except on the player's
                // own row, then pairs of tiles at horizontal offsets up to range minus the row
                // distance. With range 1 that gives the tiles above, below, left and right of the
                // player.
                if (playerX == enemyX) {
                    int step = playerY < enemyY ? -1 : 1;
                    int row = playerY + (playerY < enemyY ? 1 : -1) * range;
                    int w = (range << 1) + 1;

                    while (w > 0) {
                        if (row != playerY && map.canWalkTo(playerX, row)) {
                            tiles[count][0] = playerX;
                            tiles[count][1] = row;
                            ++count;
                        }

                        for (int x = range - Math.abs(row - playerY); x > 0; --x) {
                            if (map.canWalkTo(playerX + x, row)) {
                                tiles[count][0] = playerX + x;
                                tiles[count][1] = row;
                                ++count;
                            }

                            if (map.canWalkTo(playerX - x, row)) {
                                tiles[count][0] = playerX - x;
                                tiles[count][1] = row;
                                ++count;
                            }
                        }

                        --w;
                        row += step;
                    }
                } else if (playerY == enemyY) {
                    // The same scan turned on its side, for when the player shares the enemy's
                    // row.
                    int step = playerX < enemyX ? -1 : 1;
                    int column = playerX + (playerX < enemyX ? 1 : -1) * range;
                    int w = (range << 1) + 1;

                    while (w > 0) {
                        if (column != playerX && map.canWalkTo(column, playerY)) {
                            tiles[count][0] = column;
                            tiles[count][1] = playerY;
                            ++count;
                        }

                        for (int x = range - Math.abs(column - playerX); x > 0; --x) {
                            if (map.canWalkTo(column, playerY + x)) {
                                tiles[count][0] = column;
                                tiles[count][1] = playerY + x;
                                ++count;
                            }

                            if (map.canWalkTo(column, playerY - x)) {
                                tiles[count][0] = column;
                                tiles[count][1] = playerY - x;
                                ++count;
                            }
                        }

                        --w;
                        column += step;
                    }
                } else {
                    // scan the diamond in diagonal lines of alternating length
                    int dx = enemyX - playerX;
                    int dy = enemyY - playerY;
                    int offsetX = dx > 0 ? 1 : -1;
                    int offsetY = dy > 0 ? -1 : 1;
                    int x = playerX;
                    // The diamond is walked in 2 * range + 1 diagonal lines that alternate between
                    // range + 1 and range tiles, starting range tiles from the player on the
                    // enemy's vertical side; for range 1 that is 2 + 1 + 2 = 5 positions, the
                    // whole diamond, with the player's own tile skipped.
                    int y = playerY + (dy > 0 ? 1 : -1) * range;

                    for (int i = range + 1 + range; i > 0; --i) {
                        int j = x;
                        int k = y;
                        int n = i % 2 == 1 ? range + 1 : range;

                        while (n > 0) {
                            if ((j != playerX || k != playerY) && map.canWalkTo(j, k)) {
                                tiles[count][0] = j;
                                tiles[count][1] = k;
                                ++count;
                            }

                            --n;
                            j += offsetX;
                            k += offsetY;
                        }

                        x -= i % 2 == 0 ? offsetX : 0;
                        y += (i % 2 == 0) ? 0 : offsetY;
                    }
                }
            }

            // No walkable candidate gives null rather than an empty array.
            if (count == 0) {
                return null;
            } else {
                int[][] result = new int[count][2];
                int visitedCount = 0;
                int notVisitedCount = 0;

                int i;
                int k;
                // selection sort by score; unvisited tiles fill the front, visited ones the back
                for (i = 0; i < count; ++i) {
                    k = i;
                    // The score is the Manhattan distance to the player plus twice the distance to
                    // the enemy, e.g. a tile 1 from the player and 3 from the enemy scores 1 + 6 =
                    // 7.
                    int score = distance(playerX, playerY, enemyX, enemyY, tiles[i][0], tiles[i][1]);
                    for (int j = i + 1; j < count; ++j) {
                        int sc = distance(playerX, playerY, enemyX, enemyY, tiles[j][0], tiles[j][1]);
                        if (sc < score) {
                            k = j;
                            score = sc;
                        }
                    }

                    int x = tiles[k][0];
                    int y = tiles[k][1];
                    // Tiles with visit mark 0 fill result from the front in ascending score; the
                    // others fill from the back, so the lowest-scoring marked tile ends up last.
                    if (map.getVisit(x, y) == 0) {
                        result[visitedCount][0] = x;
                        result[visitedCount][1] = y;
                        ++visitedCount;
                    } else {
                        result[count - notVisitedCount - 1][0] = x;
                        result[count - notVisitedCount - 1][1] = y;
                        ++notVisitedCount;
                    }

                    // The swap keeps the tiles not yet chosen in tiles[i + 1 ..] for the next
                    // pass.
                    if (k != i) {
                        tiles[k][0] = tiles[i][0];
                        tiles[k][1] = tiles[i][1];
                        tiles[i][0] = x;
                        tiles[i][1] = y;
                    }
                }

                // Swapping the last notVisitedCount / 2 entries with the entries at visitedCount
                // reverses the back section while each tile still has a non-zero mark, e.g. marked
                // tiles d, c, b, a become a, b, c, d, so these tiles also run from lowest to
                // highest score.
                k = notVisitedCount / 2;

                for (i = 0; i < k; ++i) {
                    int x = result[count - 1 - i][0];
                    int y = result[count - 1 - i][1];
                    if (map.getVisit(x, y) != 0) {
                        result[count - 1 - i][0] = result[visitedCount][0];
                        result[count - 1 - i][1] = result[visitedCount][1];
                        result[visitedCount][0] = x;
                        result[visitedCount][1] = y;
                        ++visitedCount;
                    }
                }

                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Kind 5 is always stationary; other kinds are only when the pending skill's effect name parses
     * to flag 0.
     */
    private static boolean isStationary(Enemy enemy) {
        if (enemy.kind == 5) {
            return true;
        } else {
            Skill skill = enemy.getPendingSkill();
            if (skill != null) {
                String effectName = skill.template.getEffectName();
                byte flag = Mover.animationType(effectName);
                if (flag == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    private static int distance(int x0, int y0, int x1, int y1, int xx, int yy) {
        return DrawUtil.manhattanDistance(x0, y0, xx, yy) + (DrawUtil.manhattanDistance(x1, y1, xx, yy) << 1);
    }

    /**
     * Kind 1 copies bodyLength into its attack range, and with bodyLength 0 its action and wait
     * timers are set too.
     */
    public static void prepare(Enemy enemy) {
        switch(enemy.kind) {
            case 1:
                if (enemy.bodyLength == 0) {
                    enemy.attackDelay = 11;
                    enemy.actionDelay = enemy.moveMode;
                }

                // Kind 1 then falls through to the break with attackRange equal to bodyLength;
                // kind 5 returns without changes.
                enemy.attackRange =enemy.bodyLength;
            case 2:
            case 3:
            case 4:
            default:
                break;
            case 5:
                return;
        }

    }
}
