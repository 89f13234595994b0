/*
 * Holds one level object whose byte type decides how it is loaded, advanced, hit-tested and drawn,
 * so every method is a switch on that type. load sets the fields from a type code and, for some
 * codes, reads shorts, a byte or a boolean from the level stream; several codes are folded into
 * type 9 with a distinguishing value in param. update advances one step per call, moving
 * platforms, cycling animations and opening a one-time hint screen (gameState 11) when the player
 * is near. overlaps tests a caller's rectangle against the type's box, and paint draws the object
 * relative to a screen origin, skipping it when its bounds fall outside the view.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Holds the value after load's remapping, so codes 7, 8 and 10 to 15 read as 9 in every later
     * method.
     */
    public byte type = 0;
    public short posX = 0;
    public short posY = 0;
    /**
     * Meaning depends on type: the column's lower end for 0, a flag plus index byte for 3, kind in
     * the high byte and a level in the low byte for 5, the second phase length for 6, the pickup
     * value for 9, the far coordinate for 20 to 22 and the bottom y for 23.
     */
    public short param = 0;
    /**
     * Second value: a loop or tick countdown for type 6 and the far x for types 22 and 23.
     */
    public short extra = 0;
    /**
     * Current position of the moving types 1 and 20 to 22; posX and posY stay as the resting or
     * start point.
     */
    public short moveX;
    public short moveY;
    public byte velX;
    public byte velY;
    /**
     * Phase number for types 1 and 20 to 22, read by update, overlaps and paint alike.
     */
    public byte state;
    /**
     * Tick counter for the wait states of types 1 and 20 to 22.
     */
    private int timer;
    public Animation sprite = null;
    /**
     * Alternate animations for types 5 and 6; sprite always points at the one currently shown.
     */
    public Animation[] sprites;
    /**
     * Per-type switch: active flag for type 9 pickups, burst versus idle phase for type 6, and
     * whether the chain is drawn for type 5.
     */
    public boolean toggle;
    /**
     * Static, so it is shared by every actor; each paint of a type 3 actor advances it to choose
     * that actor's frame.
     */
    public static byte drawCount = 0;
    private GameCanvas game = null;

    // Load entity data
    public final void load(int index, int actorType, short x, short y, DataInputStream levelStream, GameCanvas gameRef) throws IOException {
        // Must run before update, overlaps or paint, since most types create their sprite here and
        // those methods dereference it. With a null levelStream every read is skipped and param
        // and extra keep their previous values.
        game = gameRef;
        type = (byte) actorType;
        posX = x;
        posY = y;
        toggle = true;

        // The switch tests actorType rather than type because type is rewritten for codes 7 to 15.
        switch (actorType) {
            case 0:
                if (levelStream != null) {
                    // For type 0 param is the column's lower end: overlaps spans from posY - 1 to
                    // param and paint stacks segments up from param.
                    param = levelStream.readShort();
                }
                toggle = false;
                return;

            case 1:
                sprite = new Animation(15);
                timer = 0;
                moveX = posX;
                moveY = posY;
                state = 0;
                return;

            case 3:
                if (levelStream != null) {
                    // A true flag stores 0 and false stores 1 in the low byte; the high byte keeps
                    // the low 8 bits of index, e.g. index 2 with false gives 0x0201 = 513.
                    param = levelStream.readBoolean() ? (short) 0 : 1;
                    param |= (index << 8) & 65280;
                }
                sprite = new Animation(45);
                return;

            case 4:
                sprite = new Animation(14);
                toggle = false;
                param = 0;
                return;

            case 5:
                sprites = new Animation[3];
                sprites[0] = new Animation(27);
                sprites[1] = new Animation(31);
                sprites[2] = new Animation(5);
                sprite = sprites[0];
                toggle = false;
                return;

            case 6:
                sprites = new Animation[3];
                sprites[0] = new Animation(54);
                sprites[1] = new Animation(12);
                sprites[2] = new Animation(56);
                sprites[2].setPart(0, 0, (byte) 3, 0);
                if (levelStream != null) {
                    param = levelStream.readByte();
                }
                sprite = sprites[0];
                // nextInt() & 3 is 0 to 3, so the first burst lasts 3 to 6 animation loops.
                extra = (short) (3 + MathUtil.abs(TileMap.random.nextInt() & 3));
                toggle = true;
                return;

            case 7:
                // The pickup codes all become type 9; only param tells them apart, and update ties
                // -1 and -2 to hint slots 3 and 4.
                type = 9;
                param = -1;
                sprite = new Animation(42);
                return;

            case 8:
                type = 9;
                param = -2;
                sprite = new Animation(41);
                return;

            case 10:
                type = 9;
                param = 50;
                sprite = new Animation(36);
                return;

            case 11:
                type = 9;
                param = 75;
                sprite = new Animation(37);
                return;

            case 12:
                type = 9;
                param = 100;
                sprite = new Animation(38);
                return;

            case 13:
                type = 9;
                param = 125;
                sprite = new Animation(39);
                return;

            case 14:
                type = 9;
                param = 200;
                sprite = new Animation(40);
                return;

            case 15:
                type = 9;
                param = 0;
                sprite = new Animation(43);
                return;

            // Type 22 reads its far x into extra and then falls through to read its far y into
            // param, the same single read that 20 and 21 use for their one far coordinate.
            case 22:
                if (levelStream != null) {
                    extra = levelStream.readShort();
                }
            case 20:
            case 21:
                if (levelStream != null) {
                    param = levelStream.readShort();
                }
                sprite = new Animation(16);
                state = 0;
                timer = 0;
                moveX = posX;
                moveY = posY;

                // Each velocity starts pointing away from the far end because update's first wait
                // reverses it before any move; e.g. posX 100 and param 40 give velX 2, flipped to
                // -2, so the platform heads left toward 40.
                switch (type) {
                    case 20:
                        if (posX > param) {
                            velX = 2;
                        } else {
                            velX = -2;
                        }
                        velY = 0;
                        return;
                    case 21:
                        velX = 0;
                        if (posY > param) {
                            velY = 2;
                            return;
                        }
                        velY = -2;
                        return;
                    case 22:
                        if (posX > extra) {
                            velX = 2;
                        } else {
                            velX = -2;
                        }
                        if (posY > param) {
                            // After the swap moveX and moveY still hold the old start, which is
                            // now the (extra, param) end, so velY 2 flipped to -2 carries the
                            // platform up toward the new posY.
                            velY = 2;
                            // Swap start and end points so that posY is the upper one
                            short tempX = posX;
                            posX = extra;
                            extra = tempX;
                            short tempY = posY;
                            posY = param;
                            param = tempY;
                            return;
                        }
                        // Here posY is already the upper point, so the flipped velY of 2 moves
                        // down toward param.
                        velY = -2;
                        break;
                    default:
                        break;
                }
                return;

            case 23:
                // Type 23 stores only its far x and y and creates no sprite; paint and overlaps
                // draw and test it from atlas frames directly.
                if (levelStream != null) {
                    extra = levelStream.readShort();
                    param = levelStream.readShort();
                    return;
                }
                break;

            case 24:
                sprite = new Animation(13);
                break;

            default:
                break;
        }
    }

    // Update entity, show hints when the player is near
    public final int update() {
        // Player is near when posX lies within 20 px either side of playerX and posY between 20 px
        // above the player's top (playerY minus sprite height) and 20 px below playerY. It is
        // false while gameState is 11, so a hint cannot reopen while one is showing.
        boolean inRange = MenuScreen.areHintsEnabled() && PlayerController.invulnTimer == 0 && GameCanvas.gameState != 11 && posX > PlayerController.playerX - 20 && posY > PlayerController.playerY - PlayerController.anim.getHeight() - 20 && posX < PlayerController.playerX + 20 && posY < PlayerController.playerY + 20;

        switch (type) {
            case 1:
                // State 1 leaves after one call (timer goes 0 to 1) into a fall starting at velY
                // 8; state 2 moves by velY / 4 and adds 4 each call, so the steps are 2, 3, 4, 5
                // px and so on.
                switch (state) {
                    case 1:
                        timer++;
                        if (timer > 0) {
                            timer = 0;
                            state = 2;
                            sprite.tick();
                            velY = 8;
                        }
                        break;
                    case 2:
                        moveY += velY / 4;
                        velY += 4;
                        break;
                    // State 3 keeps moving down by velY / 4 while velY drops by 1 per call: velY 8
                    // gives steps 2, 1, 1, 1, 1, 0, 0, 0, 0, then state 4 climbs 2 px per call
                    // back to posY and snaps onto it.
                    case 3:
                        if (velY >= 0) {
                            moveY += velY / 4;
                            velY--;
                        } else {
                            velY = -2;
                            state = 4;
                        }
                        break;
                    case 4:
                        if (moveY <= posY) {
                            moveY = posY;
                            state = 0;
                            timer = 0;
                        } else {
                            moveY += velY;
                        }
                        break;
                    default:
                        break;
                }

                // Uses a wider 100-pixel horizontal range than inRange. Setting the hint slot
                // to -1 fails the levelIndex test for any non-negative count, so the hint shows
                // only once.
                if (MenuScreen.areHintsEnabled() && PlayerController.invulnTimer == 0 && GameCanvas.gameState != 11 && posX > PlayerController.playerX - 50 && posY > PlayerController.playerY - PlayerController.anim.getHeight() - 20 && posX < PlayerController.playerX + 50 && posY < PlayerController.playerY + 20 && PlayerController.levelIndex <= TileMap.hintLevels[5]) {
                    PlayerController.jumpCounter = 0;
                    TileMap.hintLevels[5] = -1;
                    GameCanvas.clearKeys();
                    MenuScreen.setTextLines(50, true);
                    GameCanvas.gameState = 11;
                    MenuScreen.initScreen();
                }
                return 0;
            case 3:
                // Same one-shot hint pattern as the type 1 check, but with the tighter 20 px
                // range, slot 6 and text 51.
                if (inRange && PlayerController.levelIndex <= TileMap.hintLevels[6]) {
                    TileMap.hintLevels[6] = -1;
                    GameCanvas.clearKeys();
                    MenuScreen.setTextLines(51, true);
                    GameCanvas.gameState = 11;
                    MenuScreen.initScreen();
                }
                return 0;
            case 4:
                if (inRange && PlayerController.levelIndex <= TileMap.hintLevels[1]) {
                    TileMap.hintLevels[1] = -1;
                    GameCanvas.clearKeys();
                    MenuScreen.setTextLines(46, true);
                    GameCanvas.gameState = 11;
                    MenuScreen.initScreen();
                }
                return 0;
            case 5: {
                // The high byte of param selects the behaviour: kinds 1 and 5 play the main
                // animation and hold it once flag value 8 appears (also setting flag value 4),
                // kind 3 breaks to the shared tick at the end, kind 4 ticks only the overlay that
                // paint draws, and other kinds stay still.
                int kind = param >> 8;
                if (kind != 1 && kind != 5) {
                    if (kind == 3) {
                        break;
                    }
                    if (kind == 4) {
                        sprites[1].tick();
                    }
                    return 0;
                }
                sprite.tick();
                if ((sprite.flags & 8) != 0) {
                    sprite.flags |= 4;
                    sprite.stop();
                }
                return 0;
            }
            case 6:
                // Two phases alternate. With toggle true, each time flag value 8 appears the next
                // loop is chosen, sprites[1] while extra > 2 and sprites[0] otherwise, and extra
                // drops by one, so extra 4 plays sprites[1], sprites[1], sprites[0], sprites[0].
                // With toggle false, extra counts calls instead while sprites[2] replays.
                sprite.tick();
                if (toggle) {
                    if ((sprite.flags & 8) != 0) {
                        if (extra <= 2) {
                            sprite = sprites[0];
                        } else {
                            sprite = sprites[1];
                        }
                        sprite.restart();
                        extra--;
                    }
                } else {
                    if ((sprite.flags & 8) != 0) {
                        sprite.restart();
                    }
                    extra--;
                }
                // When the count runs out the phase flips: a new burst gets 3 to 6 loops, while
                // the sprites[2] phase lasts param calls; a param of 0 or less ends it after a
                // single call.
                if (extra <= 0) {
                    toggle = !toggle;
                    if (toggle) {
                        sprite = sprites[0];
                        sprite.restart();
                        extra = (short) (3 + MathUtil.abs(TileMap.random.nextInt() & 3));
                    } else {
                        sprite = sprites[2];
                        sprite.restart();
                        extra = param;
                    }
                }
                if (inRange && PlayerController.levelIndex <= TileMap.hintLevels[2]) {
                    TileMap.hintLevels[2] = -1;
                    GameCanvas.clearKeys();
                    MenuScreen.setTextLines(47, true);
                    GameCanvas.gameState = 11;
                    MenuScreen.initScreen();
                }
                return 0;
            case 9:
                // load sets toggle true for every type 9, so a pickup animates and can trigger
                // hints until toggle is cleared; only param -1 and -2 have hint slots.
                if (toggle) {
                    sprite.tick();
                    if (inRange) {
                        if (param == -1 && PlayerController.levelIndex <= TileMap.hintLevels[3]) {
                            TileMap.hintLevels[3] = -1;
                            GameCanvas.clearKeys();
                            MenuScreen.setTextLines(48, true);
                            GameCanvas.gameState = 11;
                            MenuScreen.initScreen();
                            return 0;
                        }
                        if (param == -2 && PlayerController.levelIndex <= TileMap.hintLevels[4]) {
                            TileMap.hintLevels[4] = -1;
                            GameCanvas.clearKeys();
                            MenuScreen.setTextLines(49, true);
                            GameCanvas.gameState = 11;
                            MenuScreen.initScreen();
                        }
                        return 0;
                    }
                }
                return 0;
            case 20:
            case 21:
            case 22:
                sprite.tick();
                // State 0 waits until timer passes 50, which takes 51 calls, then reverses
                // velocity for the next leg; state 1 moves by velX and velY each call and clamps
                // to whichever end it reached, going back to state 0.
                switch (state) {
                    case 0:
                        // Wait, then reverse direction and start moving
                        timer++;
                        if (timer > 50) {
                            timer = 0;
                            state = 1;
                            switch (type) {
                                case 20:
                                    velX *= -1;
                                    return 0;
                                case 21:
                                    velY *= -1;
                                    return 0;
                                case 22:
                                    velX *= -1;
                                    velY *= -1;
                                    return 0;
                                default:
                                    return 0;
                            }
                        }
                        return 0;
                    case 1:
                        moveX += velX;
                        moveY += velY;
                        switch (type) {
                            case 20:
                                // The endpoints are posX and param in either order, and reaching
                                // or passing one snaps moveX onto it. E.g. from 100 toward 40 at
                                // -2, after 30 moves moveX is 40 and the wait begins.
                                if (posX < param) {
                                    if (moveX <= posX) {
                                        moveX = posX;
                                        state = 0;
                                        return 0;
                                    }
                                    if (moveX >= param) {
                                        moveX = param;
                                        state = 0;
                                    }
                                    return 0;
                                }
                                if (posX > param) {
                                    if (moveX <= param) {
                                        moveX = param;
                                        state = 0;
                                        return 0;
                                    }
                                    if (moveX >= posX) {
                                        moveX = posX;
                                        state = 0;
                                        return 0;
                                    }
                                }
                                return 0;
                            case 21:
                                if (posY < param) {
                                    if (moveY >= param) {
                                        moveY = param;
                                        state = 0;
                                        return 0;
                                    }
                                    if (moveY <= posY) {
                                        moveY = posY;
                                        state = 0;
                                    }
                                    return 0;
                                }
                                if (posY > param) {
                                    if (moveY >= posY) {
                                        moveY = posY;
                                        state = 0;
                                        return 0;
                                    }
                                    if (moveY <= param) {
                                        moveY = param;
                                        state = 0;
                                        return 0;
                                    }
                                }
                                return 0;
                            // These branches cover posY < param, the order load sets by swapping
                            // ends. While inside the box from (posX, posY) to (extra, param) the
                            // platform keeps moving; past the far corner it snaps there, and once
                            // it is back past the start on either axis it snaps to the start.
                            case 22:
                                if (posX < extra && posY < param) {
                                    if (moveX >= posX && moveY >= posY) {
                                        if (moveX <= extra && moveY <= param) {
                                            return 0;
                                        }
                                        moveX = extra;
                                        moveY = param;
                                        state = 0;
                                        return 0;
                                    }
                                    moveX = posX;
                                    moveY = posY;
                                    state = 0;
                                    return 0;
                                }
                                // Mirror of the branch above for a platform whose far end lies to
                                // the left of posX.
                                if (posX > extra && posY < param) {
                                    if (moveX <= posX && moveY >= posY) {
                                        if (moveX >= extra && moveY <= param) {
                                            return 0;
                                        }
                                        moveX = extra;
                                        moveY = param;
                                        state = 0;
                                        return 0;
                                    }
                                    moveX = posX;
                                    moveY = posY;
                                    state = 0;
                                }
                                return 0;
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            case 24:
                break;
            default:
                return 0;
        }
        // Reached by type 24 and by type 5 kind 3, which only advance their animation. Every path
        // through update returns 0.
        sprite.tick();
        return 0;
    }

    // Collision detection
    public final boolean overlaps(int left, int top, int right, int bottom) {
        // Every box is inclusive on all edges, and the shapes differ per type: some test full
        // overlap, others only the rectangle's bottom edge or a single row.
        switch (type) {
            case 0: {
                int halfWidth = Atlas.frameWidth(173) >> 1;
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                // The column spans from one pixel above posY down to param, its base.
                int minY = posY - 1;
                if (minX <= right && left <= maxX && minY <= bottom && top <= param) {
                    return true;
                }
                return false;
            }
            case 1: {
                int halfWidth = Atlas.frameWidth(119) >> 1;
                int bodyHeight = Atlas.frameHeight(119);
                int minX = moveX - halfWidth;
                int maxX = moveX + halfWidth;
                // Only the rectangle's bottom edge is compared, against the band from moveY to
                // moveY plus the frame height. In states 1 to 3 that band is shifted by velY / 4,
                // the next fall step, e.g. velY 12 moves it down 3 px.
                if (state != 4 && state != 0) {
                    int offsetY = velY / 4;
                    if (minX <= right && left <= maxX && moveY + offsetY <= bottom && bottom <= moveY + bodyHeight + offsetY) {
                        return true;
                    }
                    return false;
                }
                if (minX <= right && left <= maxX && moveY <= bottom && bottom <= moveY + bodyHeight) {
                    return true;
                }
                return false;
            }
            case 3: {
                // >> 3 leaves an eighth of the frame width on each side, so the box is a quarter
                // as wide as the frame and rises from posY by the frame height.
                int halfWidth = Atlas.frameWidth(106) >> 3;
                int bodyHeight = Atlas.frameHeight(106);
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                int minY = posY - bodyHeight;
                if (minX <= right && left <= maxX && minY <= bottom && top <= posY) {
                    return true;
                }
                return false;
            }
            case 4:
            case 6: {
                // The size comes from the current sprite, so type 6's box follows whichever
                // animation is playing; it is bottom-anchored at posY.
                int halfWidth = sprite.getWidth() >> 1;
                int bodyHeight = sprite.getHeight();
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                int minY = posY - bodyHeight;
                if (minX <= right && left <= maxX && minY <= bottom && top <= posY) {
                    return true;
                }
                return false;
            }
            case 5: {
                int halfWidth = sprite.getWidth() >> 1;
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                // Vertically only the row y == posY counts, so a rectangle hits only if it spans
                // that row.
                if (minX <= right && left <= maxX && posY <= bottom && top <= posY) {
                    return true;
                }
                return false;
            }
            case 9: {
                // Pickups use a box centred on posX and posY, half the sprite size on each side.
                int halfWidth = sprite.getWidth() >> 1;
                int halfHeight = sprite.getHeight() >> 1;
                int minX = posX - halfWidth;
                int maxX = posX + halfWidth;
                int minY = posY - halfHeight;
                int maxY = posY + halfHeight;
                if (minX <= right && left <= maxX && minY <= bottom && top <= maxY) {
                    return true;
                }
                return false;
            }
            case 20:
            case 21:
            case 22: {
                int halfWidth = Atlas.frameWidth(201) >> 1;
                int bodyHeight = Atlas.frameHeight(201);
                int minX = moveX - halfWidth;
                int maxX = moveX + halfWidth;
                // Same bottom-edge band as type 1, but while moving (state 1) it is shifted by a
                // full velY, matching how far update moves the platform per call.
                if (state != 0) {
                    if (minX <= right && left <= maxX && moveY + velY <= bottom && bottom <= moveY + bodyHeight + velY) {
                        return true;
                    }
                    return false;
                }
                if (minX <= right && left <= maxX && moveY <= bottom && bottom <= moveY + bodyHeight) {
                    return true;
                }
                return false;
            }
            case 23: {
                // The hit strip is 3 px wide (centerX - 1 to centerX + 1) and reaches
                // frameHeight(220) above posY. For a slanted piece centerX is offset from posX by
                // half the slanted segment width less halfWidth, added when extra is left of posX
                // and subtracted when it is right.
                int halfWidth = (Atlas.frameWidth(194) >> 1) - 2;
                int centerX;
                if (extra == posX) {
                    centerX = posX;
                } else if (extra < posX) {
                    centerX = posX + (Atlas.frameWidth(172) >> 1) - halfWidth;
                } else {
                    centerX = posX - (Atlas.frameWidth(176) >> 1) + halfWidth;
                }
                int minX = centerX - 1;
                int maxX = centerX + 1;
                int minY = posY - Atlas.frameHeight(220);
                if (minX <= right && left <= maxX && minY <= bottom && top <= posY) {
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    // Render entity: all entity types
    public final void paint(Graphics g, int screenX, int screenY) {
        int scrRight = screenX + GameCanvas.screenHeight;
        int scrBottom = screenY + GameCanvas.screenWidth;
        switch (type) {
            case 0: {
                // Draw the column from its base up to posY
                int frameHeight = Atlas.frameHeight(173);
                int frameWidth = Atlas.frameWidth(173);
                int halfWidth = frameWidth >> 1;
                int baseX = posX;
                int baseY = param;
                int anchorLeft = posX - halfWidth;
                int anchorRight = posX + halfWidth;
                // findBlockingTile reports the tile under the base area; unless it is frame 173,
                // that returned frame is drawn as the base and the base moves 3 px lower.
                int baseFrame = TileMap.findBlockingTile(baseX - halfWidth, baseY, baseX + halfWidth, baseY + frameHeight, true);
                if (baseFrame != 173) {
                    baseY += 3;
                }
                if (anchorRight >= screenX && anchorLeft <= scrRight && baseY >= screenY && baseY - frameHeight <= scrBottom) {
                    // Anchors 33 and 17 equal Graphics.HCENTER|BOTTOM and HCENTER|TOP; the 20 used
                    // for type 5's chain equals LEFT|TOP.
                    Atlas.drawFrame(g, baseX - screenX, baseY - screenY, frameWidth, frameHeight, baseFrame, 33);
                }
                // Segments stack upward, each bottom at segmentY. E.g. height 8, baseY 100, posY
                // 83: a full segment ends at 92, the next would reach 76, so it is cut to 84 - 83
                // = 1 px drawn from 83, and the loop stops because segmentY is no longer above
                // posY.
                for (int segmentY = baseY - frameHeight; segmentY > posY; segmentY -= frameHeight) {
                    if (anchorRight >= screenX && anchorLeft <= scrRight && segmentY >= screenY && segmentY - frameHeight <= scrBottom) {
                        if (segmentY - frameHeight < posY) {
                            // Last segment is cut to fit above posY
                            frameHeight = segmentY - posY;
                            segmentY -= frameHeight;
                            Atlas.drawFrame(g, baseX - screenX, segmentY - screenY, frameWidth, frameHeight, 173, 17);
                        } else {
                            Atlas.drawFrame(g, baseX - screenX, segmentY - screenY, frameWidth, frameHeight, 173, 33);
                        }
                    }
                }
                break;
            }
            case 1:
            case 20:
            case 21:
            case 22: {
                int halfWidth = sprite.getWidth() >> 1;
                int left = moveX - halfWidth;
                int right = moveX + halfWidth;
                int bottom = moveY + sprite.getHeight();
                // Moving types are drawn at moveX and moveY, with the sprite hanging below that
                // point, and visibility is checked on the same bounds.
                if (right >= screenX && left <= scrRight && bottom >= screenY && moveY <= scrBottom) {
                    sprite.draw(g, moveX - screenX, moveY - screenY);
                    return;
                }
                break;
            }
            case 3: {
                // Type 3 takes a frame from the shared drawCount, writes it and a centring offset
                // of minus half its width into a sprite part, then falls through to draw like
                // types 4 and 6.
                int frame = Atlas.frameAt(drawCount);
                sprite.setPart(0, 1, (byte) 0, frame);
                sprite.setPart(0, 1, (byte) 1, -(Atlas.frameWidth(frame) >> 1));
                drawCount++;
            }
            case 4:
            case 6: {
                int halfWidth = sprite.getWidth() >> 1;
                int left = posX - halfWidth;
                int right = posX + halfWidth;
                int top = posY - sprite.getHeight();
                if (right >= screenX && left <= scrRight && posY >= screenY && top <= scrBottom) {
                    sprite.draw(g, posX - screenX, posY - screenY);
                    return;
                }
                break;
            }
            case 5: {
                // Visibility uses sprites[2]'s bounds whatever sprite is current, so the object
                // stays drawn while any of its animations is shown.
                int halfWidth = sprites[2].getBoundsWidth() >> 1;
                int left = posX - halfWidth;
                int right = posX + halfWidth;
                int top = posY - sprites[2].getBoundsHeight();
                if (right >= screenX && left <= scrRight && posY >= screenY && top <= scrBottom) {
                    if (toggle) {
                        // The chain runs from the right edge at posX + halfWidth down to posY, its
                        // top raised by level fifths of the chain frame height: with height 20 and
                        // level 2 the top is 8 px above posY, plus 1 more because level is not 5.
                        int level = param & 0xFF;
                        int chainHeight = Atlas.frameHeight(109);
                        int chainWidth = Atlas.frameWidth(109);
                        int chainX = posX + halfWidth - screenX;
                        int chainY = posY - level * chainHeight / 5 - screenY;
                        if (level != 5) {
                            chainY--;
                        }
                        Atlas.drawFrame(g, chainX, chainY, chainWidth, posY - screenY - chainY, 109, 20);
                    }
                    // Kind 4 draws the overlay sprites[1] on top, the animation that update ticks
                    // for that kind.
                    if ((param >> 8) == 4) {
                        sprite.drawWithOverlays(g, posX - screenX, posY - screenY, sprites[1], null);
                        return;
                    }
                    sprite.draw(g, posX - screenX, posY - screenY);
                    return;
                }
                break;
            }
            case 9:
                // Pickups are centred on posX and posY and are no longer drawn once toggle is
                // false.
                if (toggle) {
                    int halfWidth = sprite.getWidth() >> 1;
                    int halfHeight = sprite.getHeight() >> 1;
                    int left = posX - halfWidth;
                    int right = posX + halfWidth;
                    int top = posY - halfHeight;
                    int bottom = posY + halfHeight;
                    if (right >= screenX && left <= scrRight && bottom >= screenY && top <= scrBottom) {
                        sprite.draw(g, posX - screenX, posY - screenY);
                        return;
                    }
                }
                break;
            case 23: {
                int handleHeight = Atlas.frameHeight(220);
                int handleWidth = Atlas.frameWidth(220);
                int stepX = 0;
                int tipOffset = 0;
                int coveredFrame;
                int segmentFrame;
                // The frame pair depends on slant: straight when extra equals posX, otherwise one
                // pair per direction; the covered frame replaces any segment whose area reports
                // tile 173.
                if (extra == posX) {
                    coveredFrame = 193;
                    segmentFrame = 194;
                } else if (extra < posX) {
                    coveredFrame = 164;
                    segmentFrame = 172;
                } else {
                    coveredFrame = 174;
                    segmentFrame = 176;
                }
                int segmentWidth = Atlas.frameWidth(segmentFrame);
                int segmentHeight = Atlas.frameHeight(segmentFrame);
                // stepX shifts each lower segment sideways by half its width minus 1, left when
                // extra < posX, so the segments follow a diagonal from posX toward extra.
                if (extra < posX) {
                    stepX = -((segmentWidth >> 1) - 1);
                    tipOffset = -((Atlas.frameWidth(194) >> 1) - 1);
                } else if (extra > posX) {
                    stepX = (segmentWidth >> 1) - 1;
                    tipOffset = (Atlas.frameWidth(194) >> 1) - 1;
                }
                int segmentX = posX;
                int segmentY = posY;
                // Segments are drawn top-anchored from posY downward until they reach param, each
                // one stepping sideways by stepX.
                while (segmentY < param) {
                    if (segmentX + segmentWidth >= screenX && segmentX - segmentWidth <= scrRight && segmentY + segmentHeight >= screenY && segmentY <= scrBottom) {
                        if (TileMap.findBlockingTile(segmentX, segmentY, segmentX + segmentWidth, segmentY + segmentHeight, false) == 173) {
                            Atlas.drawFrame(g, segmentX - screenX, segmentY - screenY, segmentWidth, segmentHeight, coveredFrame, 17);
                        } else {
                            Atlas.drawFrame(g, segmentX - screenX, segmentY - screenY, segmentWidth, segmentHeight, segmentFrame, 17);
                        }
                    }
                    segmentY += segmentHeight;
                    segmentX += stepX;
                }
                // The handles sit one step beyond each end: the top one above posY at posX - stepX
                // + tipOffset, the bottom one below param at extra + stepX - tipOffset.
                int topX = posX - stepX + tipOffset;
                short topY = posY;
                if (topX + handleWidth >= screenX && topX - handleWidth <= scrRight && topY >= screenY && topY - handleHeight <= scrBottom) {
                    Atlas.drawFrame(g, topX - screenX, topY - screenY, handleWidth, handleHeight, 220, 33);
                }
                int bottomX = extra + stepX - tipOffset;
                short bottomY = param;
                if (bottomX + handleWidth >= screenX && bottomX - handleWidth <= scrRight && bottomY + handleHeight >= screenY && bottomY <= scrBottom) {
                    Atlas.drawFrame(g, bottomX - screenX, bottomY - screenY, handleWidth, handleHeight, 220, 17);
                    return;
                }
                break;
            }
            case 24: {
                // Type 24 is top-left anchored, so its bounds run from posX and posY across and
                // down by the sprite size.
                int right = posX + sprite.getWidth();
                int bottom = posY + sprite.getHeight();
                if (right >= screenX && posX <= scrRight && bottom >= screenY && posY <= scrBottom) {
                    sprite.draw(g, posX - screenX, posY - screenY);
                }
                break;
            }
            default:
                break;
        }
    }
}
