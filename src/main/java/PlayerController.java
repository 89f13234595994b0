/*
 * Keeps all of the player's state in static fields and advances it once per tick through update.
 * Each update applies the airborne speed change, ticks the current animation and reacts when its
 * flag 8 appears, then runs the branch for the current phase value and counts down the
 * invulnerability and blink timers. The input handlers and tryInteract change phase, speeds,
 * jumpMode and targetIndex, and the next update acts on them. Movement is done pixel by pixel in
 * applyMovement, which tests each step with moveWithCollision against tiles and sprites. setState
 * chooses the animation for each state number, and paint draws the player, the phase 7 body
 * segments and the combo text.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerController {

    /**
     * playerY is the foot line of the player: collision boxes in moveWithCollision span from y
     * minus the animation height down to y, and paint draws at playerY + 1.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Trial position used by applyMovement and moveWithCollision. A step is tried on prevX or
     * prevY and copied into playerX or playerY only when it is free; otherwise the trial value is
     * rolled back.
     */
    public static int prevX = 0;
    public static int prevY = 0;
    /**
     * Pixels of downward movement counted by applyMovement. Going above 54 switches to state 5,
     * and landing in state 5 calls triggerDeath(7). Jumps subtract tileSize << 1 so the rise
     * offsets part of the later drop.
     */
    public static int fallDistance = 0;
    public static boolean facingRight = true;
    /**
     * Climbing direction used in phases 4 to 6: -1 up, 1 down, 0 still. Phase 4 adds 3 * moveDir
     * to playerY each tick.
     */
    public static byte moveDir;

    /**
     * Horizontal magnitudes; applyMovement moves pushRight - pushLeft pixels each tick, so only
     * their difference matters.
     */
    public static int pushLeft;
    public static int pushRight;
    /**
     * Vertical speeds in MathUtil's fixed form, written through toFixed and read through toInt.
     * applyMovement moves by fallSpeed reduced by riseSpeed, and update decays riseSpeed toward
     * gravity while airborne.
     */
    public static long riseSpeed;
    public static long fallSpeed;

    /**
     * Sideways carry for jumps and throws. In phase 0 it is read through toInt and drops by
     * MathUtil.randomRange(1, 5) each tick; in phase 3 it is used as a push directly.
     */
    public static int jumpCounter;
    public static boolean onGround;

    /**
     * Set by tryInteract on contact with a type 20 to 22 sprite (platform) or a type 1 sprite
     * (carrier). While either is set, update moves the player with sprite targetIndex instead of
     * clearing it.
     */
    public static boolean onPlatform;
    public static boolean onCarrier;
    /**
     * Step value most recently passed to update; paint reads its bit 0.
     */
    public static byte lastStep;
    /**
     * Bit set in phase 0: 1 pushes toward -x and 2 toward +x from jumpCounter, while 4 and 8 add
     * or subtract half of jumpCounter to riseSpeed once and are then cleared. In phase 3 it holds
     * the launching block's state instead.
     */
    public static byte jumpMode;
    public static boolean stateUnlocked;

    /**
     * Number last accepted by setState. update and the handlers branch on it, and writing it
     * directly to 0 makes the next setState run even for the same number.
     */
    public static int state;
    public static Animation anim;

    /**
     * Set to 30 on damage. update decrements it only while it is above 1 and returns 1 on the tick
     * it reaches 1. It then stays at 1 until resetGame clears it, so every invulnTimer == 0 check
     * keeps failing until then.
     */
    public static int invulnTimer = 0;

    /**
     * Animation objects are built once and shared; setState switches anim between them, so a reset
     * or setFrame on one also affects the next time that state is entered.
     */
    public static Animation standLeft = new Animation(0);
    public static Animation standRight = new Animation(1);
    public static Animation jumpRight = new Animation(3);
    public static Animation jumpLeft = new Animation(2);
    public static Animation longFallAnim = new Animation(33);
    public static Animation landAnim = new Animation(11);
    public static Animation hurtAnim = new Animation(10);
    public static Animation crushedAnim = new Animation(8);
    public static Animation timeOutAnim = new Animation(9);
    public static Animation turnAnim = new Animation(6);
    public static Animation blockAnimRight = new Animation(34);
    public static Animation blockAnimLeft = new Animation(35);
    public static Animation thrownAnim = new Animation(49);
    public static Animation teleportAnim = new Animation(7);
    public static Animation shieldAnim = new Animation(28);
    public static Animation flashAnimLeft = new Animation(29);
    public static Animation flashAnimRight = new Animation(30);
    public static Animation ladderAnim = new Animation(4);
    public static Animation ladderTopAnim = new Animation(48);

    public static int levelIndex = 0;
    public static int unlockedLevel = 0;
    /**
     * Mode that update and the handlers switch on: 0 normal movement, 1 teleport, 2 using a type 5
     * block, 3 thrown from a block, 4 climbing a type 0 sprite, 5 and 6 the steps between climbing
     * and standing at its top, and 7 passing hidden through a type 23 sprite.
     */
    public static int phase;
    /**
     * When false, paint skips the player animation; in phase 7 it draws the body segments instead.
     */
    public static boolean visible = true;
    /**
     * While nonzero, a blocked vertical step in applyMovement decrements it instead of landing the
     * player. The type 4 bounce in tryInteract sets it to 1.
     */
    public static byte pauseFrames = 0;
    /**
     * Indexes into TileMap.sprites, with -1 meaning none. isSpriteType checks the bounds, but most
     * direct uses index the array without a check, so they rely on the current phase having set a
     * valid index.
     */
    public static int targetIndex;
    public static int secondIndex;

    public static int health = 0;
    public static int score = 0;

    /**
     * Dropped by addScore. The shield pickup needs flashTimer at 0, and the flash pickup needs no
     * shield.
     */
    public static boolean shieldActive = false;
    /**
     * Counts down once per update, and each flash pickup adds 200 to it.
     */
    public static int flashTimer = 0;
    /**
     * After invulnTimer stops at 1, update toggles visibility on each even value of this timer and
     * forces the player visible at 1.
     */
    public static int blinkTimer = 0;
    public static boolean timeRunningOut = false;
    public static boolean finished = false;

    /**
     * comboIndex is the position in comboTexts being shown. comboTimer holds the paint calls left
     * for the current text (75 each), with 0 meaning idle and -1 meaning suppressed. comboStep
     * counts ticks spent on a type 5 block before the first text appears.
     */
    private static byte comboIndex = 0;
    private static int[] comboTexts = {-1, -1, -1};
    private static int comboTimer = 0;
    private static int comboStep = 0;

    /**
     * Sets only the values that carry over between lives; resetGame leaves health and score
     * untouched.
     */
    public static void resetCounters() {
        health = 3;
        score = 0;
        blinkTimer = 0;
    }

    /**
     * Always returns true. facingRight is not reset, so setState(1) picks the standing animation
     * for whichever way the player last faced.
     */
    public static boolean resetGame() {
        visible = true;
        phase = 0;
        lastStep = 0;
        playerX = TileMap.startX;
        playerY = TileMap.startY;
        // prev matches the start point, so the first applyMovement begins from the start position
        // rather than from the old one.
        prevX = playerX;
        prevY = playerY;
        shieldActive = false;
        flashTimer = 0;
        pushLeft = 0;
        pushRight = 0;
        riseSpeed = 0L;
        fallSpeed = 0L;
        onGround = false;
        onPlatform = false;
        onCarrier = false;
        jumpMode = 0;
        fallDistance = 0;
        invulnTimer = 0;
        // setState ignores calls while stateUnlocked is false, so it must be set before the call
        // below assigns the first animation. update reads anim and needs this to have run first.
        stateUnlocked = true;
        setState(1);
        targetIndex = -1;
        secondIndex = -1;
        // Stops the current track. If blinkTimer is still positive, for example after a hit, track
        // 4 is started instead.
        GameCanvas.stopMusic(GameCanvas.currentMusic);
        if (blinkTimer > 0) {
            GameCanvas.playMusic((byte) 4);
        }
        timeRunningOut = false;
        // Restores the single-text list (id 34) and zeroes comboStep.
        setComboTexts(0, true);
        return true;
    }

    /**
     * comboTexts lists text ids shown in turn. A −1 ends the list early.
     */
    private static void setComboTexts(int stage, boolean reset) {
        // A stage outside 0 to 3 leaves the array as it was but still resets the counters below.
        switch (stage) {
            case 0:
                comboTexts[0] = 34;
                comboTexts[1] = -1;
                comboTexts[2] = -1;
                break;
            case 1:
                comboTexts[0] = 35;
                comboTexts[1] = 36;
                comboTexts[2] = 40;
                break;
            case 2:
                comboTexts[0] = 37;
                comboTexts[1] = 38;
                comboTexts[2] = 40;
                break;
            case 3:
                comboTexts[0] = 39;
                comboTexts[1] = 40;
                comboTexts[2] = -1;
                break;
        }
        comboIndex = 0;
        comboTimer = 0;
        // reset false sets comboStep to 25, so the next tick on a type 5 block makes ++comboStep
        // 26, which is above 25, and the text shows at once. Every call shown here passes true.
        if (reset) {
            comboStep = 0;
        } else {
            comboStep = 25;
        }
    }

    /**
     * Returns 1 only on the tick invulnTimer steps from 2 to 1, and 0 otherwise.
     */
    public static int update(byte step) {
        lastStep = step;
        // While airborne the rise decays toward TileMap.gravity. Once it is no higher than that, it
        // is dropped to zero and the fall speed is driven toward twice that value.
        if (!onGround) {
            if (riseSpeed > TileMap.gravity) {
                riseSpeed = MathUtil.reduceTowards(riseSpeed, TileMap.gravity);
            } else {
                riseSpeed = 0L;
                fallSpeed = MathUtil.approach(fallSpeed, TileMap.gravity << 1);
            }
        }

        // The flash overlay animation ticks only on even flashTimer values, so it runs at half
        // speed: a timer of 200 gives 100 overlay ticks.
        if (flashTimer > 0) {
            if ((flashTimer & 1) == 0) {
                if (facingRight) {
                    flashAnimRight.tick();
                } else {
                    flashAnimLeft.tick();
                }
            }
            flashTimer--;
        }

        // The tick comes before the flag 8 test, so a state change happens on the same tick the
        // flag appears.
        anim.tick();
        if ((anim.flags & 8) != 0) {
            // At the end of the teleport-out animation the player moves to the destination sprite,
            // 2 pixels above its posY. prev is matched so the next applyMovement starts from
            // there, and the camera and tile cache are rebuilt before state 12 plays the mirrored
            // animation.
            if (state == 11 && isSpriteType(secondIndex, 3)) {
                playerX = TileMap.sprites[secondIndex].posX;
                playerY = TileMap.sprites[secondIndex].posY - 2;
                prevX = playerX;
                prevY = playerY;
                TileMap.cameraX = playerX;
                TileMap.cameraY = playerY;
                TileMap.buildCache();
                setState(12);
            } else if (state == 12) {
                phase = 0;
                standStill();
            } else {
                // The turn (state 10) hands over to state 3, the hit states 7 to 9 set flag 4 and
                // restart, and state 6 hides the player.
                if (state == 10) {
                    setState(3);
                } else if (state == 13) {
                    anim.flags |= 4;
                } else {
                    if (state == 7 || state == 8 || state == 9) {
                        anim.flags |= 4;
                        anim.restart();
                    } else if (state == 6) {
                        visible = false;
                    }
                }
            }
        }

        // The combo text appears after 26 consecutive ticks on a type 5 block with no text
        // showing. A comboTimer of −1 suppresses this until setComboTexts sets it back to 0.
        if (isSpriteType(targetIndex, 5) && comboTimer == 0) {
            if (++comboStep > 25) {
                comboStep = 0;
                comboTimer = 75;
                // The first text comes from comboTexts[comboIndex]. paint counts comboTimer down
                // from 75 and moves on to the next listed text when it reaches 1.
                MenuScreen.setTextLines(comboTexts[comboIndex], false);
            }
        } else if (comboStep != 0) {
            comboStep = 0;
        }

        if (phase == 0) {
            // Dropping below mapHeight costs one health point and plays track 1 like triggerDeath,
            // but the state and speeds are left alone. The invulnTimer test allows it once until
            // the timer is cleared.
            if (playerY > TileMap.mapHeight && invulnTimer == 0) {
                invulnTimer = 30;
                blinkTimer = 30;
                jumpCounter = 0;
                pushLeft = 0;
                pushRight = 0;
                onGround = false;
                pauseFrames = 0;
                health--;
                GameCanvas.playMusic((byte) 1);
            }

            // In phase 0, any index recorded for another sprite type is dropped here. onUpPress,
            // onDownPress and checkBlockInteraction therefore see only a sprite recorded since the
            // last phase 0 update.
            if (!onPlatform && !onCarrier) {
                targetIndex = -1;
            } else {
                if (onPlatform) {
                    // A platform with a nonzero state carries the player by its full velocity. One
                    // in state 0 pins playerY to its moveY.
                    if (TileMap.sprites[targetIndex].state != 0) {
                        playerX += TileMap.sprites[targetIndex].velX;
                        playerY += TileMap.sprites[targetIndex].velY;
                    } else {
                        playerY = TileMap.sprites[targetIndex].moveY;
                    }
                }

                if (onCarrier) {
                    // A carrier in state 2 sinks the player at a quarter of its velY. Once the
                    // player's top (playerY minus the animation height) is below mapHeight, the
                    // player is hidden and the carrier switches to state 4 with velY -2.
                    if (TileMap.sprites[targetIndex].state == 2) {
                        playerY += TileMap.sprites[targetIndex].velY / 4;
                        if (playerY - anim.getHeight() > TileMap.mapHeight) {
                            visible = false;
                            TileMap.sprites[targetIndex].velY = -2;
                            TileMap.sprites[targetIndex].state = 4;
                            TileMap.sprites[targetIndex].sprite.tick();
                            TileMap.sprites[targetIndex].toggle = false;
                        }
                    } else if (!TileMap.sprites[targetIndex].toggle) {
                        if (TileMap.sprites[targetIndex].state == 3) {
                            playerY += TileMap.sprites[targetIndex].velY / 4;
                        } else if (TileMap.sprites[targetIndex].state == 4) {
                            playerY += TileMap.sprites[targetIndex].velY;
                        }
                    } else {
                        playerY = TileMap.sprites[targetIndex].moveY;
                    }
                }
            }

            if (jumpMode != 0) {
                // Bits 1 and 2 turn jumpCounter into a one-sided push each tick. If the counter
                // drops below zero, the last push stays in place and jumpMode is cleared on the
                // following tick.
                if ((jumpMode & 1) != 0) {
                    pushLeft = MathUtil.toInt(jumpCounter);
                    pushRight = 0;
                } else if ((jumpMode & 2) != 0) {
                    pushLeft = 0;
                    pushRight = MathUtil.toInt(jumpCounter);
                }

                if ((jumpMode & 4) != 0) {
                    riseSpeed += jumpCounter >> 1;
                    jumpMode = (byte) (jumpMode & ~4);
                } else if ((jumpMode & 8) != 0) {
                    riseSpeed -= jumpCounter >> 1;
                    jumpMode = (byte) (jumpMode & ~8);
                }

                if (jumpCounter > 0) {
                    jumpCounter -= MathUtil.randomRange(1L, 5L);
                } else {
                    jumpMode = 0;
                }
            }
            // Runs after the carry and jump adjustments, so this tick's pushes and speeds are
            // used.
            applyMovement();
        } else if (phase == 2) {
            // State 9 while using a block puts the block back to param 0 on its first sprite every
            // tick, so kind reads 0 below.
            if (state == 9) {
                TileMap.sprites[targetIndex].param = 0;
                TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[0];
                TileMap.sprites[targetIndex].sprite.reset();
                TileMap.sprites[targetIndex].toggle = false;
            }

            // param packs the block's stage (kind) in the high byte and a counter (sub) in the low
            // byte. Kind moves from 0 to 1 via onUpPress, to 2 here, to 3 and then 4 via
            // checkBlockInteraction, and kind 4 launches the player below. onDownPress sends kinds
            // below 4 to 5, which ends the block use.
            int kind = TileMap.sprites[targetIndex].param >> 8;
            int sub = TileMap.sprites[targetIndex].param & 0xFF;

            if (kind == 1) {
                if ((TileMap.sprites[targetIndex].sprite.flags & 8) != 0) {
                    TileMap.sprites[targetIndex].param = (short) (0x200 | sub);
                }
            } else if (kind == 5) {
                if ((TileMap.sprites[targetIndex].sprite.flags & 8) != 0) {
                    TileMap.sprites[targetIndex].param = 0;
                    TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[0];
                    TileMap.sprites[targetIndex].sprite.reset();
                    TileMap.sprites[targetIndex].toggle = false;
                    phase = 0;
                    visible = true;
                    setComboTexts(0, true);
                }
            } else if (kind == 4) {
                if ((TileMap.sprites[targetIndex].sprites[1].flags & 8) != 0) {
                    // Launch reach grows with sub: sub 3 gives 8. A sideways launch scales it by
                    // 10/14, so 8 becomes 80 / 14 = 5.
                    int speed = (sub * 2) + 2;
                    int halfW = TileMap.sprites[targetIndex].sprite.getWidth() >> 1;

                    // Directions 0 and 2 launch straight up from the block centre with block state
                    // 0. Direction 1 launches from the -x edge facing -x, and direction 3 from the
                    // +x edge facing +x.
                    switch (TileMap.sprites[targetIndex].sprite.direction) {
                        case 0:
                        case 2:
                            TileMap.sprites[targetIndex].state = 0;
                            playerX = TileMap.sprites[targetIndex].posX;
                            break;
                        case 1:
                            TileMap.sprites[targetIndex].state = 1;
                            playerX = TileMap.sprites[targetIndex].posX - halfW;
                            speed = speed * 10 / 14;
                            if (facingRight) facingRight = false;
                            break;
                        case 3:
                            TileMap.sprites[targetIndex].state = 2;
                            playerX = TileMap.sprites[targetIndex].posX + halfW;
                            speed = speed * 10 / 14;
                            if (!facingRight) facingRight = true;
                            break;
                    }

                    long jumpHeight = -MathUtil.reduceTowards(TileMap.gravity, MathUtil.randomRange(1L, 5L));
                    // dist is the horizontal reach in fixed form: (speed + 2) tiles.
                    long dist = MathUtil.toFixed((speed + 2) * TileSet.tileSize);

                    // riseSpeed below solves a quadratic: (jumpHeight + sqrt(jumpHeight² −
                    // 8·jumpHeight·dist)) / 2. Since jumpHeight is negative and dist positive,
                    // disc exceeds jumpHeight², so root is larger than |jumpHeight| and riseSpeed
                    // comes out positive.
                    long disc = (jumpHeight * jumpHeight) - ((jumpHeight * dist) << 3);
                    long guess = disc;
                    long root = 0L;
                    // integer square root of the discriminant (Newton's method)
                    if (disc > 0L) {
                        // Example: disc 50 gives the guesses 50, 25, 13, 8, 7, 7. The loop stops
                        // when a guess no longer drops, leaving root 7, the integer square root of
                        // 50.
                        do {
                            root = guess;
                            guess = (disc / guess + guess) >> 1;
                        } while (root > guess);
                    }

                    // Example: jumpHeight -4 and dist 10 give disc 16 + 320 = 336, root 18 and
                    // riseSpeed (−4 + 18) >> 1 = 7. These are the values used in the example
                    // below.
                    riseSpeed = (jumpHeight + root) >> 1;
                    fallSpeed = 0L;

                    switch (TileMap.sprites[targetIndex].state) {
                        case 0: jumpCounter = 0; break;
                        // riseSpeed / jumpHeight is a positive over a negative value, so it
                        // truncates to zero or below and the divisor is at least 1. Example: 7 /
                        // −4 = −1, so the divisor is 2 and dist 10 gives 5. Launches straight up
                        // (state 0) get no sideways counter.
                        case 1: case 2: jumpCounter = MathUtil.toInt(dist / (1L - riseSpeed / jumpHeight)); break;
                    }

                    setState(14);
                    // Lifts the player by the block's height so the throw starts from its top.
                    playerY -= TileMap.sprites[targetIndex].sprite.getHeight();
                    // Puts the block back at kind 0, sub 1.
                    TileMap.sprites[targetIndex].param = 1;
                    TileMap.sprites[targetIndex].toggle = false;
                    // The block index is kept in secondIndex so phase 3 can restore its sprite
                    // once targetIndex is cleared.
                    secondIndex = targetIndex;
                    // The block's state (0 straight, 1 toward −x, 2 toward +x) becomes jumpMode.
                    // Phase 3 reads it as 1 = pushLeft and 2 = pushRight.
                    jumpMode = TileMap.sprites[targetIndex].state;
                    targetIndex = -1;
                    onGround = false;
                    phase = 3;
                    visible = true;
                    setComboTexts(0, true);
                }
            }
        } else if (phase == 3) {
            // Phase 3 uses jumpCounter as a raw push while the player rises.
            switch (jumpMode) {
                case 1: pushLeft = jumpCounter; pushRight = 0; break;
                case 2: pushLeft = 0; pushRight = jumpCounter; break;
            }
            // At the top of the throw the block gets its first sprite back. jumpCounter is
            // converted with toFixed to match the form phase 0 reads through toInt.
            if (riseSpeed <= 0L) {
                TileMap.sprites[secondIndex].sprite = TileMap.sprites[secondIndex].sprites[0];
                TileMap.sprites[secondIndex].sprite.reset();
                secondIndex = -1;
                phase = 0;
                jumpCounter = (int) MathUtil.toFixed(jumpCounter);
            }
            applyMovement();
        } else if (phase == 4) {
            // Climbing moves 3 pixels per tick in moveDir. Going down stops at the sprite's param
            // minus 1, which acts as the lower end of the climb, and the player then stands there
            // with gravity restored.
            if (invulnTimer == 0) {
                if (!onGround) onGround = true;
                if (jumpMode != 0) jumpMode = 0;
                playerY += 3 * moveDir;
                if (moveDir == 1 && playerY > TileMap.sprites[targetIndex].param - 1) {
                    playerY = TileMap.sprites[targetIndex].param - 1;
                    moveDir = 0;
                    phase = 0;
                    riseSpeed = 0L;
                    fallSpeed = TileMap.gravity;
                    onGround = true;
                    standStill();
                }
            } else if (state == 9 && anim.direction == 2) {
                phase = 0;
                fallSpeed = TileMap.gravity;
            }
        } else if (phase == 6) {
            // Phase 6 is the step at the top. Moving up enters phase 5 with state 17; moving down
            // places the player offset pixels below the sprite top with a vertical shake and
            // resumes phase 4.
            if (moveDir == -1) {
                phase = 5;
                setState(17);
            } else if (moveDir == 1) {
                int offset = Atlas.frameHeight(173);
                TileMap.shakeAmplitudeY = -offset;
                TileMap.shakeIndexY = 0;
                playerY = TileMap.sprites[targetIndex].posY + offset;
                phase = 4;
            }
        } else if (phase == 5) {
            // Phase 5 is the step onto the top. Moving up finishes the climb standing; moving down
            // goes on into phase 6. A climb off the top therefore passes through 6 and then 5, and
            // a climb down from the top through 5, 6 and then 4.
            if (moveDir == -1) {
                moveDir = 0;
                phase = 0;
                standStill();
            } else if (moveDir == 1) {
                phase = 6;
                setState(17);
            }
        } else if (phase == 7) {
            // Sizes are read from Atlas frames so they match the segments paint draws for this
            // phase.
            int bodyHeight = Atlas.frameHeight(180);
            int handleHeight = Atlas.frameHeight(220);
            int segmentStep = (Atlas.frameWidth(172) >> 1) - 1;
            int tipOffset = (Atlas.frameWidth(194) >> 1) - 1;

            // The player sinks 6 pixels per tick, capped at param + handleHeight + bodyHeight.
            // Inside the band between posY and param, it also slides 6 pixels per tick toward
            // extra. Past the band it is placed at extra's side and falls freely.
            if (playerY - bodyHeight < TileMap.sprites[targetIndex].param + handleHeight) {
                playerY += 6;
                if (playerY > TileMap.sprites[targetIndex].param + handleHeight + bodyHeight) {
                    playerY = TileMap.sprites[targetIndex].param + handleHeight + bodyHeight;
                }
                if (playerY - bodyHeight > TileMap.sprites[targetIndex].posY) {
                    if (playerY - bodyHeight < TileMap.sprites[targetIndex].param) {
                        if (TileMap.sprites[targetIndex].extra < TileMap.sprites[targetIndex].posX) {
                            playerX -= 6;
                            if (playerX < TileMap.sprites[targetIndex].extra - segmentStep + tipOffset) {
                                playerX = TileMap.sprites[targetIndex].extra - segmentStep + tipOffset;
                            }
                        } else if (TileMap.sprites[targetIndex].extra > TileMap.sprites[targetIndex].posX) {
                            playerX += 6;
                            if (playerX > TileMap.sprites[targetIndex].extra + segmentStep - tipOffset) {
                                playerX = TileMap.sprites[targetIndex].extra + segmentStep - tipOffset;
                            }
                        }
                    }
                }
            } else {
                if (TileMap.sprites[targetIndex].extra < TileMap.sprites[targetIndex].posX) {
                    playerX = TileMap.sprites[targetIndex].extra - segmentStep + tipOffset;
                } else if (TileMap.sprites[targetIndex].extra > TileMap.sprites[targetIndex].posX) {
                    playerX = TileMap.sprites[targetIndex].extra + segmentStep - tipOffset;
                } else {
                    playerX = TileMap.sprites[targetIndex].extra;
                }
                onGround = false;
                riseSpeed = 0L;
                fallSpeed = TileMap.gravity;
                visible = true;
                phase = 0;
            }
        }

        // While invulnTimer is above 1, the blink timer is frozen. Both start at 30, so after a
        // hit 29 invulnerable ticks come first and 30 blinking ticks follow.
        if (invulnTimer > 1) {
            invulnTimer--;
            if (invulnTimer == 1) {
                return 1;
            }
        } else if (blinkTimer > 0) {
            boolean ignoreBlink = false;
            // Blinking does not change visibility while the player is hidden by a mode (phase 1,
            // phase 7, or phase 2 past kind 0), but the timer still runs out.
            if ((phase == 2 && TileMap.sprites[targetIndex].param >> 8 != 0) || phase == 7 || phase == 1) {
                ignoreBlink = true;
            }
            if (!ignoreBlink) {
                if ((blinkTimer & 1) == 0) visible = !visible;
                if (blinkTimer == 1) visible = true;
            }
            blinkTimer--;
        }
        return 0;
    }

    /**
     * The bounds check makes -1 and out-of-range indexes return false rather than throw.
     */
    private static boolean isSpriteType(int index, int type) {
        if (index > -1 && index < TileMap.sprites.length) {
            if (TileMap.sprites[index].type == type) return true;
        }
        return false;
    }

    /**
     * Amounts 0, 1 and 2 add 50, 100 and 150. Any other amount adds nothing but still removes the
     * shield and plays track 2.
     */
    public static void addScore(byte amount) {
        if (shieldActive) shieldActive = false;
        switch (amount) {
            case 0: score += 50; break;
            case 1: score += 100; break;
            case 2: score += 150; break;
        }
        GameCanvas.playMusic((byte) 2);
    }

    /**
     * Acts only in phase 0 or 3 while no target is held or the target is a type 0 sprite. Returns
     * 2 when the sprite now supports the player, 1 after a crush, and 0 otherwise. Types 0, 3, 5
     * and 23 fall through to record the index as targetIndex.
     */
    public static int tryInteract(int index, boolean fromAbove) {
        if ((phase == 0 || phase == 3) && (targetIndex == -1 || isSpriteType(targetIndex, 0))) {
            switch (TileMap.sprites[index].type) {
                case 0:
                case 3:
                case 5:
                    break;
                case 1:
                    // A carrier is boarded only while the player is not rising.
                    if (!onCarrier && riseSpeed == 0L) {
                        targetIndex = index;
                        onCarrier = true;
                        onGround = true;
                        jumpMode = 0;
                        fallSpeed = 0L;
                        // A carrier that is moving (neither state 0 nor 4) puts the player a
                        // quarter of its velY past moveY, matching the quarter-speed carry in
                        // update. It is then set to state 1.
                        if (TileMap.sprites[targetIndex].state != 4 && TileMap.sprites[targetIndex].state != 0) {
                            playerY = TileMap.sprites[targetIndex].moveY + TileMap.sprites[targetIndex].velY / 4;
                        } else {
                            playerY = TileMap.sprites[targetIndex].moveY;
                        }
                        TileMap.sprites[targetIndex].state = 1;
                        return 2;
                    }
                    return 0;
                case 4:
                    // Bounces work only from above and while not invulnerable. Each contact ticks
                    // the sprite and stands the player on its top; pauseFrames 1 keeps the next
                    // blocked step from counting as a landing.
                    if (invulnTimer == 0 && fromAbove) {
                        TileMap.sprites[index].sprite.tick();
                        playerY = TileMap.sprites[index].posY - TileMap.sprites[index].sprite.getHeight();
                        prevY = playerY;
                        pauseFrames = 1;
                        if ((TileMap.sprites[index].sprite.flags & 8) != 0) {
                            // A bounce caught mid-fall starts from a fall distance of zero.
                            if (state == 5) fallDistance = 0;
                            stateUnlocked = true;
                            setState(4);
                            anim.setFrame(0);
                            onGround = true;
                            jumpMode = 0;
                            applyJump(false, false);
                            // applyJump has just subtracted tileSize << 1 from fallDistance, so
                            // this brings it back to its value before the bounce. Example: 54
                            // gives a bonus of toFixed(6) with key 129 held, and toFixed(54 / 9 −
                            // 3) = toFixed(3) otherwise.
                            fallDistance += TileSet.tileSize << 1;
                            if (GameCanvas.isKeyHeld(129)) {
                                riseSpeed += MathUtil.toFixed(fallDistance / 9);
                            } else {
                                riseSpeed += MathUtil.toFixed(fallDistance / 9 - 3);
                                // Without key 129 held, the bounce is never weaker than the
                                // toFixed(8) of a normal jump.
                                if (MathUtil.toInt(riseSpeed) < 8) riseSpeed = MathUtil.toFixed(8);
                            }
                            fallDistance = 0;
                            TileMap.sprites[index].sprite.reset();
                        }
                        return 2;
                    }
                    return 0;
                // Touching while not rising counts as a hit when falling faster than gravity, or
                // at gravity within 3 pixels of the sprite's top. Only a sprite with toggle set
                // crushes, using death state 8, and the player is pinned to its posY.
                case 6: {
                    boolean collision = false;
                    if (riseSpeed == 0L) {
                        if (fallSpeed == TileMap.gravity && TileMap.sprites[index].posY - playerY < 3) {
                            collision = true;
                        } else if (fallSpeed > TileMap.gravity) {
                            collision = true;
                        }
                    }
                    if (collision && TileMap.sprites[index].toggle) {
                        triggerDeath(8);
                        playerY = TileMap.sprites[index].posY;
                        prevY = playerY;
                        return 1;
                    }
                    return 0;
                }
                // Pickups are chosen by param: -1 shield, -2 flash time, 0 one health point up to
                // 3, and above 0 that many score points. Clearing toggle consumes the pickup; a
                // health pickup is consumed even at full health. Pickups return 0 without
                // recording targetIndex.
                case 9:
                    if (TileMap.sprites[index].toggle) {
                        if (TileMap.sprites[index].param == -1 && !shieldActive && flashTimer == 0) {
                            shieldActive = true;
                            TileMap.sprites[index].toggle = false;
                        }
                        if (TileMap.sprites[index].param == -2 && !shieldActive) {
                            flashTimer += 200;
                            TileMap.sprites[index].toggle = false;
                        }
                        if (TileMap.sprites[index].param == 0) {
                            if (health < 3) health++;
                            TileMap.sprites[index].toggle = false;
                        }
                        if (TileMap.sprites[index].param > 0) {
                            TileMap.sprites[index].toggle = false;
                            score += TileMap.sprites[index].param;
                            GameCanvas.playMusic((byte) 0);
                            return 0;
                        }
                    }
                    return 0;
                case 20:
                case 21:
                case 22:
                    // Platforms are boarded only while the player is not rising. One with a
                    // nonzero state adds its full velY, matching the full-speed carry in update.
                    if (!onPlatform && riseSpeed == 0L) {
                        targetIndex = index;
                        onPlatform = true;
                        onGround = true;
                        jumpMode = 0;
                        fallSpeed = 0L;
                        if (TileMap.sprites[targetIndex].state != 0) {
                            playerY = TileMap.sprites[targetIndex].moveY + TileMap.sprites[targetIndex].velY;
                        } else {
                            playerY = TileMap.sprites[targetIndex].moveY;
                        }
                        return 2;
                    }
                    return 0;
                // Hides the player, places it on the sprite and stops the pushes. The index is
                // recorded below for phase 7 to use.
                case 23:
                    visible = false;
                    phase = 7;
                    playerX = TileMap.sprites[index].posX;
                    playerY = TileMap.sprites[index].posY;
                    pushRight = 0;
                    pushLeft = 0;
                    break;
                default:
                    return 0;
            }
            targetIndex = index;
        }
        return 0;
    }

    /**
     * Tests a box 7 pixels wide (prevX ± 3) from prevY minus the animation height down to prevY.
     * Returns true only when the tile trace gives a value other than -252645136 that is zero or
     * less and the sprites return neither 1 nor 2.
     */
    private static boolean moveWithCollision(boolean scanRow, boolean fromEnd, boolean fromAbove, boolean applyChanges) {
        int h = anim.getHeight();
        int minX = prevX - 3;
        int top = prevY - h;
        int maxX = prevX + 3;
        boolean free = false;
        int correction;

        if ((correction = TileMap.traceTileMove(minX, top, maxX, prevY, scanRow, fromEnd, fromAbove, applyChanges)) != -252645136) {
            // A nonzero correction moves prevY and playerY at once, even when the step is then
            // reported as blocked. Example: -2 lifts both by 2 pixels and the step stays free.
            if (correction != 0) {
                prevY += correction;
                playerY = prevY;
            }
            free = correction <= 0;
        }

        int spriteResult;
        if ((spriteResult = TileMap.interactSprites(minX, top, maxX, prevY, scanRow, fromEnd, fromAbove)) == 2) {
            free = false;
        }

        if (spriteResult == 1) {
            free = false;
        }
        return free;
    }

    /**
     * Horizontal motion is pushRight − pushLeft, so pushRight moves toward +x and pushLeft toward
     * −x. Vertical motion comes from fallSpeed reduced by riseSpeed: a positive ySign moves down
     * and counts toward fallDistance.
     */
    private static void applyMovement() {
        // Does nothing while every push and speed is zero, so prev values keep their last trial
        // positions.
        if (pushLeft > 0 || pushRight > 0 || riseSpeed > 0L || fallSpeed > 0L) {
            int xVal = pushRight - pushLeft;
            int xSign = 0;
            if (xVal != 0) xSign = xVal > 0 ? 1 : -1;

            int yVal = MathUtil.toInt(MathUtil.reduceTowards(fallSpeed, riseSpeed));
            int ySign = 0;
            if (yVal != 0) ySign = yVal > 0 ? 1 : -1;

            int absX = xVal > 0 ? xVal : -xVal;
            int absY = yVal > 0 ? yVal : -yVal;
            // The loop runs for the larger magnitude, and each axis stops after its own count.
            // Example: xVal 4 and yVal -2 move 4 pixels toward +x and 2 up, alternating x then y.
            int maxStep = absX > absY ? absX : absY;

            prevX = playerX;
            prevY = playerY;

            boolean movingX = xSign != 0;
            boolean movingY = ySign != 0;
            boolean falling = false;

            // The fourth argument to the tile trace is true only for downward steps while not
            // invulnerable and with fallDistance under 54.
            boolean mayCollect = ySign > 0 && invulnTimer == 0 && fallDistance < 54;
            boolean movingRight = xSign > 0;
            boolean movingDown = ySign > 0;

            for (int i = 0; (movingX || movingY) && i < maxStep; i++) {
                if (movingX) {
                    prevX += xSign;
                    movingX = --absX > 0;
                    // A blocked x step restores prevX and stops x movement for the rest of this
                    // call.
                    if (moveWithCollision(false, movingRight, false, false)) playerX = prevX;
                    else {
                        prevX = playerX;
                        movingX = false;
                    }
                }
                if (movingY) {
                    prevY += ySign;
                    movingY = --absY > 0;
                    if (moveWithCollision(true, false, movingDown, mayCollect)) {
                        // A free step down leaves the ground unless the player is on a platform;
                        // only downward steps add to fallDistance.
                        if (onGround && !onPlatform) onGround = false;
                        if ((falling = ySign > 0)) fallDistance += ySign;
                        playerY = prevY;
                        if (fallDistance > 54 && pauseFrames == 0 && invulnTimer == 0) {
                            stateUnlocked = true;
                            setState(5);
                        }
                    } else {
                        if (pauseFrames == 0) {
                            // A blocked step in the air resets the speeds to a plain gravity fall.
                            // Landing without key 2572 held also stops x movement for the rest of
                            // this call.
                            if (!onGround) {
                                fallSpeed = TileMap.gravity;
                                riseSpeed = 0L;
                                if (ySign > 0 && !GameCanvas.isKeyHeld(2572)) {
                                    movingX = false;
                                }
                            }
                            // Landing clears the jump bits, turns a jump animation into state 3,
                            // and turns state 5 into death state 7 before fallDistance is cleared.
                            if (ySign > 0) {
                                falling = false;
                                onGround = true;
                                jumpMode = 0;
                                if (state == 4) {
                                    stateUnlocked = true;
                                    setState(3);
                                } else if (state == 5) triggerDeath(7);
                                fallDistance = 0;
                            }
                        } else pauseFrames--;
                        movingY = false;
                        prevY = playerY;
                    }
                }
            }
            // After any fall longer than 6 pixels in this call, the jump animation is forced to
            // frame 1, except during a pause, invulnerability or state 5.
            if (falling && fallDistance > 6 && pauseFrames == 0 && invulnTimer == 0 && state != 5) {
                stateUnlocked = true;
                setState(4);
                anim.setFrame(1);
            }
        }
    }

    /**
     * Ignored while invulnerable. Otherwise it plays the given hit state (7 hurtAnim, 8
     * crushedAnim, 9 timeOutAnim), stops all motion and takes one health point.
     */
    public static void triggerDeath(int deathState) {
        if (invulnTimer == 0) {
            stateUnlocked = true;
            setState(deathState);
            // Clearing stateUnlocked right after the switch keeps the hit animation from being
            // replaced by the next setState. It stays locked until a jump, a bounce, a long fall, a
            // block use or resetGame sets stateUnlocked again.
            stateUnlocked = false;

            // State 9 leaves visibility as it is.
            if (state != 9) visible = true;

            invulnTimer = 30;
            blinkTimer = 30;
            fallSpeed = 0L;
            riseSpeed = 0L;
            pushLeft = pushRight = 0;
            pauseFrames = 0;
            health--;
            GameCanvas.playMusic((byte) 1);
        }
    }

    /**
     * In phase 0 the pushes are stopped, and the standing animation is used only when grounded and
     * not invulnerable. In phase 4 the climb halts with state 16.
     */
    public static void standStill() {
        if (phase == 0) {
            pushRight = 0;
            pushLeft = 0;
            if (onGround && invulnTimer == 0) setState(1);
        } else if (phase == 4) {
            moveDir = 0;
            setState(16);
        }
    }

    public static void onLeftPress() {
        if (phase == 0) {
            // Ignored during the turn (state 10) and the long fall (state 5).
            if (invulnTimer == 0 && state != 10 && state != 5) {
                if (jumpMode != 0) jumpMode = 0;
                // On the ground, pressing -x while facing +x plays the turn first, and update
                // switches to state 3 when it ends.
                if (onGround) {
                    pushLeft = 4;
                    pushRight = 0;
                    if (facingRight) {
                        facingRight = false;
                        setState(10);
                    } else {
                        setState(3);
                    }
                } else if (state == 4) {
                    if (!facingRight) {
                        pushLeft = 6;
                    } else {
                        if (pushRight > 0) pushRight--;
                        if (pushRight == 0) {
                            pushLeft = 2;
                            facingRight = false;
                            state = 0;
                            setState(4);
                        }
                    }
                }
            }
        } else if (phase == 2) {
            int kind = TileMap.sprites[targetIndex].param >> 8;
            // Kind 2 pushes the block 4 pixels toward -x. The tile space is first checked at the
            // block's posY. After the move, if a one-pixel downward step at the block's new -x
            // edge is free, the move is undone, so the block moves only where that step is
            // blocked. moveWithCollision may also shift playerY by a tile correction.
            if (kind == 2) {
                prevY = TileMap.sprites[targetIndex].posY;
                if (moveWithCollision(false, false, false, false)) {
                    prevY++;
                    playerX -= 4;
                    TileMap.sprites[targetIndex].posX -= 4;
                    prevX = TileMap.sprites[targetIndex].posX - (TileMap.sprites[targetIndex].sprite.getWidth() >> 1);
                    if (moveWithCollision(true, false, true, true)) {
                        playerX += 4;
                        TileMap.sprites[targetIndex].posX += 4;
                    }
                }
                // Resets the combo counters so the text timing starts over.
                comboIndex = 0;
                comboStep = 0;
                comboTimer = 0;
            }
        } else if (phase == 4) {
            // A side press while climbing drops the player to phase 0 on the ground, then runs
            // again as a phase 0 press. It recurses only once because phase is now 0.
            riseSpeed = 0L;
            fallSpeed = TileMap.gravity;
            onGround = true;
            jumpMode = 0;
            moveDir = 0;
            phase = 0;
            onLeftPress();
        }
    }

    public static void onRightPress() {
        if (phase == 0) {
            // Mirror of onLeftPress toward +x; the block push below checks the +x edge.
            if (invulnTimer == 0 && state != 10 && state != 5) {
                if (jumpMode != 0) jumpMode = 0;
                if (onGround) {
                    pushLeft = 0;
                    pushRight = 4;
                    if (!facingRight) {
                        facingRight = true;
                        setState(10);
                    } else {
                        setState(3);
                    }
                } else if (state == 4) {
                    if (facingRight) {
                        pushRight = 6;
                    } else {
                        if (pushLeft > 0) pushLeft--;
                        if (pushLeft == 0) {
                            pushRight = 2;
                            facingRight = true;
                            state = 0;
                            setState(4);
                        }
                    }
                }
            }
        } else if (phase == 2) {
            int kind = TileMap.sprites[targetIndex].param >> 8;
            if (kind == 2) {
                prevY = TileMap.sprites[targetIndex].posY;
                if (moveWithCollision(false, true, false, false)) {
                    prevY++;
                    playerX += 4;
                    TileMap.sprites[targetIndex].posX += 4;
                    prevX = TileMap.sprites[targetIndex].posX + (TileMap.sprites[targetIndex].sprite.getWidth() >> 1);
                    if (moveWithCollision(true, false, true, true)) {
                        playerX -= 4;
                        TileMap.sprites[targetIndex].posX -= 4;
                    }
                }
                comboIndex = 0;
                comboStep = 0;
                comboTimer = 0;
            }
        } else if (phase == 4) {
            riseSpeed = 0L;
            fallSpeed = TileMap.gravity;
            onGround = true;
            jumpMode = 0;
            moveDir = 0;
            phase = 0;
            onRightPress();
        }
    }

    public static void onDownPress() {
        if (phase == 0) {
            if (invulnTimer == 0) {
                // Climbing down starts only on a type 0 target while above its lower end. A
                // horizontal offset snaps the player to the sprite's x and sets a shake of that
                // offset.
                if (isSpriteType(targetIndex, 0) && playerY < TileMap.sprites[targetIndex].param - 1) {
                    phase = 4;
                    fallDistance = 0;
                    if (playerX != TileMap.sprites[targetIndex].posX) {
                        TileMap.shakeAmplitudeX = playerX - TileMap.sprites[targetIndex].posX;
                        TileMap.shakeIndexX = 0;
                        playerX = TileMap.sprites[targetIndex].posX;
                    }

                    // At or above the sprite's top, the player enters through phase 5 with moveDir
                    // 1, which update carries through phase 6 into phase 4.
                    if (playerY <= TileMap.sprites[targetIndex].posY) {
                        moveDir = 1;
                        phase = 5;
                    } else {
                        setState(15);
                    }
                } else {
                    standStill();
                }
            }
        } else if (phase == 2) {
            int kind = TileMap.sprites[targetIndex].param >> 8;
            int sub = TileMap.sprites[targetIndex].param & 0xFF;
            // Kinds below 4 switch to kind 5 on the block's third sprite. Kind 0 gets flag 8 set
            // directly, which update's kind 5 branch checks, while kinds 1 to 3 restart the sprite
            // first.
            if (kind < 4) {
                TileMap.sprites[targetIndex].param = (short) (0x500 | sub);
                TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[2];
                if (kind > 0) {
                    TileMap.sprites[targetIndex].sprite.flags = (TileMap.sprites[targetIndex].sprite.flags | 2);
                    TileMap.sprites[targetIndex].sprite.reset();
                } else {
                    TileMap.sprites[targetIndex].sprite.flags = (TileMap.sprites[targetIndex].sprite.flags | 8);
                    TileMap.sprites[targetIndex].sprite.flags = (TileMap.sprites[targetIndex].sprite.flags | 4);
                }
            }
            // -1 blocks further combo texts until setComboTexts runs again.
            comboTimer = -1;
        } else if (phase == 4) {
            moveDir = 1;
            setState(15);
        }
    }

    public static void onUpPress() {
        if (phase == 0) {
            if (invulnTimer == 0) {
                // Climbing up starts only on a type 0 target while below its top. Otherwise the
                // press is an upward jump.
                if (isSpriteType(targetIndex, 0) && playerY > TileMap.sprites[targetIndex].posY) {
                    phase = 4;
                    fallDistance = 0;
                    if (playerX != TileMap.sprites[targetIndex].posX) {
                        TileMap.shakeAmplitudeX = playerX - TileMap.sprites[targetIndex].posX;
                        TileMap.shakeIndexX = 0;
                        playerX = TileMap.sprites[targetIndex].posX;
                    }
                    int prevH = anim.getHeight();
                    setState(15);
                    // Shifts playerY by the height difference between the old and new animations,
                    // passed through MathUtil.clampMagnitude.
                    playerY -= MathUtil.clampMagnitude(prevH - anim.getHeight());
                } else {
                    applyJump(false, false);
                }
            }
        } else if (phase == 2) {
            int kind = TileMap.sprites[targetIndex].param >> 8;
            int sub = TileMap.sprites[targetIndex].param & 0xFF;
            // Kind 0 moves to kind 1 on the block's third sprite with flag bits 2 and 4 cleared.
            // update moves it to kind 2 when that sprite sets flag 8.
            if (kind == 0) {
                TileMap.sprites[targetIndex].param = (short) (0x100 | sub);
                TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[2];
                TileMap.sprites[targetIndex].sprite.flags = (TileMap.sprites[targetIndex].sprite.flags & ~6);
                TileMap.sprites[targetIndex].sprite.reset();
            }
            visible = false;
            setComboTexts(2, true);
        } else if (phase == 4) {
            // Within offset pixels of the sprite's top, the climb ends in phase 6 two pixels above
            // posY, with a vertical shake of the jump.
            moveDir = -1;
            int offset = Atlas.frameHeight(173);
            if (playerY <= TileMap.sprites[targetIndex].posY + offset) {
                TileMap.shakeAmplitudeY = playerY - TileMap.sprites[targetIndex].posY + 2;
                TileMap.shakeIndexY = 0;
                playerY = TileMap.sprites[targetIndex].posY - 2;
                phase = 6;
                riseSpeed = 0L;
                fallSpeed = TileMap.gravity;
                onGround = true;
            } else {
                setState(15);
            }
        }
    }

    /**
     * Grounded, it starts a jump with riseSpeed toFixed(8); if both flags are set, the right
     * branch runs last and wins. In the air, pressing away from the facing direction first cancels
     * any carry and reverses on the next press with 4, while pressing toward it sets 7.
     */
    public static void applyJump(boolean left, boolean right) {
        if (phase == 0) {
            if (invulnTimer == 0 && state != 5) {
                if (onGround) {
                    onGround = false;
                    riseSpeed = MathUtil.toFixed(8);
                    fallSpeed = 0L;
                    stateUnlocked = true;
                    // The rise is counted as negative fall distance, so only the drop below the
                    // take-off height moves toward the 54-pixel limit.
                    fallDistance -= TileSet.tileSize << 1;

                    if (left) {
                        // A sideways take-off carry is toFixed(4) reduced by a random 1 to 5.
                        jumpCounter = (int) MathUtil.reduceTowards(MathUtil.toFixed(4), MathUtil.randomRange(1L, 5L));
                        jumpMode = 1;
                        facingRight = false;
                    }
                    if (right) {
                        jumpCounter = (int) MathUtil.reduceTowards(MathUtil.toFixed(4), MathUtil.randomRange(1L, 5L));
                        jumpMode = 2;
                        facingRight = true;
                    }

                    setState(4);
                } else {
                    if (facingRight) {
                        if (left) {
                            if (jumpCounter > 0) jumpCounter = 0;
                            else {
                                jumpCounter = (int) MathUtil.toFixed(4);
                                jumpMode = 1;
                                facingRight = false;
                                state = 0;
                                setState(4);
                            }
                        }
                        if (right) {
                            jumpCounter = (int) MathUtil.toFixed(7);
                            jumpMode = 2;
                        }
                    } else {
                        if (left) {
                            jumpCounter = (int) MathUtil.toFixed(7);
                            jumpMode = 1;
                        }
                        if (right) {
                            if (jumpCounter > 0) jumpCounter = 0;
                            else {
                                jumpCounter = (int) MathUtil.toFixed(4);
                                jumpMode = 2;
                                facingRight = true;
                                state = 0;
                                setState(4);
                            }
                        }
                    }
                }
            }
        } else if (phase == 4) {
            // A jump while climbing leaves phase 4 and runs as a phase 0 jump.
            moveDir = 0;
            phase = 0;
            applyJump(left, right);
        }
    }

    public static void checkBlockInteraction() {
        if (invulnTimer == 0) {
            // A teleport starts only when findNextTeleport, keyed by the param's high byte,
            // returns a type 3 sprite, and not while one is already running. The player is placed
            // on the source and update finishes the move.
            if (isSpriteType(targetIndex, 3)) {
                secondIndex = TileMap.findNextTeleport(TileMap.sprites[targetIndex].param >> 8);
                if (state != 11 && state != 12 && isSpriteType(secondIndex, 3)) {
                    standStill();
                    playerX = TileMap.sprites[targetIndex].posX;
                    playerY = TileMap.sprites[targetIndex].posY;
                    prevX = playerX;
                    prevY = playerY;
                    phase = 1;
                    visible = true;
                    stateUnlocked = true;
                    setState(11);
                }
            } else if (isSpriteType(targetIndex, 5)) {
                // From phase 0 the first use enters phase 2 with param 1, which means kind 0 and
                // sub 1.
                if (phase == 0) {
                    phase = 2;
                    TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[0];
                    TileMap.sprites[targetIndex].sprite.reset();
                    TileMap.sprites[targetIndex].toggle = true;
                    TileMap.sprites[targetIndex].param = 1;
                    setState(13);
                    setComboTexts(1, true);
                } else if (phase == 2) {
                    int kind = TileMap.sprites[targetIndex].param >> 8;
                    int sub = TileMap.sprites[targetIndex].param & 0xFF;

                    if (kind == 0) {
                        // Kind 0 steps sub through 1 to 5 and wraps around: sub 5 becomes 6, which
                        // is above 5, so the low byte is cleared and set to 1. update turns sub
                        // into the launch speed sub * 2 + 2, giving 4 to 12.
                        if ((++TileMap.sprites[targetIndex].param & 0xFF) > 5) {
                            TileMap.sprites[targetIndex].param = (short) (TileMap.sprites[targetIndex].param & 0xFF00);
                            TileMap.sprites[targetIndex].param = (short) (TileMap.sprites[targetIndex].param + 1);
                        }
                        anim.flags = (anim.flags & ~4);
                        comboIndex = 0;
                        comboStep = 0;
                        comboTimer = 0;
                    } else if (kind == 2) {
                        TileMap.sprites[targetIndex].param = (short) (0x300 | sub);
                        TileMap.sprites[targetIndex].sprite = TileMap.sprites[targetIndex].sprites[0];
                        TileMap.sprites[targetIndex].sprite.reset();
                        setComboTexts(3, true);
                    } else if (kind == 3) {
                        // For directions other than 1 and 3, the probe stays at the block centre
                        // on the -x side.
                        int halfW = TileMap.sprites[targetIndex].sprite.getWidth() >> 1;
                        int bY = playerY - TileMap.sprites[targetIndex].sprite.getHeight();
                        int bX = TileMap.sprites[targetIndex].posX;
                        boolean rightSide = false;
                        switch (TileMap.sprites[targetIndex].sprite.direction) {
                            case 1:
                                rightSide = false;
                                bX -= halfW;
                                break;
                            case 3:
                                rightSide = true;
                                bX += halfW;
                                break;
                        }
                        // Kind 4 is only entered when the tile probe at the block's side, tall
                        // enough for the thrown animation, returns something other than -252645136.
                        // Direction 3 probes the +x side and 1 the −x side.
                        if (TileMap.traceTileMove(bX - 3, bY - thrownAnim.maxHeight(), bX + 3, bY, true, rightSide, false, false) != -252645136) {
                            TileMap.sprites[targetIndex].param = (short) (0x400 | sub);
                            TileMap.sprites[targetIndex].sprites[1].flags = (TileMap.sprites[targetIndex].sprites[1].flags & ~4);
                            TileMap.sprites[targetIndex].sprites[1].reset();
                            TileMap.sprites[targetIndex].sprite.flags = (TileMap.sprites[targetIndex].sprite.flags & ~4);
                            comboTimer = -1;
                        }
                    }
                }
            }
        }
    }

    public static void paint(Graphics g, int camX, int camY) {
        if (visible) {
            if (anim != null) {
                Animation shieldOverlay = null;
                Animation flashOverlay = null;

                // Overlays are picked here and passed to drawWithOverlays; without either, a plain
                // draw is used.
                if (shieldActive) shieldOverlay = shieldAnim;

                if (flashTimer > 0) {
                    flashOverlay = facingRight ? flashAnimRight : flashAnimLeft;
                    // In the last 30 flash ticks the overlay is drawn only when bit 0 of the step
                    // passed to update is set.
                    if (flashTimer <= 30 && (lastStep & 1) == 0) flashOverlay = null;
                }

                if (flashOverlay == null && shieldOverlay == null) {
                    anim.draw(g, playerX - camX, playerY + 1 - camY);
                } else {
                    anim.drawWithOverlays(g, playerX - camX, playerY + 1 - camY, flashOverlay, shieldOverlay);
                }
            }
        } else if (phase == 7) {
            // Phase 7 draws two body segments clipped to the part not hidden: one at the entry
            // sprite's x and one on the extra side.
            int handleHeight = Atlas.frameHeight(220);
            int bodyHeight = Atlas.frameHeight(180);
            int bodyWidth = Atlas.frameWidth(180);
            int segmentStep = (Atlas.frameWidth(172) >> 1) - 1;
            int tipOffset = (Atlas.frameWidth(194) >> 1) - 1;

            int shownHeight;
            // Entry segment height shrinks as the player sinks. Example: bodyHeight 20,
            // handleHeight 4 and the player 10 below posY leave 20 − 14 = 6 pixels.
            if ((shownHeight = bodyHeight - (playerY - TileMap.sprites[targetIndex].posY + handleHeight)) > 0) {
                int bodyX = TileMap.sprites[targetIndex].posX;
                if (TileMap.sprites[targetIndex].extra < TileMap.sprites[targetIndex].posX) {
                    bodyX = TileMap.sprites[targetIndex].posX + segmentStep - tipOffset;
                } else if (TileMap.sprites[targetIndex].extra > TileMap.sprites[targetIndex].posX) {
                    bodyX = TileMap.sprites[targetIndex].posX - segmentStep + tipOffset;
                }
                Atlas.drawFrame(g, bodyX - camX, playerY - bodyHeight - camY, bodyWidth, shownHeight, 180, 17);
            }

            // Exit segment grows from param + handleHeight as the player passes it, capped at
            // bodyHeight.
            if ((shownHeight = playerY - TileMap.sprites[targetIndex].param - handleHeight) > 0) {
                if (shownHeight > bodyHeight) shownHeight = bodyHeight;
                int bodyX = TileMap.sprites[targetIndex].extra;
                if (TileMap.sprites[targetIndex].extra < TileMap.sprites[targetIndex].posX) {
                    bodyX = TileMap.sprites[targetIndex].extra - segmentStep + tipOffset;
                } else if (TileMap.sprites[targetIndex].extra > TileMap.sprites[targetIndex].posX) {
                    bodyX = TileMap.sprites[targetIndex].extra + segmentStep - tipOffset;
                }
                int drawX = (bodyX - camX) - (bodyWidth >> 1);
                int drawY = TileMap.sprites[targetIndex].param + handleHeight - camY;

                FrameInfo f = Atlas.frames[180];
                if (GameCanvas.setClip(g, drawX, drawY, bodyWidth, shownHeight, false)) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image is shifted so the
                    // bottom shownHeight rows of frame 180 fall inside the clip set above.
                    g.drawImage(Atlas.images[f.image], drawX - f.offsetX, drawY - f.offsetY - f.height + shownHeight, 20);
                }
            }
        }

        // The combo text countdown runs here, once per paint. At 1 it moves to the next listed
        // text for another 75 calls. After the last text, comboIndex and comboStep go back to 0,
        // so the list can start again after another 26 ticks on the block.
        if (comboTimer > 0) {
            if (comboTimer == 1) {
                if (comboIndex + 1 < comboTexts.length && comboTexts[comboIndex + 1] != -1) {
                    comboIndex = (byte) (comboIndex + 1);
                    MenuScreen.setTextLines(comboTexts[comboIndex], false);
                    comboTimer = 75;
                } else {
                    comboIndex = 0;
                    comboStep = 0;
                }
            }
            MenuScreen.drawTextLines(g, GameCanvas.screenHeight >> 1, 20, 17);
            comboTimer--;
        }
    }

    public static void setState(int newState) {
        // The call does nothing unless stateUnlocked is set and the state actually changes. Callers
        // that need the same state replayed first write state = 0. triggerDeath clears stateUnlocked
        // afterwards, so later state changes are ignored until some path sets it again.
        if (stateUnlocked && state != newState) {
            state = newState;
            // State 2 and numbers above 17 change state without switching anim.
            switch (state) {
                case 1:
                    if (facingRight) anim = standRight;
                    else anim = standLeft;
                    // States 1 and 3 share the standing animations: 1 restarts at frame 0 with
                    // flag 4 set, while 3 only clears flag 4.
                    anim.setFrame(0);
                    anim.flags |= 4;
                    break;
                case 3:
                    if (facingRight) anim = standRight;
                    else anim = standLeft;
                    anim.flags = (anim.flags & ~4);
                    break;
                case 4:
                    if (facingRight) anim = jumpRight;
                    else anim = jumpLeft;
                    anim.setFrame(0);
                    anim.flags |= 4;
                    break;
                case 5:
                    // The long-fall animation is not reset, so it continues from wherever it last
                    // stopped.
                    anim = longFallAnim;
                    break;
                case 6:
                    anim = landAnim;
                    anim.reset();
                    break;
                case 7:
                    anim = hurtAnim;
                    anim.reset();
                    break;
                case 8:
                    anim = crushedAnim;
                    anim.reset();
                    break;
                case 9:
                    anim = timeOutAnim;
                    anim.reset();
                    break;
                case 10:
                    anim = turnAnim;
                    // Facing −x mirrors the turn with flag 2. State 12 reuses the teleport animation
                    // mirrored the same way.
                    if (!facingRight) anim.flags |= 2;
                    else anim.flags = (anim.flags & ~2);
                    anim.reset();
                    break;
                case 11:
                    anim = teleportAnim;
                    anim.flags = (anim.flags & ~2);
                    anim.reset();
                    break;
                case 12:
                    anim = teleportAnim;
                    anim.flags |= 2;
                    anim.reset();
                    break;
                case 13:
                    if (facingRight) anim = blockAnimRight;
                    else anim = blockAnimLeft;
                    anim.reset();
                    anim.flags |= 4;
                    break;
                case 14:
                    anim = thrownAnim;
                    // The throw and both climb animations use playOnce.
                    anim.playOnce();
                    break;
                case 15:
                    anim = ladderAnim;
                    anim.playOnce();
                    break;
                case 16:
                    anim = ladderAnim;
                    // State 16 keeps the climb animation on its current frame, without reset or
                    // playOnce.
                    anim.flags |= 4;
                    break;
                case 17:
                    anim = ladderTopAnim;
                    anim.playOnce();
                    break;
            }
        }
    }
}
