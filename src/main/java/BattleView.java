/*
 * Paints the battle and menu pages of a GameState engine onto an LCDUI Graphics, one frame per
 * drawScreen call, with phase choosing the main menu, the command page or the battle status view.
 * Pages read shared layout and cursor fields such as originX, areaWidth, entries, cursorIndex and
 * scrollOffset. They also write scratch fields such as cardX, cardHeight, gap and gridSize, which
 * helpers called later in the same frame read back. Painting also advances state: ring opening,
 * fades, banners, slide-ins and flash timers tick once per painted frame. Some steps change
 * engine.screenMode or subState, rename a unit or call enterBattle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// BATTLE SCREEN CLASS
public class BattleView extends GameScreen {
    /**
     * Set once to 12 by the constructor; being final, nothing after construction can change it.
     */
    final byte spacing;
    // Scratch layout of the cards and member boxes; every page sets them before it draws.
    protected static int cardX = 0;
    protected static int cardY = 0;
    protected static int cardWidth = 0;
    // Opening step 0..3 of the command ring, and the ring slot it opens on.
    protected int ringFrame = 0;
    protected int ringSelection = 0;

    public BattleView(GameState engine) {
        super(engine);
        // spacing is assigned before initScreen runs, so anything initScreen reads from spacing
        // already sees 12.
        spacing = 12;
        initScreen();
    }

    /**
     * Paints one frame of the page that phase selects: 1 is the main menu, 2 the command page and
     * 3 the status panel. Phase 0, or a null engine.texts, paints nothing and leaves
     * touchCount unchanged, so every blink and bob driven by touchCount pauses with them.
     */
    void drawScreen(Graphics g, int k) {
        if (phase == 0)
            return;
        if (engine.texts == null)
            return;
        // touchCount counts the painted frames of the active page. drawLog and drawDetailPage
        // compare it with 3 to end their slide-in, and the ring highlight, list cursors and scroll
        // arrows divide it or take it modulo to animate.
        touchCount++;
        if (phase == 1)
            drawMainMenu(g, k);
        else if (phase == 2)
            drawCommandPage(g, k);
        else if (phase == 3)
            drawStatusPanel(g, k);
    }

    // Element icon: sprite frames start at 34.
    void drawSprite(Graphics g, int i, int j, int k) {
        // Example: an element value of 2 in unit.stats[23] draws frame 36 of set 3 with its anchor
        // at (j, k).
        util.drawSprite(g, util.sprites, j, k, 3, 34 + i, null);
    }

    /**
     * Battle status view. It draws the optional ticker, then the panel for engine.screenMode, then
     * markers, the banner, the fade animations and the hint box, in that order, so each later
     * layer paints over the earlier ones.
     */
    protected void drawStatusPanel(Graphics g, int k) {
        short[] ai = new short[4];
        ai[0] = 0;
        ai[1] = 0;
        ai[2] = GameCore.screenWidth;
        ai[3] = (short) GameState.statusHeight;
        // With wrapText off, the ticker is static and centred on the width of its first wrapped
        // line: on a 176 wide screen a 100 pixel line starts at x 38. The frame runs from -10 to
        // screenWidth + 10, so its side edges fall off screen and only the top and bottom show.
        if (!wrapText && !BattleView.currentText.equals("")) {
            util.drawFrame(g, 0, 4, -10, 0, GameCore.screenWidth + 20, util.fontHeight + 16, null);
            String[] lines = util.wrapText(BattleView.currentText, GameCore.screenWidth - 30, true, 0, true);
            Dialog dialog = Dialog.getInstance(engine);
            dialog.paintLines(g, lines, (GameCore.screenWidth - util.font.stringWidth(lines[0])) / 2, 8, true, true);
        } else if (!BattleView.currentText.equals("")) {
            util.drawFrame(g, 0, 4, -10, 0, GameCore.screenWidth + 20, util.fontHeight + 16, null);
            String[] lines = util.wrapText(BattleView.currentText, GameCore.screenWidth - 30, true, 0, true);
            Dialog.getInstance(engine).paintLines(g, lines, marqueeX, 8, true, true);
            // scrolling ticker wraps around once it has left the screen
            marqueeX -= 3;
            // The reset test uses the width of the whole unwrapped text, not of the wrapped lines.
            // Example: on a 240 wide screen with 300 pixels of text, moving 3 pixels per frame,
            // marqueeX jumps back to 200 once it drops below -300.
            if (marqueeX + util.font.stringWidth(BattleView.currentText) < 0) {
                marqueeX = GameCore.screenWidth - 40;
            }
        }
        // The clip goes back to the full screen before the mode panel, so the panel never starts
        // from a clip narrowed by the ticker drawing above.
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // 44 is the default background value; several modes below overwrite it, and helpers they
        // call may set it again later in the same frame.
        util.background = 44;
        switch (engine.screenMode) {
            // Modes -1, 11 and 12 draw only the party bar and differ just in background: 44, 38
            // and 35.
            case -1:
            case 11:
            case 12:
                if (engine.screenMode == 11) {
                    util.background = 38;
                } else if (engine.screenMode == 12) {
                    util.background = 35;
                }
                drawPartyBar(g);
                break;
            case 0:
                // Mode 0 opens the ring one step per frame, but only once the fade-in has
                // finished. Steps 0 to 3 are drawn. After step 3 the ring counter and
                // ringSelection reset, the command cursor goes to slot 0 and the mode becomes 2,
                // so the next frame shows the finished ring.
                if (!engine.fadeActive) {
                    drawCommandRing(g, ringFrame);
                    ringFrame++;
                    if (ringFrame > 3) {
                        ringFrame = 0;
                        ringSelection = 0;
                        engine.menuCursor = 0;
                        engine.screenMode = 2;
                    }
                }
                drawPartyBar(g);
                break;
            case 2:
                util.background = 34;
                // 5 is past the opening steps, so drawCommandRing draws the finished ring with its
                // icons and the blinking highlight.
                drawCommandRing(g, 5);
                drawPartyBar(g);
                break;
            case 3: {
                // lineLength is the panel width less both margins and a further 30 pixels; the row
                // dividers in drawItemList end at it.
                int lineLength = areaWidth - 2 * margin - 14 - 16;
                drawPartyBar(g);
                originY = GameState.statusHeight + hudOffset;
                // On screens 208 wide or less the panel covers the whole screen height from the
                // top. These are writes to the originY and areaHeight fields, so areaHeight stays
                // at screenHeight for every later reader of the field.
                if (GameCore.screenWidth <= 208) {
                    originY = 0;
                    areaHeight = GameCore.screenHeight;
                }
                drawHeaderBanner(g);
                util.drawFrame(g, 0, 0, originX, originY, areaWidth, areaHeight, null);
                // Page 0 is only the list. Other pages also reserve rowHeight at the bottom for
                // the item description.
                if (dirtyFlag == 0) {
                    util.background = 39;
                    drawItemList(g, entries, originX, originY, areaWidth, areaHeight, paddingTop * 2, framePadding * 2, lineLength, 3, dirtyFlag);
                    util.drawCorners(g, 1, 1, originX, originY, areaWidth, areaHeight);
                    util.drawCorners(g, 0, 0, originX, originY, areaWidth, areaHeight);
                    break;
                }
                // Rows fit the panel after the padding, a title line, the frame padding, 28 fixed
                // pixels and the description box. Example: areaHeight 200, paddingTop 4,
                // fontHeight 14, framePadding 4 and rowHeight 40 leave 102 pixels, so 102 / 16
                // gives 6 rows.
                visibleRows = (short) ((areaHeight - paddingTop * 2 - util.fontHeight - framePadding * 2 - 10 - 18 - rowHeight) / (util.fontHeight + 2));
                util.background = 40;
                drawItemList(g, entries, originX, originY, areaWidth, areaHeight - rowHeight, paddingTop * 2, framePadding * 2, lineLength, 3, dirtyFlag);
                String[] desc = {""};
                // Column 8 of the item table supplies the description of the entry under the
                // cursor. entries must hold an element at cursorIndex, or elementAt throws.
                GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 8, 0, desc, false);
                drawText(g, desc[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false, 2, null, true);
                util.drawCorners(g, 1, 1, originX, originY, areaWidth, areaHeight);
                util.drawCorners(g, 0, 0, originX, originY, areaWidth, areaHeight);
                break;
            }
            // Modes 4 to 6 share drawDetailPage. Background 29 applies only to mode 4 when boxX is
            // 6; every other combination uses 30.
            case 4:
            case 5:
            case 6:
                if (engine.boxX == 6 && engine.screenMode == 4)
                    util.background = 29;
                else
                    util.background = 30;
                drawDetailPage(g);
                break;
            // Modes 8 and 9 differ only in background, 35 and 38, and run both corner passes
            // around the whole screen rather than around the panel.
            case 8:
                util.background = 35;
                drawPartyBar(g);
                util.drawCorners(g, 1, 1, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
                util.drawCorners(g, 0, 0, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
                break;
            case 9:
                util.background = 38;
                drawPartyBar(g);
                util.drawCorners(g, 1, 1, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
                util.drawCorners(g, 0, 0, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
                break;
            // drawLog draws its own party bar, so this case adds nothing else.
            case 10:
                drawLog(g);
                break;
            default:
                break;
        }
        // Markers come after the mode panel so they paint over it; drawUnitMarkers does nothing
        // unless selectMode is above 0.
        drawUnitMarkers(g);
        if (scrollLocked) {
            // The banner widens in quarter steps: frames 1 to 3 give 25, 50 and 75 percent, and
            // frame 4 onward gives full width. Example: fadeLevel 120 at frame 2 is 60 wide,
            // starting at screenWidth / 2 - 30. The text appears only at full width. After frame
            // 12 the banner hides and statusText is cleared.
            bannerFrame++;
            int percent = 100;
            if (bannerFrame < 4) {
                percent = bannerFrame * 25;
            }
            util.drawFrame(g, 0, 4, GameCore.screenWidth / 2 - fadeLevel * percent / 100 / 2, GameState.statusHeight * 2, fadeLevel * percent / 100, util.fontHeight + 8, null);
            if (percent == 100) {
                g.setColor(6438186);
                g.drawString(statusText, GameCore.screenWidth / 2, GameState.statusHeight * 2 + 5, 17);
            }
            if (bannerFrame > 12) {
                bannerFrame = 0;
                scrollLocked = false;
                statusText = "";
            }
        }
        // The fade-out plays entry 1 of animation set grid[1][6] centred on the screen for 21
        // frames, 0 to 20. Math.min holds the last frame once fadeOutFrame passes the end: with 8
        // frames, fadeOutFrame 8 to 20 all show frame 7.
        if (engine.fadeOutActive) {
            engine.core.drawAnimation(g, engine.core.animations[engine.grid[1][6]][1], GameCore.screenWidth / 2, GameCore.screenHeight / 2, Math.min(engine.fadeOutFrame, engine.core.animations[engine.grid[1][6]][1].length - 1), -1, engine.animClip);
            engine.fadeOutFrame++;
            if (engine.fadeOutFrame > 20) {
                engine.fadeOutFrame = 0;
                engine.fadeOutActive = false;
            }
        }
        // The fade-in plays entry 0 of the same set a third of the way down. After frame 20 it
        // clears fadeActive, zeroes slideOffset, sets fadeInFrame to -1 and calls enterBattle;
        // mode 0 keeps the command ring closed until fadeActive is false.
        if (engine.fadeActive) {
            engine.core.drawAnimation(g, engine.core.animations[engine.grid[1][6]][0], GameCore.screenWidth / 2, GameCore.screenHeight / 3, Math.min(engine.fadeInFrame, engine.core.animations[engine.grid[1][6]][0].length - 1), -1, engine.animClip);
            engine.fadeInFrame++;
            if (engine.fadeInFrame > 20) {
                engine.fadeActive = false;
                slideOffset = 0;
                engine.fadeInFrame = -1;
                enterBattle();
            }
        }
        // The hint box appears only while engine.showBox is set and screenMode is below 10, so the
        // post-battle log and the modes above it never show it.
        if (engine.showBox && engine.screenMode < 10) {
            int hintWidth = 40;
            int hintHeight = 13;
            // The box is 60 by 23 at the right edge; its top is barHeight + 23 above the screen
            // bottom, so its bottom edge meets the top of the party bar, and icon 17 is centred
            // across it.
            util.loader.drawBeveledFrame(g, GameCore.screenWidth - (hintWidth + 20), GameCore.screenHeight - GameState.barHeight - hintHeight - 10, hintWidth + 20, hintHeight + 10, 16755726, 2);
            drawIcon(g, GameCore.screenWidth - (hintWidth + 20) / 2, GameCore.screenHeight - GameState.barHeight - hintHeight - 5, 17, 8672007, null);
        }
    }

    /**
     * Draws markers according to selectMode. 1 marks one enemy (selectedItem), 2 every enemy with
     * vitals[4] above 0, 3 one party member, and 4 each member up to partySize. The tile is
     * tilePos[vitals[22]], and every battlefield position here adds offsets[6] and offsets[7].
     * Enemy markers sit 22 pixels right of the tile and ally cursors 22 pixels left, both 18
     * pixels up.
     */
    private void drawUnitMarkers(Graphics g) {
        if (selectMode > 0) {
            switch (selectMode) {
                case 1:
                    // selectedItem must be a valid index into enemyField.units here, and into
                    // battle.units in mode 3.
                    Unit target = (Unit) engine.enemyField.units.elementAt(selectedItem);
                    // Markers animate at half the util frame rate through frameCount / 2. The
                    // affinity marker drawn at the same point adds an animation only while
                    // screenMode is 8.
                    util.drawSprite(g, util.unitMarker, engine.tilePos[target.vitals[22]][0] + 22 + engine.offsets[6], (engine.tilePos[target.vitals[22]][1] - 18) + engine.offsets[7], util.frameCount / 2, -1, null);
                    drawAffinityMarker(g, target, engine.tilePos[target.vitals[22]][0] + 22 + engine.offsets[6], (engine.tilePos[target.vitals[22]][1] - 18) + engine.offsets[7]);
                    break;
                case 2:
                    for (int i = 0; i < engine.enemyField.units.size(); i++) {
                        Unit enemy = (Unit) engine.enemyField.units.elementAt(i);
                        if (enemy.vitals[4] <= 0) {
                            continue;
                        }
                        util.drawSprite(g, util.unitMarker, engine.tilePos[enemy.vitals[22]][0] + 22 + engine.offsets[6], (engine.tilePos[enemy.vitals[22]][1] - 18) + engine.offsets[7], util.frameCount / 2, -1, null);
                        drawAffinityMarker(g, enemy, engine.tilePos[enemy.vitals[22]][0] + 22 + engine.offsets[6], (engine.tilePos[enemy.vitals[22]][1] - 18) + engine.offsets[7]);
                    }
                    break;
                case 3:
                    Unit member = (Unit) engine.battle.units.elementAt(selectedItem);
                    util.drawSprite(g, util.cursor, (engine.tilePos[member.vitals[22]][0] - 22) + engine.offsets[6], (engine.tilePos[member.vitals[22]][1] - 18) + engine.offsets[7], util.frameCount / 2, -1, null);
                    break;
                case 4:
                    // Both limits apply: when the unit list is longer than partySize only the
                    // first partySize members get a cursor.
                    for (int j = 0; j < engine.battle.units.size() && j < engine.partySize; j++) {
                        Unit ally = (Unit) engine.battle.units.elementAt(j);
                        util.drawSprite(g, util.cursor, (engine.tilePos[ally.vitals[22]][0] - 22) + engine.offsets[6], (engine.tilePos[ally.vitals[22]][1] - 18) + engine.offsets[7], util.frameCount / 2, -1, null);
                    }
                    break;
                default:
                    break;
            }
            // Health bars follow the markers: modes 1 and 2 show a bar over every enemy with
            // vitals[4] above 0, and mode 3 over each party member up to partySize. Mode 4 shows
            // no bars.
            if ((selectMode == 1) || (selectMode == 2)) {
                for (int k = 0; k < engine.enemyField.units.size(); k++) {
                    Unit enemy = (Unit) engine.enemyField.units.elementAt(k);
                    if (enemy.vitals[4] <= 0) {
                        continue;
                    }
                    // Each bar is 40 wide, centred on vitals[0] and 5 pixels above vitals[1] less
                    // yOffset, and shows vitals[4] out of vitals[6]. Example: a unit at vitals[0]
                    // 100 with offsets[6] 0 gets a bar from x 80 to 120.
                    enemy.drawHealthBar(g, (enemy.vitals[0] + engine.offsets[6]) - 20, ((enemy.vitals[1] + engine.offsets[7]) - enemy.yOffset) - 5, 40, enemy.vitals[4], enemy.vitals[6], 0xff0000);
                }

            } else if (selectMode == 3) {
                for (int l = 0; l < engine.battle.units.size() && l < engine.partySize; l++) {
                    Unit ally = (Unit) engine.battle.units.elementAt(l);
                    ally.drawHealthBar(g, (ally.vitals[0] + engine.offsets[6]) - 20, ((ally.vitals[1] + engine.offsets[7]) - ally.yOffset) - 5, 40, ally.vitals[4], ally.vitals[6], 0xff0000);
                }

            }
        }
    }

    /**
     * Post-battle log. subState 0 shows the reward panel, 1 lists level-ups, and any other value
     * shows the lines in summaryLines.
     */
    private void drawLog(Graphics g) {
        util.background = 2;
        // left carries slideOffset, so only the reward panel of subState 0 slides; the other
        // sub-states draw their frame at boxLeft and stay put.
        int left = boxLeft + slideOffset;
        int lineLength = boxWidth - 2 * margin - 14 - 16;
        short[] clip = {
            (short) left, (short) boxTop, (short) (left + boxWidth), (short) (boxTop + boxHeight)
        };
        drawPartyBar(g);
        if (subState == 0) {
            // tickUnits() runs only before anything has slid or widened, that is, while
            // slideOffset and fadeLevel are both 0.
            if (slideOffset == 0 && fadeLevel == 0)
                tickUnits();
            drawRewardPanel(g, left, boxTop, boxWidth, boxHeight, framePadding + 2, framePadding + 2, lineLength, null);
        } else {
            int height = boxHeight;
            int width = boxWidth;
            int frameX = boxLeft;
            int frameY = boxTop;
            // On 128 wide screens the level-up and summary frame fills the whole screen.
            if (GameCore.screenWidth == 128) {
                frameX = 0;
                frameY = 0;
                width = GameCore.screenWidth;
                height = GameCore.screenHeight;
            }
            util.drawFrame(g, 0, 4, frameX, frameY, width, height, null);
            if (subState == 1) {
                // The level-up lines are appended to entries on every frame, right after
                // clearSelection, and are then read back from entries to draw.
                clearSelection();
                String[] as = {
                    ""
                };
                // Row 1, column 0 of nameTable gives the party name that starts the party's own
                // level-up line.
                GameCore.readField(engine.core.nameTable, 1, 0, 0, as, false);
                // statLine[0] holds the party's earlier level and statLine[1 + l] the
                // earlier level of member l. A line is added for each one whose level has risen.
                if (statLine[0] < engine.battle.stats[5]) {
                    // Example: if the party's stats[5] rose from 4 to 5, the line is the party
                    // name, texts[117], 5 and texts[118] joined together.
                    String s = "" + as[0] + engine.texts[117] + engine.battle.stats[5] + engine.texts[118];
                    entries.addElement(s);
                }
                for (int l = 0; l < engine.partySize; l++) {
                    Unit unit = (Unit) engine.battle.units.elementAt(l);
                    if (unit.stats[5] > statLine[1 + l]) {
                        String s1 = "" + unit.name + engine.texts[117] + unit.stats[5] + engine.texts[118];
                        entries.addElement(s1);
                    }
                }
                for (int l = 0; l < entries.size(); l++) {
                    g.setColor(8672007);
                    String s2 = (String) entries.elementAt(l);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is centred; lines
                    // start a tenth of the frame height down and step by fontHeight.
                    g.drawString(s2, GameCore.screenWidth / 2, frameY + height / 10 + l * util.fontHeight, 17);
                }

                // With no level-ups at all, subState becomes 2 and the next frame shows
                // summaryLines instead.
                if (entries.size() == 0)
                    subState = 2;
            } else {
                for (int l = 0; l < summaryLines.size(); l++) {
                    g.setColor(8672007);
                    String s3 = (String) summaryLines.elementAt(l);
                    g.drawString(s3, GameCore.screenWidth / 2, frameY + height / 10 + l * util.fontHeight, 17);
                }

            }
        }
        if (slideOffset > 0) {
            // Each frame removes two thirds of the offset with integer division. Example: 90, 30,
            // 10, 4, 2, 1, and then 1 stays, because 2 / 3 is 0; the touchCount checks end the
            // slide instead.
            slideOffset -= (slideOffset * 2) / 3;
            if (touchCount == 3)
                slideOffset = -3;
        }
        // Once touchCount passes 3, slideOffset is forced to 0 on every frame, so a slide plays
        // only during the first painted frames of a page.
        if (touchCount > 3)
            slideOffset = 0;
    }

    /**
     * Only in screenMode 8, this picks an animation from the code engine.battle.affinity returns.
     * previewKind 0 compares byte 18 of the item under the cursor with the target's stats[23], and
     * only when item byte 3 is positive; any other previewKind compares the stats[23] of the unit
     * the loader finds for boxX. Codes 1 and 2 pick entries 17 and 18 of set grid[1][4], looping
     * four frames at half rate; any other code draws nothing.
     */
    private void drawAffinityMarker(Graphics g, Unit unit, int i, int j) {
        int k = 0;
        if (engine.screenMode == 8) {
            if (previewKind == 0) {
                byte[] item = (byte[]) entries.elementAt(cursorIndex);
                if (item[3] > 0)
                    k = engine.battle.affinity(item[18], unit.stats[23]);
            } else {
                Unit attacker = engine.core.loader.findUnit(engine.boxX, engine.battle);
                k = engine.battle.affinity(attacker.stats[23], unit.stats[23]);
            }
            if (k == 1) {
                engine.core.drawAnimation(g, engine.core.animations[engine.grid[1][4]][17], i, j, util.frameCount / 2 % 4, -1, null);
                return;
            }
            if (k == 2) {
                engine.core.drawAnimation(g, engine.core.animations[engine.grid[1][4]][18], i, j, util.frameCount / 2 % 4, -1, null);
                return;
            }
        }
    }

    /**
     * Draws the command ring around tile boxX at opening step i: steps 0 and 1 draw one closed
     * sprite, steps 2 and 3 spread the slot frames to six fifths of moveOffsets, and step 4 or
     * more draws them at moveOffsets with icons and the highlight. A negative boxX draws nothing.
     * The ring is centred 45 pixels left of the tile and k pixels up: 30 in general, 20 when boxX
     * is 6.
     */
    private void drawCommandRing(Graphics g, int i) {
        int j = 0;
        if (engine.boxX < 0)
            return;
        // A boxX above 5 adds a sixth slot and takes its icons from tileNeighbors[1], so moveOffsets
        // and that tileNeighbors row need six entries.
        if (engine.boxX > 5)
            j = 1;
        int k = 30;
        if (engine.boxX == 6)
            k = 20;
        if (i < 2) {
            util.drawSprite(g, util.sprites,
                    engine.tilePos[engine.boxX][0] - 45 + engine.offsets[6], engine.tilePos[engine.boxX][1]
                            - k + engine.offsets[7], 3, 0, null);
        } else if (i < 4) {
            // Example: a moveOffsets entry of (10, -20) is drawn at (12, -24) during steps 2 and
            // 3, overshooting before the finished ring settles it at (10, -20).
            for (int l = 0; l < 5 + j; l++)
                util.drawSprite(g, util.sprites, engine.tilePos[engine.boxX][0]
                        - 45 + engine.offsets[6] + (moveOffsets[l][0] * 6) / 5, engine.tilePos[engine.boxX][1] - k
                        + engine.offsets[7] + (moveOffsets[l][1] * 6) / 5, 3, 0, null);
        } else {
            for (int l = 0; l < 5 + j; l++) {
                util.drawSprite(g, util.sprites, engine.tilePos[engine.boxX][0] - 45
                        + engine.offsets[6] + moveOffsets[l][0], engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                        + moveOffsets[l][1], 3, 0, null);
                // blinking highlight behind the selected command
                if (l == engine.menuCursor && touchCount % 8 > 3) {
                    // The highlight is two nested octagons: three overlapping rectangles make a 13
                    // by 13 plate in the first colour, then three narrower ones in the second
                    // colour leave a one pixel rim of the first. It shows for 4 of every 8 frames.
                    g.setColor(311028);
                    g.fillRect(engine.tilePos[engine.boxX][0] - 45
                            + engine.offsets[6] + moveOffsets[l][0] + 2, engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                            + moveOffsets[l][1] + 5, 13, 7);
                    g.fillRect(engine.tilePos[engine.boxX][0] - 45
                            + engine.offsets[6] + moveOffsets[l][0] + 3, engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                            + moveOffsets[l][1] + 3, 11, 11);
                    g.fillRect(engine.tilePos[engine.boxX][0] - 45
                            + engine.offsets[6] + moveOffsets[l][0] + 5, engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                            + moveOffsets[l][1] + 2, 7, 13);
                    g.setColor(1319636);
                    for (int i2 = 0; i2 < 3; i2++)
                        g.fillRect(engine.tilePos[engine.boxX][0] - 45
                                + engine.offsets[6] + moveOffsets[l][0] + 3 + i2,
                                engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                                        + moveOffsets[l][1] + 3 + 2 - i2, 11 - i2 * 2,
                                7 + i2 * 2);
                }
                // The slot icon is drawn last, over the slot frame and the highlight; its frame
                // number comes from tileNeighbors[j][l].
                util.drawSprite(g, util.sprites, engine.tilePos[engine.boxX][0] - 45
                        + engine.offsets[6] + moveOffsets[l][0], engine.tilePos[engine.boxX][1] - k + engine.offsets[7]
                        + moveOffsets[l][1], 3, tileNeighbors[j][l], null);
            }
        }

        // The pointer above the tile bobs up to 3 pixels, rising one pixel every 3 frames through
        // frameCount / 3 % 4.
        util.drawSprite(g, util.sprites, engine.tilePos[engine.boxX][0] + engine.offsets[6],
                engine.tilePos[engine.boxX][1] + engine.offsets[7] - 40
                        - util.frameCount / 3 % 4, 3, 39, null);
    }

    protected void drawDetailPage(Graphics graphics) {
        // k is the panel's left edge with slideOffset added, so the frame, its clip and the list
        // slide in together.
        int k = menuX + slideOffset;
        int unusedOffset = 0;
        int listKind;
        // List kind by mode: mode 4 uses 0 (skills), mode 6 uses 3 (units) and mode 5 uses 2
        // (items). For modes 4 and 5, engine.screenMode - 3 gives the value column, 1 or 2.
        if (engine.screenMode == 4) {
            listKind = 0;
        } else if (engine.screenMode == 6)
            listKind = 3;
        else
            listKind = 2;
        // visibleRows comes straight from boxMargin here instead of being computed from the panel
        // height as the other pages do.
        visibleRows = (short) boxMargin;
        int lineLength = menuWidth - 2 * margin - 14 - 16;
        // The clip rectangle is stored as left, top, right, bottom; drawScrollList and
        // drawScrollBar turn it back into width and height with subtraction.
        short[] ai = {
            (short) k, (short) menuY, (short) (k + menuWidth), (short) (menuY + panelHeight)
        };
        util.drawFrame(graphics, 0, 2, k, menuY, menuWidth, panelHeight, ai);
        if (engine.screenMode != 6) {
            // When boxX is above 5, the list moves 5 pixels down and reserves a header line. In
            // mode 4 it also shows 6 tabs, with anchorIndex as the active tab.
            if (engine.boxX <= 5)
                drawScrollList(graphics, entries, listKind, boxMargin, engine.screenMode - 3, k, menuY, menuWidth, panelHeight - paddingTop - framePadding, framePadding + 2, framePadding + 2, lineLength, 0, (byte) 0, false, ai);
            else
                drawScrollList(graphics, entries, listKind, boxMargin, engine.screenMode - 3, k, menuY + 5, menuWidth, panelHeight - util.fontHeight, framePadding + util.fontHeight, framePadding + 2, lineLength, engine.screenMode == 4 ? 6 : 0, engine.screenMode == 4 ? anchorIndex : (byte) 0, false, ai);
        } else {
            // Units use column 0, so no value is drawn at the right of each row.
            drawScrollList(graphics, entries, listKind, boxMargin, 0, k, menuY, menuWidth, panelHeight - paddingTop - framePadding, framePadding + 2, framePadding + 2, lineLength, 0, (byte) 0, false, ai);
        }

        // Same easing as drawLog: two thirds of the offset is removed each frame, touchCount 3
        // forces it to -3 and anything above 3 forces it to 0.
        if (slideOffset > 0) {
            slideOffset -= (slideOffset * 2) / 3;
            if (touchCount == 3)
                slideOffset = -3;
        }
        if (touchCount > 3)
            slideOffset = 0;
        String[] as = {
            ""
        };
        // Each branch checks that entries is non-empty before reading the entry at cursorIndex, so
        // an empty list leaves the description text empty.
        if (engine.screenMode == 4 && entries.size() > 0)
            as[0] = describeSkill((byte[]) entries.elementAt(cursorIndex));
        else if (engine.screenMode == 5) {
            if (entries.size() > 0) {
                GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 8, 0, as, false);
            }
        } else if (engine.screenMode == 6 && entries.size() > 0)
            as[0] = describeUnit((Unit) entries.elementAt(cursorIndex));

        // Info Menu Screen
        int infoAreaHeight = util.fontHeight * 2 + 16;
        // The info box is two text lines plus 16 pixels tall across the full screen width at the
        // bottom: with fontHeight 14 it is 44 pixels.
        util.drawFrame(graphics, 0, 4, 0, GameCore.screenHeight - infoAreaHeight, GameCore.screenWidth, infoAreaHeight, null);
        drawText(graphics, as[0], 0, GameCore.screenHeight - infoAreaHeight, GameCore.screenWidth, infoAreaHeight, paddingTop, true, 2, null, false);
        // An empty list shows a message instead of a description: texts[105] for items and
        // texts[52] for units.
        if (engine.screenMode == 5 && entries.size() == 0) {
            graphics.setColor(8672007);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the message starts 12 pixels from the
            // left and 8 below the top of the bar area.
            graphics.drawString(engine.texts[105], 12, (GameCore.screenHeight - GameState.barHeight) + 8, 20);
        } else if (engine.screenMode == 6 && entries.size() == 0) {
            graphics.setColor(8672007);
            graphics.drawString(engine.texts[52], 12, (GameCore.screenHeight - GameState.barHeight) + 8, 20);
        }
        util.drawCorners(graphics, 1, 1, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        util.drawCorners(graphics, 0, 0, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    protected String describeUnit(Unit unit) {
        String s = "";
        // Each value is wrapped as markupOpen, the digit in i, the value and markupClose; i is 1
        // here, while describeSkill puts 2 in the same place.
        int i = 1;
        int j = 3;
        String s1 = "    ";
        // Below 240 pixels wide s1 is a line break, so every field gets its own line. Otherwise
        // four spaces join level with element, vitals[8] with vitals[9] and vitals[10] with
        // vitals[11] on shared lines.
        if (GameCore.screenWidth < 240)
            s1 = "" + engine.lineBreak;
        s = s + engine.texts[135] + engine.markupOpen + i + unit.stats[5] + engine.markupClose + s1;
        // texts[42 + stats[23]] names the element; describeSkill uses the same 42-based offset
        // with item byte 18.
        s = s + engine.texts[136] + engine.markupOpen + i + engine.texts[42 + unit.stats[23]] + engine.markupClose + engine.lineBreak;
        // Paired values such as vitals[4] and vitals[6] are joined by engine.separator inside one
        // markup span.
        s = s + engine.texts[137] + engine.markupOpen + i + unit.vitals[4] + engine.separator + unit.vitals[6] + engine.markupClose + engine.lineBreak;
        s = s + engine.texts[138] + engine.markupOpen + i + unit.vitals[5] + engine.separator + unit.vitals[7] + engine.markupClose + engine.lineBreak;
        s = s + engine.texts[192] + engine.markupOpen + i + unit.vitals[21] + engine.markupClose + engine.lineBreak;
        s = s + engine.texts[139] + engine.markupOpen + i + unit.vitals[8] + engine.markupClose + s1;
        s = s + engine.texts[140] + engine.markupOpen + i + unit.vitals[9] + engine.markupClose + engine.lineBreak;
        s = s + engine.texts[141] + engine.markupOpen + i + unit.vitals[10] + engine.markupClose + s1;
        s = s + engine.texts[142] + engine.markupOpen + i + unit.vitals[11] + engine.markupClose + engine.lineBreak;
        return s;
    }

    protected void drawCommandPage(Graphics graphics, int k) {
        short[] clip = null;
        // Only screens wider than 176 draw the engine panel first and clip the page to the area
        // widened by 10 pixels above and below; narrower screens pass a null clip throughout.
        if (GameCore.screenWidth > 176) {
            engine.drawPanel(graphics);
            clip = new short[4];
            clip[0] = (short) originX;
            clip[1] = (short) (originY - 10);
            clip[2] = (short) (originX + areaWidth);
            clip[3] = (short) (originY + areaHeight + 10);
        }
        // States 1, 9, 10, 11 and 12 show the tab strip, with lastKey as tab count and dirtyFlag
        // as active tab; every other state shows the header banner with the gold counter.
        if (screenState != 1 && screenState != 9 && screenState != 10 && screenState != 11 && screenState != 12)
            drawHeaderBanner(graphics);
        else
            drawTabStrip(graphics, lastKey, dirtyFlag);
        // Frame style 0 is used on screens 240 or wider and style 4 below.
        util.drawFrame(graphics, 0, GameCore.screenWidth >= 240 ? 0 : 4, originX, originY, areaWidth, areaHeight, clip);
        int unusedOffset = 0;
        int tabWidth = 16;
        int rowStep = util.fontHeight + 12;
        int pad = 10;
        switch (screenState) {
            case 0:
                drawCommandList(graphics, tabWidth, pad, clip);
                break;
            case 1:
                // State 1 sets listIndex to 1 on every frame before drawing the party overview.
                listIndex = 1;
                drawOptions(graphics, pad, rowStep, clip);
                break;
            case 2:
                drawChoices(graphics, pad, rowStep, clip);
                break;
            case 3:
                util.background = 17;
                drawSummary(graphics, tabWidth, clip);
                break;
            case 4:
                drawUnitDetail(graphics, 1);
                break;
            case 5: {
                // State 5 shows util.currentText wrapped to the area less four paddings, under a
                // small title plate holding texts[151].
                String[] as = util.wrapText(util.currentText, areaWidth - 4 * pad, false, 0, true);
                util.background = 20;
                util.loader.drawBeveledFrame(graphics, originX + areaWidth / 2 - util.charWidth * 2, originY + 8, util.charWidth * 4, util.fontHeight + 4, 16769638, 1);
                graphics.setColor(8672007);
                graphics.drawString(engine.texts[151], originX + areaWidth / 2, originY + 11, 17);
                util.loader.drawBeveledFrame(graphics, originX + pad, originY + 6 + util.fontHeight + 6, areaWidth - 2 * pad, areaHeight - 18 - util.fontHeight - 12, 16769638, 2);
                // Scrolling is allowed for the lines that exceed the box plus 5. Example: 20
                // lines, areaHeight 200 and fontHeight 14 fit (200 - 44) / 14 = 11 lines, so
                // scrollMax is 20 + 5 - 11 = 14; a negative result is clamped to 0.
                int maxScroll = as.length + 5 - (areaHeight - 18 - util.fontHeight - 12) / util.fontHeight;
                if (maxScroll < 0)
                    maxScroll = 0;
                util.scrollMax = (short) maxScroll;
                // Both frames are drawn even when util.currentText is empty; only the text box
                // inside is skipped.
                if (!util.currentText.equals("")) {
                    util.loader.drawTextBox(graphics, originX + pad, originY + 6 + util.fontHeight + 6, areaWidth - 2 * pad, areaHeight - 18 - util.fontHeight - 12, clip, as, false);
                }
                break;
            }
            case 6:
                drawOptionsPage(graphics);
                break;
            case 7: {
                util.background = 11;
                int lineLength = areaWidth - 2 * margin - 14 - 16;
                drawItemList(graphics, entries, originX, originY, areaWidth, areaHeight, util.fontHeight, framePadding * 2, lineLength, 0, (byte) 0);
                break;
            }
            case 9:
                util.background = 11;
                drawListPage(graphics, 1, 0, 0, clip);
                break;
            case 10:
                util.background = 8;
                drawListPage(graphics, 0, 1, 6, clip);
                // State 10 shows Player.supplyA under the list beside sprite frame 5; drawRowList
                // shows Player.supplyB at the same spot.
                util.drawSprite(graphics, util.sprites, originX + areaWidth / 2 - 30, originY + areaHeight - 6 - 15, 3, 5, null);
                util.loader.drawNumber(graphics, util.sprites, 0, 6, Player.supplyA, originX + areaWidth / 2 - 13, originY + areaHeight - 6 - 11, 6, 0, 6, null);
                break;
            case 11:
                drawUnitStatus(graphics, pad);
                break;
            case 12: {
                util.background = 16;
                int lineLength = areaWidth - 2 * margin - 14 - 16;
                visibleRows = (short) ((areaHeight - paddingTop * 2 - framePadding * 2 - 18 - rowHeight) / (util.fontHeight + 2));
                // The list starts one text line lower than the frame padding alone would place it,
                // and the box below it shows describeUnit for the unit at cursorIndex when the
                // list is not empty.
                drawScrollList(graphics, entries, 3, visibleRows, 0, originX, originY, areaWidth, areaHeight - paddingTop - framePadding - 18 - rowHeight, framePadding + 2 + util.fontHeight, framePadding + 2, lineLength, 0, (byte) 0, false, null);
                String[] desc = {
                    ""
                };
                if (entries.size() > 0)
                    desc[0] = describeUnit((Unit) entries.elementAt(cursorIndex));
                drawText(graphics, desc[0], originX + pad, originY + areaHeight - 18 - rowHeight, areaWidth - 2 * pad, rowHeight, paddingTop, true, 2, null, true);
                break;
            }
            case 13:
                drawChoices(graphics, pad, rowStep, clip);
                break;
            case 14:
                util.background = 18;
                drawRowList(graphics, pad);
                break;
            case 15:
                // State 15 needs an entry at cursorIndex; its byte 0 is the id handed to
                // drawIconBox.
                drawIconBox(graphics, ((byte[]) entries.elementAt(cursorIndex))[0], util.previewFrames);
                break;
            default:
                break;
        }
        // The first corner pass is skipped while the options page shows the loader's menu screen
        // (screenState 6, subState 2). The second pass always runs.
        if (screenState != 6 || subState != 2)
            util.drawCorners(graphics, 1, 1, originX, originY, areaWidth, areaHeight);
        util.drawCorners(graphics, 0, 0, originX, originY, areaWidth, areaHeight);
    }

    private void drawOptionsPage(Graphics graphics) {
        int maxScroll = 0;
        // All three cards take their width from texts[0] plus 40 pixels: a 60 pixel label gives
        // 100 wide cards, centred in the area.
        cardWidth = util.font.stringWidth(engine.texts[0]) + 40;
        cardHeight = util.fontHeight + 12;
        gap = 5;
        cardX = originX + (areaWidth - cardWidth) / 2;
        // The stack of three cards with two gaps between them is centred vertically. Example:
        // areaHeight 200, cardHeight 26 and gap 5 give a stack of 88 pixels, so the first card
        // starts 56 pixels down.
        cardY = originY + (areaHeight - (cardHeight + gap) * 3 + gap) / 2;
        // Only the help page in subState 3 scrolls; util.scrollMax is 0 in every other sub-state.
        if (subState == 3)
            maxScroll = util.helpLines.length + 5 - areaHeight / util.fontHeight;
        if (maxScroll < 0)
            maxScroll = 0;
        util.scrollMax = (short) maxScroll;
        switch (subState) {
            case 0:
                util.background = 22;
                // texts[0] to texts[2] label the three cards, centred on the screen, and the
                // cursor sits at card actionIndex, 10 pixels in from the card's left edge.
                for (int i = 0; i < 3; i++) {
                    util.drawFrame(graphics, 0, 4, cardX, cardY + (cardHeight + gap) * i, cardWidth, cardHeight, null);
                    graphics.setColor(8672007);
                    String label = engine.texts[i];
                    graphics.drawString(label, GameCore.screenWidth / 2, cardY + (cardHeight + gap) * i + 5 + 1, 17);
                }
                util.drawSprite(graphics, util.cursor, cardX + 10, cardY + (cardHeight + gap) * actionIndex + cardHeight / 2, util.frameCount, -1, null);
                break;
            // subState 2 hands the whole panel to the loader's menu screen; subState 1 and any
            // other value draw nothing further here.
            case 2:
                util.background = 45;
                util.loader.drawMenuScreen(graphics);
                break;
            case 3:
                util.background = 21;
                util.loader.drawTextBox(graphics, originX, originY + 10, areaWidth, areaHeight - 10, null, util.helpLines, false);
                break;
            default:
                break;
        }
    }

    /**
     * Status of party member listIndex. Page 0 shows stats, page 1 equipment slots, and any
     * other page the item row list.
     */
    private void drawUnitStatus(Graphics graphics, int pad) {
        // listIndex must index engine.battle.units. inset is recomputed from areaWidth on every
        // frame, so the widening on the equipment page does not build up over frames.
        Unit unit = (Unit) engine.battle.units.elementAt(listIndex);
        inset = areaWidth / 12;
        cardWidth = areaWidth - 2 * inset;
        // The portrait (25), a 5 pixel gap and the level badge are centred as one group. Example:
        // areaWidth 200 and charWidth 6 give a 51 pixel badge and cardX 59 pixels in from originX.
        cardX = originX + (areaWidth - 25 - (util.charWidth * 7 + 9) - 5) / 2;
        drawPortrait(graphics, cardX, originY + 12, unit, 16777215, 16759350);
        drawLevelBadge(graphics, unit, cardX + 25 + 5, originY + 10, util.charWidth * 7 + 9, util.fontHeight + 2, 16769638);
        // The element icon lands one pixel past the end of the name: 25 + 5 is the badge's left
        // edge and drawLevelBadge starts the name 25 pixels into the badge.
        drawSprite(graphics, unit.stats[23], cardX + 25 + 5 + 4 + 10 + 11 + util.font.stringWidth(unit.name) + 1,
                originY + 10 + util.fontHeight / 2 + 1);
        cardY = originY + 10 + util.fontHeight + 2 + 8;
        cardHeight = areaHeight - 10 - 5 - util.fontHeight - 18;
        if (dirtyFlag == 0) {
            util.background = 13;
            util.loader.drawBeveledFrame(graphics, originX + inset, cardY - 4, areaWidth - 2 * inset, cardHeight, 16769638, 2);
            panelHeight = 17;
            boxHeight = 23;
            // gap spreads five 23 pixel rows plus the header line over eight gaps. Example:
            // cardHeight 160 and fontHeight 14 leave 27 pixels, so gap is 3. Screens 208 wide or
            // less use 17 pixel rows, gap 1 and no row frames.
            gap = (cardHeight - (boxHeight * 5 + util.fontHeight + 4)) / 8;
            int framed = 1;
            if (GameCore.screenWidth <= 208) {
                boxHeight = 17;
                gap = 1;
                framed = 0;
            }
            // The header row has texts[110] in a small frame on the left and texts[113] with
            // vitals[21] in a wider frame on the right.
            util.loader.drawBeveledFrame(graphics, originX + inset + inset, cardY + gap, util.charWidth * 2 + 6, util.fontHeight + 4, 16776901, 0);
            graphics.setColor(8672007);
            graphics.drawString(engine.texts[110], originX + inset + inset + 3, cardY + gap + 3, 20);
            util.loader.drawBeveledFrame(graphics, originX + areaWidth - 2 * inset - 19 - (util.charWidth * 3 + 5), cardY + gap, util.charWidth * 3 + 5 + 19 + 5, util.fontHeight + 4, 16776901, 0);
            graphics.setColor(8672007);
            graphics.drawString(engine.texts[113], originX + areaWidth - 2 * inset - 19 - (util.charWidth * 3 + 5) + 5, cardY + gap + 3, 20);
            util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[21], originX + areaWidth - inset - inset - 19, cardY + gap + 3 + 5, 6, 0, 3,
                    null);
            for (int row = 0; row < 5; row++) {
                int rowY = cardY + gap * 2 + util.fontHeight + 4 + row * (boxHeight + gap);
                if (framed != 0) {
                    util.loader.drawBeveledFrame(graphics, originX + inset + inset, rowY, areaWidth - 4 * inset - 35, boxHeight, 16776901, 0);
                }
                util.drawSprite(graphics, util.sprites, originX + inset + inset + 8, rowY + 3, 3, 0, null);
                int unusedFrame = 0;
                int icon;
                // Row 0 pairs icon 6 with vitals[6]; rows 1 to 4 use icon number row with vitals[7
                // + row], so row 2 shows icon 2 and vitals[9].
                if (row == 0) {
                    icon = 6;
                } else {
                    icon = row;
                }
                util.drawSprite(graphics, util.sprites, originX + inset + inset + 8, rowY + 3, 3, icon, null);
                if (row == 0) {
                    util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[6], originX + areaWidth - inset - inset - 45,
                            rowY + 3 + 5, 6, 1, 0, null);
                } else {
                    util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[7 + row], originX + areaWidth - inset - inset - 45,
                            rowY + 3 + 5, 6, 1, 0, null);
                }
                // A positive stats[60 + row] adds glyph 12 of digit set 1 followed by that value,
                // 15 pixels right of the base stat.
                if (unit.stats[60 + row] > 0) {
                    util.loader.drawNumber(graphics, util.sprites, 1, 6, 12, originX + areaWidth - inset - inset - 30,
                            rowY + 3 + 5, 6, 0, 0, null);
                    util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.stats[60 + row], originX + areaWidth - inset - inset - 30 + 9,
                            rowY + 3 + 5, 6, 0, 0, null);
                }
            }
            // anchorIndex 0 points at the header frame, and values 1 to 5 point at stat row
            // anchorIndex - 1.
            if (anchorIndex == 0) {
                util.drawSprite(graphics, util.cursor, originX + inset + inset, cardY + gap + (util.fontHeight + 4) / 2, util.frameCount / 2, -1,
                        null);
            } else {
                util.drawSprite(graphics, util.cursor, originX + inset + inset,
                        cardY + gap * 2 + util.fontHeight + 4 + (anchorIndex - 1) * (boxHeight + gap) + boxHeight / 2, util.frameCount / 2, -1, null);
            }
        } else if (dirtyFlag == 1) {
            util.background = 14;
            // On screens 240 or wider the equipment page widens its inset by half, so 20 becomes
            // 30. Example of the slot spacing below: cardHeight 160 and panelHeight 18 give gap
            // (160 - 72) / 7 = 12.
            if (GameCore.screenWidth >= 240) {
                inset = inset * 3 / 2;
            }
            panelHeight = util.fontHeight + 4;
            gap = (cardHeight - 4 * panelHeight) / 7;
            util.loader.drawBeveledFrame(graphics, originX + inset, cardY - 4, areaWidth - 2 * inset, cardHeight, 16769638, 2);
            for (int slot = 0; slot < 4; slot++) {
                // Slots 0 to 3 use icon frames 24 to 27, and stats[14] to stats[17] hold the
                // equipped ids; a value of 0 or less leaves the slot frame empty.
                util.drawSprite(graphics, util.sprites, originX + 2 * inset, cardY + gap * 2 + slot * (panelHeight + gap) + (panelHeight - 12) / 2, 3,
                        24 + slot, null);
                util.loader.drawBeveledFrame(graphics, originX + 2 * inset + 15 + areaWidth / 30, cardY + gap * 2 + slot * (panelHeight + gap), util.charWidth * 4 + 20, panelHeight, 16776901, 0);
                if (unit.stats[14 + slot] > 0) {
                    graphics.setColor(8672007);
                    String[] ss = {""};
                    GameCore.readField(engine.core.equipTable, unit.stats[14 + slot], 0, 0, ss, false);
                    graphics.drawString(ss[0], originX + 2 * inset + 15 + areaWidth / 30 + 10, cardY + gap * 2 + slot * (panelHeight + gap) + 4,
                            20);
                }
            }
            // anchorIndex selects the equipment slot, 0 to 3.
            util.drawSprite(graphics, util.cursor, originX + 2 * inset - 8, cardY + gap * 2 + anchorIndex * (panelHeight + gap) + panelHeight / 2,
                    util.frameCount / 2, -1, null);
        } else {
            // Pages 2 and above show the row list for this member.
            util.background = 15;
            drawRowList(graphics, pad);
        }
    }

    private void drawRowList(Graphics graphics, int pad) {
        int lineLength = areaWidth - 2 * pad - 14 - 16;
        // Example: areaHeight 200, paddingTop 4, framePadding 4, rowHeight 40 and fontHeight 14
        // leave 106 pixels, so 106 / 16 gives 6 rows. A result of 0 is raised to 1 so at least one
        // row is drawn.
        visibleRows = (short) ((areaHeight - paddingTop * 2 - framePadding * 2 - 18 - rowHeight - util.fontHeight - 6) / (util.fontHeight + 2));
        if (visibleRows == 0) {
            visibleRows = 1;
        }
        // The list starts below a header line and uses column 1, which shows each skill's element
        // icon and its mpCost value.
        drawScrollList(graphics, entries, 0, visibleRows, 1, originX, originY + 6 + util.fontHeight, areaWidth, areaHeight - paddingTop - framePadding - 18 - rowHeight, framePadding, framePadding + 2, lineLength, 0,
                (byte) 0, false, null);
        String[] ss = {""};
        if (entries.size() > 0) {
            ss[0] = describeSkill((byte[]) entries.elementAt(cursorIndex));
        }
        drawText(graphics, ss[0], originX + pad, originY + areaHeight - 18 - rowHeight, areaWidth - 2 * pad, rowHeight, paddingTop, true, 2, null, true);
        util.drawSprite(graphics, util.sprites, originX + areaWidth / 2 - 30, originY + areaHeight - 6 - 15, 3, 5, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, Player.supplyB, originX + areaWidth / 2 - 13, originY + areaHeight - 6 - 11, 6, 0, 6, null);
    }

    // Tab strip above the panel; the active tab blinks.
    private void drawTabStrip(Graphics graphics, byte count, byte active) {
        // gridColumns is lastKey + 1 and the area is split into gridColumns + 1 equal tabs.
        // Example: areaWidth 200 and a count of 1 give gridSize 66, with slanted separators 132
        // and 66 pixels in from the right edge. These writes change the shared gridColumns and
        // gridSize fields.
        drawHeaderTab(graphics, areaWidth, 16755726);
        int tabHeight = 13;
        gridColumns = count + 1;
        gridSize = areaWidth / (gridColumns + 1);
        for (int col = gridColumns; col > 0; col--) {
            graphics.setColor(16744199);
            graphics.drawLine(originX + areaWidth - gridSize * col, originY + 4, originX + areaWidth - gridSize * col + 20, originY - tabHeight);
        }
        // The active tab's fill shows for 8 of every 13 frames.
        if (util.frameCount % 13 > 4) {
            // An active index equal to gridColumns fills the rightmost tab from the right edge;
            // any other index fills the tab starting gridSize * active pixels from the left, with
            // slanted triangles on both sides.
            if (active == gridColumns) {
                drawTriangle(graphics, originX + areaWidth - gridSize + 2, originY + 4, originX + areaWidth - gridSize + 22, originY + 4, originX + areaWidth - gridSize + 22, originY - tabHeight,
                        16574108);
                graphics.fillRect(originX + areaWidth - gridSize + 22, originY - tabHeight, gridSize - 24, tabHeight + 1);
            } else {
                drawTriangle(graphics, originX + gridSize * active + 2, originY + 4, originX + gridSize * active + 22, originY + 4, originX + gridSize * active + 22, originY - tabHeight,
                        16574108);
                graphics.fillRect(originX + gridSize * active + 22, originY - tabHeight, gridSize - 18, tabHeight + 1);
                drawTriangle(graphics, originX + gridSize * active + gridSize, originY + 4, originX + gridSize * active + gridSize, originY - tabHeight, originX + gridSize * active + gridSize + 20, originY - tabHeight,
                        16574108);
            }
        }
        // With count 0 there are two tabs, showing icons 11 and 10 from the right. Otherwise tabs
        // run from the left, tab 3 gets icon 10, tab 2 icon 9 and every other tab icon 11; icon 11
        // is placed 5 pixels further left than the others.
        if (count == 0) {
            for (int tab = 1; tab <= gridColumns + 1; tab++) {
                drawIcon(graphics, originX + areaWidth - gridSize * tab + gridSize / 2 + 5, originY - tabHeight, 12 - tab, 8672007, null);
            }
        } else {
            for (int tab = gridColumns + 1; tab > 0; tab--) {
                int icon = 11;
                if (tab == 3) {
                    icon = 10;
                }
                if (tab == 2) {
                    icon = 9;
                }
                drawIcon(graphics, originX + areaWidth - gridSize * tab + gridSize / 2 + (icon == 11 ? 10 : 15), originY - tabHeight, icon, 8672007, null);
            }
        }
    }

    /**
     * anchorIndex 0 shows items (kind 2, column 2) and anchorIndex 1 shows equipment (kind 1, column
     * 0), both with 2 tabs.
     */
    protected void drawSummary(Graphics graphics, int width, short[] clip) {
        drawListPage(graphics, 2 - anchorIndex, 2 - 2 * anchorIndex, 2, clip);
    }

    /**
     * Party overview. An empty party name is filled from nameTable row 1 and stored in
     * engine.battle.
     */
    protected void drawOptions(Graphics graphics, int pad, int rowStep, short[] clip) {
        util.background = 10;
        if (engine.battle.name.equals("")) {
            String[] ss = {""};
            GameCore.readField(util.nameTable, 1, 0, 0, ss, false);
            engine.battle.name = ss[0];
        }
        int extra = 2;
        cardWidth = areaWidth - 2 * pad;
        // Example: charWidth 6 gives a 38 pixel badge, and with areaWidth 200 the portrait starts
        // (200 - 25 - 38 - 10) / 2 = 63 pixels in, with the badge 35 pixels right of the portrait.
        cardX = originX + (areaWidth - 25 - (util.charWidth * 5 + 8) - 10) / 2;
        drawPortrait(graphics, cardX, originY + 12, null, 16777215, 16759350);
        drawLevelBadge(graphics, engine.battle, cardX + 25 + 10, originY + 10, util.charWidth * 5 + 8, util.fontHeight + extra, 16769638);
        boxHeight = 13;
        boxWidth = 13;
        panelHeight = areaHeight - 18 - 10 - 25;
        // Row spacing is a thirteenth of the panel height, fixed at 2 pixels on screens 208 wide
        // or less.
        rowGap = panelHeight / 13;
        if (GameCore.screenWidth <= 208) {
            rowGap = 2;
        }
        cardY = originY + 10 + 28;
        // The four stat rows and the final equipment line are centred inside the panel below the
        // badge.
        cardY += (panelHeight - (4 * (rowGap + boxHeight) + util.fontHeight + extra)) / 2;
        cardHeight = 20;
        util.loader.drawBeveledFrame(graphics, originX + pad, originY + 10 + 25, cardWidth, panelHeight, 16769638, 3);
        util.loader.drawBeveledFrame(graphics, originX + pad + 10, cardY - (cardHeight - boxHeight) / 2 - 1, areaWidth - 2 * pad - 20, cardHeight, 16776901, 1);
        drawIcon(graphics, originX + pad + 8 + boxWidth * 2 + areaWidth / 30, cardY, 14, 8672007, clip);
        // The first row shows experience as a whole percentage: 30 of 120 gives 25. experience[1]
        // must not be 0, or the integer division throws ArithmeticException.
        util.loader.drawNumber(graphics, util.sprites, 0, 5, engine.battle.experience[0] * 100 / engine.battle.experience[1],
                originX + areaWidth - pad - areaWidth / 6 - 8, cardY + 2, 6, 1, 2, clip);
        // Glyph 11 of digit set 1 is drawn at the same point as the percentage; drawRewardPanel
        // and drawMemberCard pair the same glyph with their percentages.
        util.loader.drawNumber(graphics, util.sprites, 1, 5, 11, originX + areaWidth - pad - areaWidth / 6 - 8, cardY + 2, 6, 0, 0, clip);
        // The next three rows repeat the frame, icon and number pattern, each rowGap + boxHeight
        // lower: icon 19 with vitals[5], icon 20 with vitals[11] and icon 21 with vitals[8].
        util.loader.drawBeveledFrame(graphics, originX + pad + 10, cardY + rowGap + boxHeight - (cardHeight - boxHeight) / 2 - 1, areaWidth - 2 * pad - 20, cardHeight, 16776901, 1);
        drawIcon(graphics, originX + pad + 8 + boxWidth * 2 + areaWidth / 30, cardY + rowGap + boxHeight, 19, 8672007, clip);
        util.loader.drawNumber(graphics, util.sprites, 0, 5, engine.battle.vitals[5], originX + areaWidth - pad - areaWidth / 6, cardY + rowGap + boxHeight + 2,
                6, 1, 0, clip);
        util.loader.drawBeveledFrame(graphics, originX + pad + 10, cardY + rowGap * 2 + boxHeight * 2 - (cardHeight - boxHeight) / 2 - 1, areaWidth - 2 * pad - 20, cardHeight, 16776901, 1);
        drawIcon(graphics, originX + pad + 8 + boxWidth * 2 + areaWidth / 30, cardY + rowGap * 2 + boxHeight * 2, 20, 8672007, clip);
        util.loader.drawNumber(graphics, util.sprites, 0, 5, engine.battle.vitals[11], originX + areaWidth - pad - areaWidth / 6,
                cardY + rowGap * 2 + boxHeight * 2 + 2, 6, 1, 0, clip);
        util.loader.drawBeveledFrame(graphics, originX + pad + 10, cardY + rowGap * 3 + boxHeight * 3 - (cardHeight - boxHeight) / 2 - 1, areaWidth - 2 * pad - 20, cardHeight, 16776901, 1);
        drawIcon(graphics, originX + pad + 8 + boxWidth * 3 + areaWidth / 30, cardY + rowGap * 3 + boxHeight * 3, 21, 8672007, clip);
        util.loader.drawNumber(graphics, util.sprites, 0, 5, engine.battle.vitals[8], originX + areaWidth - pad - areaWidth / 6,
                cardY + rowGap * 3 + boxHeight * 3 + 2, 6, 1, 0, clip);
        util.drawSprite(graphics, util.sprites, originX + areaWidth * 1 / 4, cardY + rowGap * 4 + boxHeight * 4 + (util.fontHeight + extra - 17) / 2, 3,
                0, clip);
        util.drawSprite(graphics, util.sprites, originX + areaWidth * 1 / 4, cardY + rowGap * 4 + boxHeight * 4 + (util.fontHeight + extra - 17) / 2, 3,
                1, clip);
        util.loader.drawBeveledFrame(graphics, originX + areaWidth * 1 / 4 + 20, cardY + rowGap * 4 + boxHeight * 4, util.charWidth * 5, util.fontHeight + extra, 16776901, 1);
        // The last line shows the name of equipment id stats[14] from util.equipTable, and stays
        // empty while that id is 0.
        if (engine.battle.stats[14] != 0) {
            String[] ss = {""};
            GameCore.readField(util.equipTable, engine.battle.stats[14], 0, 0, ss, false);
            graphics.setColor(8672007);
            graphics.drawString(ss[0], originX + areaWidth * 1 / 4 + 20 + 5, cardY + rowGap * 4 + boxHeight * 4 + 3, 20);
        }
        util.drawSprite(graphics, util.cursor, originX + areaWidth * 1 / 4 - 5, cardY + rowGap * 4 + boxHeight * 4 + 8, util.frameCount / 2, -1, clip);
    }

    void drawIcon(Graphics graphics, int x, int y, int frame, int color, short[] clip) {
        // frame indexes set 5 of util.sprites, the set used for tab, header and stat-row icons;
        // clip goes to util.drawSprite unchanged.
        util.drawSprite(graphics, util.sprites, x, y, 5, frame, clip);
    }

    protected void drawChoices(Graphics graphics, int pad, int rowStep, short[] clip) {
        // Neither helper sets the grid layout: drawUnitGrid reads gridSize, gridColumns, gap,
        // rowGap and cardHeight, and drawMemberCard places itself below cardHeight, so those
        // fields must already hold the grid layout when this runs.
        util.background = 12;
        drawUnitGrid(graphics);
        drawMemberCard(graphics);
    }

    /**
     * Command list: subCount tabs down the left, with up to three party members in a box on the
     * right.
     */
    protected void drawCommandList(Graphics graphics, int tabWidth, int pad, short[] clip) {
        util.background = 9;
        cardWidth = 24;
        cardHeight = 13;
        int extra = 4;
        int margins = 3;
        int overlap = 1;
        if (GameCore.screenWidth < 240) {
            if (GameCore.screenWidth != 180) {
                margins = 2;
                extra = 2;
                overlap = 0;
            }
        }
        // Tabs are spread over areaHeight with margins gaps above the first. Example on a narrow
        // screen (margins 2, overlap 0): areaHeight 200, cardHeight 13 and subCount 4 give gap
        // (200 - 52) / 8 = 18, so the first tab sits 36 pixels down and each later tab 31 lower.
        gap = (areaHeight - cardHeight * subCount) / (subCount + margins * 2 - overlap);
        for (int i = 0; i < subCount; i++) {
            // The last tab shows icon 23 + subCount instead of 23 + subCount - 1. The cursor
            // code below matches this by treating subCursor == subCount as the last row.
            if (i == subCount - 1) {
                drawCommandTab(graphics, subCount, originX + pad, originY + margins * gap + (cardHeight + gap) * i);
            } else {
                drawCommandTab(graphics, i, originX + pad, originY + margins * gap + (cardHeight + gap) * i);
            }
        }
        // panelWidth here is the 12 that drawCommandTab stores while drawing the tabs above; with
        // subCount 0 no tab is drawn and the field keeps whatever an earlier page left in it.
        boxWidth = areaWidth - 2 * pad - panelWidth * 2 - cardWidth - 10;
        boxLeft = originX + pad + panelWidth * 2 + cardWidth + 5;
        util.loader.drawBeveledFrame(graphics, boxLeft, originY + gap * margins, boxWidth, areaHeight - margins * 2 * gap, 16769638, 2);
        boxHeight = util.fontHeight + extra + 24;
        // Three member boxes share the box height with four equal gaps. Continuing the narrow
        // example: boxHeight is 14 + 2 + 24 = 40 and rowGap is (200 - 72 - 120) / 4 = 2.
        rowGap = (areaHeight - margins * 2 * gap - boxHeight * 3) / 4;
        // gridColumns is borrowed here as the width of each member's bars: 50 pixels, or 40 on
        // screens 128 wide or less.
        gridColumns = 50;
        if (GameCore.screenWidth <= 128) {
            gridColumns = 40;
        }
        // At most three members are shown, even when the party holds more.
        for (int i = 0; i < engine.battle.units.size(); i++) {
            if (i >= 3) {
                break;
            }
            Unit unit = (Unit) engine.battle.units.elementAt(i);
            int top = originY + gap * margins + (rowGap + boxHeight) * i + rowGap;
            int textTop = top + util.fontHeight + extra;
            int barX = boxLeft + 9 + 24 + 3;
            drawLevelBadge(graphics, unit, boxLeft + 6, top, util.charWidth * 4 + 12 + 6 + 10, util.fontHeight + extra, 16776901);
            drawPortrait(graphics, boxLeft + 9, textTop + 5, unit, 16777215, 16759350);
            // Each bar line shows the current value, glyph 10 of digit set 1 and the maximum
            // around the bar's centre, then the bar below: vitals[4] out of vitals[6] first.
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[4], barX + gridColumns / 2 - 3,
                    textTop + 3, 2, 1, 0, null);
            util.loader.drawNumber(graphics, util.sprites, 1, numberFont, 10, barX + gridColumns / 2 - 2,
                    textTop + 3, 2, 0, 0, null);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[6], barX + gridColumns / 2 + 3,
                    textTop + 3, 2, 0, 0, null);
            unit.drawHealthBar(graphics, barX, textTop + 5 + 3, gridColumns,
                    unit.vitals[4], unit.vitals[6], 16711680);
            // The second line, 13 pixels lower, repeats the layout for vitals[5] out of vitals[7]
            // with its own bar colour.
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[5], barX + gridColumns / 2 - 3,
                    textTop + 3 + 7 + 6, 2, 1, 0, null);
            util.loader.drawNumber(graphics, util.sprites, 1, numberFont, 10, barX + gridColumns / 2 - 2,
                    textTop + 3 + 7 + 6, 2, 0, 0, null);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[7], barX + gridColumns / 2 + 3,
                    textTop + 3 + 7 + 6, 2, 0, 0, null);
            unit.drawHealthBar(graphics, barX, textTop + 5 + 3 + 6 + 6 + 1, gridColumns, unit.vitals[5], unit.vitals[7], 2001859);
        }
        if (subCursor == subCount) {
            util.drawSprite(graphics, util.cursor, originX + pad + 2, originY + margins * gap + (cardHeight + gap) * (subCursor - 1) + cardHeight / 2,
                    util.frameCount / 2, -1, clip);
        } else {
            util.drawSprite(graphics, util.cursor, originX + pad + 2, originY + margins * gap + (cardHeight + gap) * subCursor + cardHeight / 2, util.frameCount / 2,
                    -1, clip);
        }
    }

    /**
     * Draws a framed badge with sprite 21, the member's stats[5] value and the member's name 25
     * pixels in from the left.
     */
    protected void drawLevelBadge(Graphics graphics, Combatant member, int x, int y, int width, int height, int color) {
        util.loader.drawBeveledFrame(graphics, x, y, width, height, color, 1);
        util.drawSprite(graphics, util.sprites, x + 4, y + height / 2 - 5, 3, 21, null);
        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, member.stats[5], x + 4 + 10, y + height / 2 - 2, 2, 0, 2, null);
        graphics.setColor(8672007);
        // The name is centred vertically: a height of 18 with fontHeight 14 puts it 3 pixels below
        // y.
        graphics.drawString(member.name, x + 4 + 10 + 11, y + (height - util.fontHeight) / 2 + 1, 20);
    }

    protected void drawCommandTab(Graphics graphics, int index, int x, int y) {
        // Writes the shared panelWidth field as the slant width, which drawCommandList then uses
        // for its box layout. Each tab is a left triangle, a cardWidth body and a right triangle,
        // cardWidth + 24 wide in all.
        panelWidth = 12;
        drawTriangle(graphics, x, y + cardHeight, x + panelWidth, y + cardHeight, x + panelWidth, y, 16769638);
        graphics.fillRect(x + panelWidth, y, cardWidth, cardHeight);
        drawTriangle(graphics, x + panelWidth + cardWidth, y, x + panelWidth + cardWidth, y + cardHeight, x + panelWidth + panelWidth + cardWidth, y, 16769638);
        // The icon is centred on the body; drawCommandList passes subCount instead of subCount - 1
        // for the last tab.
        drawIcon(graphics, x + panelWidth + cardWidth / 2, y, 23 + index, 8672007, null);
    }

    /**
     * Skill description. On screens 240 wide or less the separator becomes a line break.
     * describeUnit uses below 240 instead, so at exactly 240 only this text breaks.
     */
    protected String describeSkill(byte[] item) {
        String s = "";
        int color = 2;
        int unusedColor = 3;
        String s1 = "    ";
        if (GameCore.screenWidth <= 240) {
            s1 = "" + engine.lineBreak;
        }
        String text;
        // A level byte of 0 or less shows texts[48] in place of a value.
        if (item[1] <= 0) {
            text = s + engine.texts[48] + s1;
        } else {
            text = s + engine.texts[10] + engine.markupOpen + color + item[1] + engine.markupClose + s1;
        }
        // The target line picks one text: texts[133] when byte 21 is 1, otherwise texts[131] or
        // texts[132] when byte 3 is 0 (131 for byte 5 in 14 to 20 or equal to 29), otherwise
        // texts[129] when byte 2 is at most 1 and texts[130] above that.
        if (item[21] == 1) {
            text = text + engine.texts[11] + engine.markupOpen + color + engine.texts[133] + engine.markupClose + engine.lineBreak;
        } else if (item[3] == 0) {
            if (item[5] >= 14 && item[5] <= 20 || item[5] == 29) {
                text = text + engine.texts[11] + engine.markupOpen + color + engine.texts[131] + engine.markupClose + engine.lineBreak;
            } else {
                text = text + engine.texts[11] + engine.markupOpen + color + engine.texts[132] + engine.markupClose + engine.lineBreak;
            }
        } else if (item[2] <= 1) {
            text = text + engine.texts[11] + engine.markupOpen + color + engine.texts[129] + engine.markupClose + engine.lineBreak;
        } else {
            text = text + engine.texts[11] + engine.markupOpen + color + engine.texts[130] + engine.markupClose + engine.lineBreak;
        }
        // Byte 21 not 1, and byte 5 outside 1 to 13, gets a cost line: column 8 of skillTable goes
        // through engine.battle.upgradeCost, and level 5 shows texts[145] instead of a number.
        // Every other skill shows texts[114].
        if (item[21] != 1 && item[5] != 13 && (item[5] < 1 || item[5] > 12)) {
            int value = GameCore.readField(engine.core.skillTable, item[0], 8, 0, null, false);
            int bonus = engine.battle.upgradeCost(item[1], value);
            if (item[1] == 5) {
                text = text + engine.texts[145] + engine.lineBreak;
            } else {
                text = text + engine.texts[144] + engine.markupOpen + color + bonus + engine.markupClose + engine.lineBreak;
            }
        } else {
            text = text + engine.texts[114] + engine.lineBreak;
        }
        // Byte 5 in 1 to 12 shows texts[51] as the element; any other value shows texts[42 + byte
        // 18].
        if (item[5] >= 1 && item[5] <= 12) {
            text = text + engine.texts[12] + engine.markupOpen + color + engine.texts[51] + engine.markupClose + engine.lineBreak;
        } else {
            text = text + engine.texts[12] + engine.markupOpen + color + engine.texts[42 + item[18]] + engine.markupClose + engine.lineBreak;
        }
        // The effect line appears only for a positive byte 3; byte 5 equal to 29 shows byte 3 as
        // it is with texts[134], and the other cases show skillEffect of bytes 1, 3 and 6.
        if (item[3] > 0) {
            if (item[21] == 1) {
                text = text + engine.texts[13] + engine.markupOpen + color + engine.battle.skillEffect(item[1], item[3], item[6]) + engine.markupClose + engine.lineBreak;
            } else if (item[5] == 29) {
                text = text + engine.texts[134] + engine.markupOpen + color + item[3] + engine.markupClose + engine.lineBreak;
            } else {
                text = text + engine.texts[13] + engine.markupOpen + color + engine.battle.skillEffect(item[1], item[3], item[6]) + engine.markupClose + engine.lineBreak;
            }
        }
        if (item[21] != 1) {
            // The mpCost level is at least 1: a level byte of 0 or below is passed as 1. Skills
            // with byte 21 set to 1 get an empty line instead.
            text = text + engine.texts[14] + engine.markupOpen + color + engine.battle.mpCost(item[1] > 0 ? (int) item[1] : 1, item[4]) + engine.markupClose + engine.lineBreak;
        } else {
            text = text + engine.lineBreak;
        }
        String[] ss = {""};
        GameCore.readField(engine.core.skillTable, item[0], 10, 0, ss, false);
        // Column 10 is shown only at level 0, and column 13 whenever it is non-empty; both
        // readings share the ss array.
        if (!ss[0].equals("") && item[1] == 0) {
            text = text + engine.texts[15] + engine.markupOpen + color + ss[0] + engine.markupClose + engine.lineBreak;
        }
        GameCore.readField(engine.core.skillTable, item[0], 13, 0, ss, false);
        if (!ss[0].equals("")) {
            text = text + engine.texts[17] + engine.markupOpen + color + ss[0] + engine.markupClose + engine.lineBreak;
        }
        return text;
    }

    /**
     * Main menu page, driven by screenState. States 3 to 7 and 14 and above take the first branch.
     * The others draw a single scroll list.
     */
    protected void drawMainMenu(Graphics graphics, int k) {
        // clip stays null for the whole main menu, so every helper here draws unclipped.
        short[] clip = null;
        drawHeaderBanner(graphics);
        util.drawFrame(graphics, 0, 0, originX, originY, areaWidth, areaHeight, clip);
        int lineLength = areaWidth - 2 * margin - 20;
        util.background = 26;
        if (screenState > 2 && screenState < 8 || screenState >= 14) {
            // States 3, 4, 5, 16, 17, 18, 19 and 20 and above enter this inner branch, though only
            // 18 and 19 draw inside it; 6, 7, 14 and 15 take the list branch below.
            if (screenState != 6 && screenState != 7 && screenState != 14 && screenState != 15) {
                if (screenState == 18) {
                    util.background = 31;
                    int textId = 0;
                    // menuKind 3, 4, 6 and 7 pick text pairs starting at 211, 213, 215 and 217;
                    // any other menuKind leaves textId 0, so the two cards show texts[0] and
                    // texts[1].
                    if (engine.menuKind == 3) {
                        textId = 211;
                    } else if (engine.menuKind == 4) {
                        textId = 213;
                    } else if (engine.menuKind == 6) {
                        textId = 215;
                    } else if (engine.menuKind == 7) {
                        textId = 217;
                    }
                    panelWidth = util.charWidth * 4 + 25;
                    cardHeight = util.fontHeight + 10;
                    // The two cards start two eighths of areaHeight down, and the cursor sits at
                    // card subCursor.
                    gap = areaHeight / 8;
                    cardX = originX + (areaWidth - panelWidth) / 2;
                    cardY = originY + gap * 2;
                    for (int i = 0; i < 2; i++) {
                        util.drawFrame(graphics, 0, 4, cardX, cardY + (cardHeight + gap) * i, panelWidth, cardHeight, null);
                        GameCore.drawColoredText(engine.texts[textId + i], GameCore.screenWidth / 2, cardY + (cardHeight + gap) * i + 5, graphics, 12807429, 0, 1);
                    }
                    util.drawSprite(graphics, util.cursor, cardX, cardY + (cardHeight + gap) * subCursor + cardHeight / 2, util.frameCount / 2, -1, clip);
                } else if (screenState == 19) {
                    util.background = 21;
                    // helpTextIds maps menuKind to the help text, wrapped 30 pixels narrower than
                    // the area.
                    String[] lines = util.wrapText(engine.texts[helpTextIds[engine.menuKind]], areaWidth - 30, false, 0, true);
                    util.drawFrame(graphics, 0, 4, originX, originY, areaWidth, areaHeight, null);
                    // Example: 20 wrapped lines in an area 200 high with fontHeight 14 fit 11
                    // lines, so scrollMax is 20 + 1 - 11 = 10, and never below 0.
                    int maxScroll = lines.length + 1 - (areaHeight - 18 - util.fontHeight - 12) / util.fontHeight;
                    if (maxScroll < 0) {
                        maxScroll = 0;
                    }
                    util.scrollMax = (short) maxScroll;
                    util.loader.drawTextBox(graphics, originX, originY, areaWidth, areaHeight, null, lines, false);
                }
            } else {
                // States 6 and 14 show four tabs and 7 and 15 show five.
                int tabs = 5;
                if (screenState == 6 || screenState == 14) {
                    tabs = 4;
                }
                if (screenState != 6 && screenState != 7) {
                    // dirtyFlag is rewritten on every frame as the active tab: 0 for states 6 and
                    // 7, 1 for states 14 and 15.
                    dirtyFlag = 1;
                } else {
                    dirtyFlag = 0;
                }
                if (subState == 0) {
                    drawScrollList(graphics, entries, 3, visibleRows, 5, originX, originY, areaWidth, areaHeight - 18, framePadding + 2, framePadding + 2, lineLength, tabs, dirtyFlag, false, clip);
                } else if (subState == 1) {
                    // subState 1 shows the icon box for the stats[20] id of the unit under the
                    // cursor; entries must hold a Unit at cursorIndex.
                    drawIconBox(graphics, ((Unit) entries.elementAt(cursorIndex)).stats[20], util.previewFrames);
                }
            }
        } else if (screenState != 2 && screenState != 10) {
            // States 0 and 8 list equipment (kind 1) and the others here list items (kind 2).
            // States up to 2 use column 3 and the rest column 4, so state 9 shows items with value
            // / 10.
            drawScrollList(graphics, entries, screenState != 0 && screenState != 8 ? 2 : 1, visibleRows, screenState <= 2 ? 3 : 4, originX, originY, areaWidth, areaHeight - rowHeight - 18 - 5,
                    framePadding + 2, framePadding + 2, lineLength, 1, dirtyFlag, false, clip);
        } else {
            // State 2 lists items and state 10 lists units, both with column 3.
            drawScrollList(graphics, entries, screenState == 2 ? 2 : 3, visibleRows, 3, originX, originY, areaWidth, areaHeight - rowHeight - 18 - 5, framePadding + 2, framePadding + 2, lineLength, 1,
                    dirtyFlag, false, clip);
        }
        // State 20 draws the unit detail box over the list it has just drawn.
        if (screenState == 20) {
            drawUnitDetail(graphics, 2);
        }
        String[] desc = {""};
        try {
            // Descriptions by state: 1 and 9 read itemTable column 8, 0 and 8 use
            // describeEquipment, 2 builds a temporary unit, 10 describes the unit in entries, and
            // 20 reads a line from textBlocks[2]; other states draw no description.
            if (entries.size() > 0) {
                if (screenState != 1 && screenState != 9) {
                    if (screenState != 0 && screenState != 8) {
                        if (screenState == 2) {
                            Vector units = new Vector();
                            // A new Unit is built into a local Vector from bytes 2 and 3 of the
                            // entry on every frame, only to produce its description.
                            util.loader.createUnit(units, ((byte[]) entries.elementAt(cursorIndex))[2], 1,
                                    ((byte[]) entries.elementAt(cursorIndex))[3], 1, false, 0);
                            desc[0] = describeUnit((Unit) units.elementAt(0));
                            drawText(graphics, desc[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false,
                                    2, clip, true);
                        } else if (screenState == 10) {
                            desc[0] = describeUnit((Unit) entries.elementAt(cursorIndex));
                            drawText(graphics, desc[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false,
                                    2, clip, true);
                        } else if (screenState == 20) {
                            drawText(graphics, GameCore.split(util.textBlocks[2], '\n')[3 + cursorIndex], originX + margin, originY + areaHeight - rowHeight - 18,
                                    areaWidth - 2 * margin, rowHeight, paddingTop, false, 2, clip, true);
                        }
                    } else {
                        desc[0] = describeEquipment((byte[]) entries.elementAt(cursorIndex));
                        drawText(graphics, desc[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false, 2,
                                clip, true);
                    }
                } else {
                    GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 8, 0, desc, false);
                    drawText(graphics, desc[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false, 2, clip,
                            true);
                }
            } else if (screenState != 14 && screenState != 15 && screenState != 18 && screenState != 19) {
                // An empty list still draws the empty description frame, except in states 14, 15,
                // 18 and 19.
                util.loader.drawBeveledFrame(graphics, originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, 16769638, 2);
            }
        } catch (Exception e) {
            // drawing errors in the description box are ignored
        }
        if (screenState == 3) {
            // Screens 208 wide or less use a 30 pixel panel, a 4 pixel portrait offset and a
            // thirtieth of areaHeight as spacing instead of a twentieth.
            int panelH = 45;
            int offsetY = 10;
            int divisor = 20;
            if (GameCore.screenWidth <= 208) {
                panelH = 30;
                offsetY = 4;
                divisor = 30;
            }
            util.background = 12;
            Unit unit = null;
            // unit stays null when listIndex is negative; the subState 0 to 2 branches read unit
            // fields, so they need listIndex at 0 or above.
            if (listIndex >= 0) {
                unit = (Unit) engine.battle.units.elementAt(listIndex);
            }
            if (subState < 3) {
                drawUnitGrid(graphics);
                // The panel sits under the grid that drawUnitGrid drew, gridSize rows of gap each.
                // Example: paddingTop 4, gap 20, gridSize 3 and areaHeight 200 with divisor 20 put
                // it 78 pixels below originY.
                int top = originY + paddingTop * 2 + gap * gridSize + areaHeight / divisor;
                util.loader.drawBeveledFrame(graphics, originX + margin, top, areaWidth - 2 * margin, panelH, 16769638, 2);
                drawPortrait(graphics, originX + margin + 10, top + offsetY, unit, 16777215, 16759350);
                util.drawSprite(graphics, util.sprites, originX + margin + 10 + 30, top + offsetY + 4, 3,
                        21, null);
                util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.stats[5], originX + margin + 10 + 30 + 10,
                        top + offsetY + 4, 6, 0, 2, null);
                graphics.setColor(8672007);
                graphics.drawString(unit.name, originX + margin + 10 + 30 + 35,
                        top + (panelH - util.fontHeight) / 2, 20);
                drawSprite(graphics, unit.stats[23], originX + margin + 10 + 30 + 35 + util.font.stringWidth(unit.name) + 3,
                        top + (panelH - util.fontHeight) / 2 + util.fontHeight / 2);
            }
            int slotTop = originY + paddingTop * 2 + gap * gridSize + areaHeight / divisor + panelH + areaHeight / 30;
            // Sub-states 0 and 1 show two 45 pixel slots: the left holds the sprite of unit
            // listIndex and the right one stays empty.
            if (subState < 2) {
                util.loader.drawBeveledFrame(graphics, originX + areaWidth / 2 - areaWidth / 20 - 50, slotTop, 45, 45, 16769638, 2);
                util.drawSprite(graphics, unit.sprite, originX + areaWidth / 2 - areaWidth / 20 - 50 + 25,
                        slotTop + 40, 1, -1, null);
                util.loader.drawBeveledFrame(graphics, originX + areaWidth / 2 + areaWidth / 20, slotTop, 45, 45, 16769638, 1);
                if (subState == 1) {
                    util.background = 28;
                    // The dialog height gives one boxHeight gap before each row and one after the
                    // last row. Example: 3 matchList, panelHeight 16 and boxHeight 6 give 3 * 22 + 6
                    // = 72.
                    inset = matchList.size() * (panelHeight + boxHeight) + boxHeight;
                    util.loader.drawBeveledFrame(graphics, originX + margin, originY + (areaHeight - inset) / 2, areaWidth - 2 * margin, inset, 16769638, 2);
                    for (int i = 0; i < matchList.size(); i++) {
                        int rowY = originY + (areaHeight - inset) / 2 + boxHeight + i * (panelHeight + boxHeight);
                        util.loader.drawBeveledFrame(graphics, originX + 3 * margin, rowY, areaWidth - 5 * margin, panelHeight, 16769638, 2);
                        // Each row clips to its interior, 4 pixels in from each side, and the clip
                        // is restored after the row so the next frame and cursor are unclipped.
                        graphics.setClip(originX + 3 * margin + 4, rowY, areaWidth - 5 * margin - 8, panelHeight);
                        int shift = 0;
                        // long choice text scrolls inside its row
                        if (pageIndex == i) {
                            if (util.font.stringWidth(((String[]) rowsText.elementAt(i))[0])
                                    > areaWidth - 5 * margin - 8) {
                                // The selected row moves 2 pixels per frame only when its first
                                // line is wider than the row, and restarts at 20 once it passes
                                // half the row width plus 20 to the left. marqueeX is the same
                                // field the status ticker uses.
                                marqueeX -= 2;
                            }
                            if (marqueeX < -(areaWidth - 5 * margin - 8) / 2 - 20) {
                                marqueeX = 20;
                            }
                            shift = marqueeX;
                        }
                        Dialog.getInstance(engine).paintLines(graphics, (String[]) rowsText.elementAt(i), originX + 3 * margin + 5 + shift,
                                rowY + 3, true, true);
                        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    }
                    // The cursor follows pageIndex and animates from touchCount rather than
                    // util.frameCount.
                    util.drawSprite(graphics, util.cursor, originX + 2 * margin + 4,
                            originY + (areaHeight - inset) / 2 + boxHeight + pageIndex * (panelHeight + boxHeight) + panelHeight / 2, touchCount / 2, -1, null);
                }
            } else if (subState == 2) {
                // During subState 2 the left slot shows member anchorIndex and the right one
                // member listIndex, both of which must index battle.units.
                Unit partner = (Unit) engine.battle.units.elementAt(anchorIndex);
                util.loader.drawBeveledFrame(graphics, originX + areaWidth / 2 - areaWidth / 20 - 50, slotTop, 45, 45, 16769638, 2);
                util.drawSprite(graphics, partner.sprite, originX + areaWidth / 2 - areaWidth / 20 - 50 + 25,
                        slotTop + 40, 1, -1, null);
                util.loader.drawBeveledFrame(graphics, originX + areaWidth / 2 + areaWidth / 20, slotTop, 45, 45, 16769638, 2);
                Unit selected = (Unit) engine.battle.units.elementAt(listIndex);
                util.drawSprite(graphics, selected.sprite, originX + areaWidth / 2 + areaWidth / 20 + 25,
                        slotTop + 40, 1, -1, null);
            } else if (subState == 3) {
                // subState 3 shows the icon box for column 2 of recipes row dirtyFlag.
                drawIconBox(graphics, GameCore.readField(engine.core.recipes, dirtyFlag, 2, 0, null, false), util.previewFrames);
            }
        } else if (screenState == 4) {
            util.background = 12;
            // A pending name is written into member listIndex once and then cleared, so the rename
            // happens as a side effect of painting this state.
            if (!pendingName.equals("")) {
                ((Unit) engine.battle.units.elementAt(listIndex)).name = pendingName;
                pendingName = "";
            }
            drawUnitGrid(graphics);
            drawMemberCard(graphics);
        } else if (screenState == 5) {
            // State 5 uses kind 0 of drawUnitDetail, which reads lines from textBlocks[7].
            drawUnitDetail(graphics, 0);
        }
        util.drawCorners(graphics, 1, 1, originX, originY, areaWidth, areaHeight);
        util.drawCorners(graphics, 0, 0, originX, originY, areaWidth, areaHeight);
    }

    void drawUnitDetail(Graphics graphics, int kind) {
        util.background = 19;
        // Writes cardHeight, gap, panelHeight and visibleRows for this page. Example: areaHeight
        // 192, paddingTop 4 and fontHeight 14 give cardHeight 152, gap 6, panelHeight 18 and (152
        // - 18) / 24 = 5 rows.
        cardHeight = areaHeight - paddingTop * 3 - 18 - 10;
        gap = areaHeight / 32;
        panelHeight = util.fontHeight + 4;
        visibleRows = (short) ((cardHeight - gap * 3) / (gap + panelHeight));
        // Kind 2 shortens the box by 10 more pixels plus rowHeight and caps the rows at 3, adding
        // one pixel of gap for each row cut. Example: areaHeight 320 and rowHeight 40 give 7 rows,
        // which become 3 with gap 10 + 4 = 14.
        if (kind == 2) {
            cardHeight = areaHeight - paddingTop * 3 - 18 - 20 - rowHeight;
            visibleRows = (short) ((cardHeight - gap * 3) / (gap + panelHeight));
            if (visibleRows > 3) {
                gap += (visibleRows - 3) * 1;
                visibleRows = 3;
            }
        }
        util.loader.drawBeveledFrame(graphics, originX + margin, originY + 10 + 3 * paddingTop, areaWidth - 2 * margin, cardHeight, 16769638, 2);
        // indent centres a six character label in the inner rows: areaWidth 200, margin 8 and
        // charWidth 6 give 58.
        int indent = (areaWidth - 6 * margin - util.charWidth * 6) / 2;
        for (int row = 0; row < visibleRows; row++) {
            int rowY = originY + 10 + 3 * paddingTop + gap * 2 + row * (gap + panelHeight);
            util.loader.drawBeveledFrame(graphics, originX + margin * 3, rowY, areaWidth - 6 * margin, panelHeight, 16776901, 0);
            if (row + scrollOffset < entries.size()) {
                byte[] entry = (byte[]) entries.elementAt(row + scrollOffset);
                graphics.setColor(8672007);
                String s = "";
                String label;
                // The label pads ids below 10 to two digits: 7 becomes "07. " and 12 becomes "12.
                // "; only kind 1 uses it.
                if (entry[0] < 10) {
                    label = s + "0" + entry[0] + ". ";
                } else {
                    label = s + "" + entry[0] + ". ";
                }
                // Kind 0 shows the textBlocks[7] line for the entry, in a second colour when entry
                // byte 3 is 0; kind 1 shows texts[149] while byte 1 is 0 and the unitTable name
                // otherwise; other kinds show texts[199 + byte 0].
                if (kind == 0) {
                    String line = util.getLine(util.textBlocks[7], ((byte[]) entries.elementAt(row + scrollOffset))[0]);
                    if (((byte[]) entries.elementAt(row + scrollOffset))[3] == 0) {
                        graphics.setColor(10651484);
                    } else {
                        graphics.setColor(8672007);
                    }
                    graphics.drawString(line, GameCore.screenWidth / 2, rowY + 3, 17);
                } else if (kind == 1) {
                    if (entry[1] == 0) {
                        graphics.drawString(label + engine.texts[149],
                                originX + margin * 3 + indent, rowY + 3, 20);
                    } else {
                        String[] ss = {""};
                        GameCore.readField(engine.core.unitTable, entry[0], 0, 0, ss, false);
                        graphics.drawString(label + ss[0], originX + margin * 3 + indent,
                                rowY + 3, 20);
                    }
                } else {
                    graphics.setColor(8672007);
                    graphics.drawString(engine.texts[199 + entry[0]], GameCore.screenWidth / 2, rowY + 3, 17);
                }
            }
        }
        if (entries.size() > visibleRows) {
            // When entries outnumber visibleRows, up and down arrows bob by up to 2 pixels, moving
            // every 3 frames.
            util.drawSprite(graphics, util.sprites, originX + areaWidth / 2 - 2, originY + 10 + 3 * paddingTop + 5 - touchCount / 3 % 3, 3, 30, null);
            util.drawSprite(graphics, util.sprites, originX + areaWidth / 2 - 2, originY + 10 + 3 * paddingTop + cardHeight - 10 + touchCount / 3 % 3, 3, 31,
                    null);
        }
        // The cursor row is cursorIndex - scrollOffset.
        util.drawSprite(graphics, util.cursor, originX + 2 * margin + 4,
                originY + 10 + 3 * paddingTop + gap * 2 + (cursorIndex - scrollOffset) * (gap + panelHeight) + panelHeight / 2, touchCount / 2, -1, null);
    }

    void drawIconBox(Graphics graphics, int id, Vector icons) {
        util.background = 20;
        // The title plate is six characters plus two margins wide, centred at the top, and holds
        // the id number and the unitTable name for id.
        util.loader.drawBeveledFrame(graphics, originX + (areaWidth - 2 * margin - 6 * util.charWidth) / 2, originY + 10, 2 * margin + 6 * util.charWidth, util.fontHeight + 4, 16769638, 1);
        graphics.setColor(8672007);
        String[] ss = {""};
        int comboSize = 0;
        int firstPart = 0;
        int secondPart = 0;
        int row = 0;
        // find the combination entry that produces this creature
        while (row < util.recipes.size()) {
            if (GameCore.readField(engine.core.recipes, row, 2, 0, null, false) != id) {
                row++;
                continue;
            }
            // comboSize takes id itself when a row matches and stays 0 otherwise, so an id of 0 is
            // treated as having no recipe.
            comboSize = id;
            firstPart = GameCore.readField(engine.core.recipes, row, 0, 0, null, false);
            secondPart = GameCore.readField(engine.core.recipes, row, 1, 0, null, false);
            break;
        }
        // The main box is 95 pixels plus two text lines plus 5, one more line when a recipe was
        // found: fontHeight 14 gives 128, or 142.
        cardHeight = 95 + util.fontHeight * 2 + 5;
        if (comboSize > 0) {
            cardHeight += util.fontHeight;
        }
        GameCore.readField(engine.core.unitTable, id, 0, 0, ss, false);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, id, originX + (areaWidth - 2 * margin - 6 * util.charWidth) / 2 + 6, originY + 10 + 7, 6, 0, 2,
                null);
        graphics.drawString(ss[0], originX + (areaWidth - 2 * margin - 6 * util.charWidth) / 2 + 6 + 25, originY + 10 + 3, 20);
        util.loader.drawBeveledFrame(graphics, originX + margin, originY + 10 + 2 + util.fontHeight + 4, areaWidth - 2 * margin, cardHeight, 16769638, 2);
        gridColumns = 40;
        util.loader.drawBeveledFrame(graphics, originX + margin + 5, originY + 10 + 5 + util.fontHeight + 4 + 30, gridColumns, 40, 16776901, 0);
        util.drawSprite(graphics, icons, originX + margin + 5 + gridColumns / 2, originY + 10 + 5 + util.fontHeight + 4 + 30 + 33, 1, -1, null);
        util.drawSprite(graphics, util.sprites, originX + margin + 5 + 4 + gridColumns, originY + 10 + 5 + util.fontHeight + 4 + 5, 3, 0, null);
        util.drawSprite(graphics, util.sprites, originX + margin + 5 + 4 + gridColumns, originY + 10 + 5 + util.fontHeight + 4 + 5, 3, 6, null);
        // Column 2 of unitTable sets the top star row and columns 4 to 7 the four stat rows, 20
        // pixels apart, each turned into half stars by starsFor.
        drawStars(graphics, starsFor(GameCore.readField(engine.core.unitTable, id, 2, 0, null, false)), originX + margin + 5 + 4 + gridColumns + 20,
                originY + 10 + 5 + util.fontHeight + 4 + 5);
        for (int stat = 0; stat < 4; stat++) {
            int value = GameCore.readField(engine.core.unitTable, id, 4 + stat, 0, null, false);
            util.drawSprite(graphics, util.sprites, originX + margin + 5 + 4 + gridColumns, originY + 10 + 5 + util.fontHeight + 4 + 25 + stat * 20, 3, 0, null);
            util.drawSprite(graphics, util.sprites, originX + margin + 5 + 4 + gridColumns, originY + 10 + 5 + util.fontHeight + 4 + 25 + stat * 20, 3, 1 + stat,
                    null);
            drawStars(graphics, starsFor(value), originX + margin + 5 + 4 + gridColumns + 20, originY + 10 + 5 + util.fontHeight + 4 + 25 + stat * 20);
        }
        // The recipe text needs comboSize above 1, so a found id of 1 enlarges the box but shows
        // no text. It paints texts[150] and the first part's name in markup colour 1 plus " + ",
        // then the second part's name in colour 2 on the next line.
        if (comboSize > 1) {
            int firstColor = 1;
            int secondColor = 2;
            int unusedColor = 3;
            String[] first = {""};
            String[] second = {""};
            GameCore.readField(engine.core.unitTable, firstPart, 0, 0, first, false);
            GameCore.readField(engine.core.unitTable, secondPart, 0, 0, second, false);
            String[] line = {""};
            line[0] = line[0] + engine.texts[150] + " " + engine.markupOpen + firstColor + first[0] + engine.markupClose + " + ";
            Dialog.getInstance(engine).paintLines(graphics, line, originX + margin + 8, originY + 10 + 5 + util.fontHeight + 4 + 25 + 80 + 2, true, false);
            first[0] = "";
            first[0] = first[0] + " " + engine.markupOpen + secondColor + second[0] + engine.markupClose;
            // The second line is indented by the width of texts[150] so the second name lines up
            // under the first.
            Dialog.getInstance(engine).paintLines(graphics, first, originX + margin + 8 + util.font.stringWidth(engine.texts[150]),
                    originY + 10 + 5 + util.fontHeight * 2 + 4 + 25 + 80 + 2, true, false);
        }
    }

    private int starsFor(int j) {
        // Values are counted in steps of 12 with a floor of 1: 30 gives 2, 60 gives 5 and 5 gives
        // 1.
        return j / 12 > 0 ? j / 12 : 1;
    }

    // Each full star is two points, a half star one.
    void drawStars(Graphics g, int halves, int x, int y) {
        int i = 0;
        // Example: 5 halves draw full, full and half stars at x, x + 16 and x + 32; 0 or less
        // draws nothing.
        while (halves > 0) {
            halves -= 2;
            if (halves >= 0) {
                util.drawSprite(g, util.sprites, x + i * 16, y, 3, 9, null);
            } else if (halves == -1) {
                util.drawSprite(g, util.sprites, x + i * 16, y, 3, 10, null);
            }
            i++;
        }
    }

    private void drawHeaderBanner(Graphics graphics) {
        // An 80 pixel tab at the right end of the panel's top edge holds a plate with sprite 8 and
        // Player.gold.
        drawHeaderTab(graphics, 80, 16574108);
        int offset = 0;
        int tabHeight = 15;
        graphics.setColor(10244692);
        graphics.fillRect(originX + areaWidth - 80 + 20 + 5, originY - tabHeight + 4 + 2, 45, tabHeight - 10);
        graphics.fillRect(originX + areaWidth - 80 + 20 + 5 + 1, originY - tabHeight + 3 + 2, 43, tabHeight - 8);
        util.drawSprite(graphics, util.sprites, originX + areaWidth - 80 + 20 + 5 + 2, originY - tabHeight + 3 + 2 + offset, 3, 8, null);
        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, Player.gold, originX + areaWidth - 10 - 3, originY - tabHeight + 4 + 2 + offset, 1, 1, 0, null);
    }

    private void drawHeaderTab(Graphics graphics, int width, int color) {
        int tabHeight = 15;
        // The tab is three layers, each one pixel further right and down: the first two use fixed
        // colours and the innermost uses color, so only the inside shows the caller's colour.
        drawTriangle(graphics, originX + areaWidth - width, originY + 4, originX + areaWidth - width + 20, originY + 4, originX + areaWidth - width + 20, originY - tabHeight, 16755726);
        graphics.fillRect(originX + areaWidth - width + 20, originY - tabHeight, width - 20, tabHeight + 3);
        drawTriangle(graphics, originX + areaWidth - width + 1, originY + 4, originX + areaWidth - width + 20 + 1, originY + 4, originX + areaWidth - width + 20 + 1,
                originY - tabHeight + 1, 16744199);
        graphics.fillRect(originX + areaWidth - width + 20 + 1, originY - tabHeight + 1, width - 22, tabHeight + 3);
        drawTriangle(graphics, originX + areaWidth - width + 2, originY + 4, originX + areaWidth - width + 20 + 2, originY + 4, originX + areaWidth - width + 20 + 2,
                originY - tabHeight + 2, color);
        graphics.fillRect(originX + areaWidth - width + 20 + 2, originY - tabHeight + 2, width - 24, tabHeight + 3);
    }

    private void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        // Every triangle resets the clip to the full screen first, so anything drawn after a tab
        // or triangle is unclipped until a clip is set again.
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private void drawMemberCard(Graphics graphics) {
        // The card sits below the grid box, so it relies on cardHeight still holding the grid
        // height, and needs listIndex to index battle.units.
        int top = originY + paddingTop * 2 + cardHeight + 7;
        util.loader.drawBeveledFrame(graphics, originX + margin, top + util.fontHeight + 6, areaWidth - 2 * margin, 45, 16769638, 2);
        Unit unit = (Unit) engine.battle.units.elementAt(listIndex);
        // Below 240 pixels wide the name box spans the area and carries the experience percentage
        // at its right end; from 240 up it spans two thirds and the percentage moves to a strip
        // below.
        if (GameCore.screenWidth < 240) {
            util.loader.drawBeveledFrame(graphics, originX + margin, top, areaWidth - 2 * margin, util.fontHeight + 6, 16769638, 2);
        } else {
            util.loader.drawBeveledFrame(graphics, originX + margin, top, areaWidth * 2 / 3, util.fontHeight + 6, 16769638, 2);
        }
        String name = unit.name;
        util.drawSprite(graphics, util.sprites, originX + margin + 4, top + 8, 3, 21, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.stats[5], originX + margin + 4 + 10, top + 8, 6, 0,
                2, null);
        graphics.setColor(8672007);
        graphics.drawString(name, originX + margin + 4 + 30, top + 4, 20);
        int nudge = 3;
        int labelOffset = 13;
        int expHeight = 20;
        if (GameCore.screenWidth < 240) {
            drawIcon(graphics, originX + areaWidth - margin - 46, top + 4 + nudge, 14, 8672007, null);
            util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.experience[0] * 100 / unit.experience[1], originX + areaWidth - margin - 16,
                    top + 3 + 4 + 2, 6, 1, 2, null);
            util.loader.drawNumber(graphics, util.sprites, 1, 6, 11, originX + areaWidth - margin - 16, top + 3 + 4 + 2,
                    6, 0, 0, null);
        }
        boxHeight = (areaHeight - (paddingTop * 2 + cardHeight + 5 + util.fontHeight + 6 - 1 + 40 + 15 + 18)) / 2;
        int statsTop = top + util.fontHeight + 6 + 10;
        // The portrait sits a twentieth of the area in, with the element icon just right of it.
        drawPortrait(graphics, originX + margin + areaWidth / 20, statsTop + 3, unit, 16777215, 16759350);
        drawSprite(graphics, unit.stats[23], originX + margin + areaWidth / 20 + 24 + 4, statsTop + 3 + 11);
        // Two rows at the right show sprite 6 with vitals[4] out of vitals[6] and, 16 pixels
        // lower, sprite 7 with vitals[5] out of vitals[7], each split by glyph 10 of digit set 1.
        util.drawSprite(graphics, util.sprites, originX + areaWidth - margin - 10 - 54 - 16,
                statsTop - 2, 3, 6, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[4], originX + areaWidth - margin - 10 - 30,
                statsTop + 3, 6, 1, 0, null);
        util.loader.drawNumber(graphics, util.sprites, 1, 6, 10, originX + areaWidth - margin - 10 - 31,
                statsTop + 3, 6, 0, 0, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[6], originX + areaWidth - margin - 10 - 23,
                statsTop + 3, 6, 0, 0, null);
        util.drawSprite(graphics, util.sprites, originX + areaWidth - margin - 10 - 54 - 16,
                statsTop + 14, 3, 7, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[5], originX + areaWidth - margin - 10 - 30,
                statsTop + 19, 6, 1, 0, null);
        util.loader.drawNumber(graphics, util.sprites, 1, 6, 10, originX + areaWidth - margin - 10 - 31,
                statsTop + 19, 6, 0, 0, null);
        util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.vitals[7], originX + areaWidth - margin - 10 - 23,
                statsTop + 19, 6, 0, 0, null);
        // The experience strip exists only on screens 240 or wider and shows the same percentage
        // that narrow screens put in the name box.
        if (GameCore.screenWidth >= 240) {
            int expTop = top + util.fontHeight + 6 + 45 + areaHeight / 20;
            util.loader.drawBeveledFrame(graphics, originX + margin, expTop, areaWidth - 2 * margin, expHeight, 16769638, 1);
            drawIcon(graphics, originX + margin + 4 + 10 + labelOffset, expTop + nudge + 1, 14, 8672007, null);
            util.loader.drawNumber(graphics, util.sprites, 0, 6, unit.experience[0] * 100 / unit.experience[1], originX + areaWidth - margin - 10 - 25,
                    expTop + nudge + 3, 6, 1, 2, null);
            util.loader.drawNumber(graphics, util.sprites, 1, 6, 11, originX + areaWidth - margin - 10 - 25,
                    expTop + nudge + 3, 6, 0, 0, null);
        }
    }

    private void drawMemberGauge(Graphics graphics, int x, int y, Unit unit) {
        if (unit != null) {
            int dx = 0;
            int dy = 0;
            // a hit member shakes for a few frames
            if (unit.shakeTimer > 0) {
                unit.shakeTimer--;
                // Random.nextInt can be negative, so each offset is -1, 0 or 1; shakeTimer drops
                // by one per painted frame.
                dx = engine.random.nextInt() % 2;
                dy = engine.random.nextInt() % 2;
            }
            drawPortrait(graphics, x + dx, y + dy, unit, 30630, 1681131);
        } else {
            drawPortrait(graphics, x, y, null, 30630, 1681131);
        }
        // Writes the shared cardWidth field: 54, or 49 with a 25 pixel bar on screens 176 wide or
        // less. drawPartyBar computes its spacing from cardWidth before calling here.
        cardWidth = 54;
        int unusedOffset = 0;
        int barWidth = 30;
        if (GameCore.screenWidth <= 176) {
            cardWidth = 49;
            barWidth = 25;
        }
        graphics.setColor(0);
        // Three stacked black rectangles, then two white ones and a black interior, form a bar
        // with stepped ends around a 4 pixel high inner track.
        for (int i = 0; i < 3; i++) {
            graphics.fillRect(x + 24 + i, y + 7 + 2 - i, barWidth - i * 2, 4 + i * 2);
        }
        graphics.setColor(16777215);
        graphics.fillRect(x + 24 + 1, y + 7 + 2, barWidth - 2, 4);
        graphics.fillRect(x + 24 + 1 + 1, y + 7 + 2 - 1, barWidth - 4, 6);
        graphics.setColor(0);
        graphics.fillRect(x + 24 + 1 + 1, y + 7 + 2, barWidth - 4, 4);
        if (unit != null) {
            graphics.setColor(16711680);
            // The top two pixels of the track show vitals[4] out of vitals[6] and the bottom two
            // vitals[5] out of vitals[7]. Example: a 30 pixel bar has a 26 pixel track, so 15 of
            // 60 fills 6 pixels.
            graphics.fillRect(x + 24 + 1 + 1, y + 7 + 2, (barWidth - 4) * unit.vitals[4] / unit.vitals[6], 2);
            graphics.setColor(2001859);
            graphics.fillRect(x + 24 + 1 + 1, y + 7 + 2 + 2, (barWidth - 4) * unit.vitals[5] / unit.vitals[7], 2);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[4], x + cardWidth, y, 2, 1, 0, null);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, unit.vitals[5], x + cardWidth, y + 18, 2, 1, 0, null);
        } else {
            graphics.setColor(2001859);
            // Without a unit, the whole 4 pixel track shows engine.battle.vitals[5] out of
            // vitals[7], and only the lower number is drawn.
            graphics.fillRect(x + 24 + 1 + 1, y + 7 + 2, (barWidth - 4) * engine.battle.vitals[5] / engine.battle.vitals[7], 4);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, engine.battle.vitals[5], x + cardWidth, y + 18, 2, 1, 0, null);
        }
        // Sprite 6 above the bar appears only with a unit; sprite 7 below it is always drawn.
        if (unit != null) {
            util.drawSprite(graphics, util.sprites, x + 24 + 1 - 5, y - 7, 3, 6, null);
        }
        util.drawSprite(graphics, util.sprites, x + 24 + 1 - 5, y + 7 + 2 + 4, 3, 7, null);
    }

    private void drawPortrait(Graphics graphics, int x, int y, Unit unit, int outerColor, int innerColor) {
        // A null unit shows frame 11 of set 3 as a placeholder inside the frame instead of a unit
        // sprite.
        drawPortraitFrame(graphics, x, y, outerColor, innerColor);
        if (unit == null) {
            util.drawSprite(graphics, util.sprites, x, y, 3, 11, null);
        } else {
            util.drawSprite(graphics, unit.sprite, x, y, 0, -1, null);
        }
    }

    private void drawPortraitFrame(Graphics graphics, int x, int y, int outerColor, int innerColor) {
        int size = 20;
        graphics.setColor(outerColor);
        // The outer colour extends 2 pixels beyond the 20 by 20 black square and the inner colour
        // 1 pixel, each ring with cut corners, so the square always stays black in the middle.
        for (int i = 0; i < 3; i++) {
            graphics.fillRect(x - 2 + i, y - i, size + 4 - i * 2, size + i * 2);
        }
        graphics.setColor(innerColor);
        graphics.fillRect(x - 1, y, 22, 20);
        graphics.fillRect(x, y - 1, 20, 22);
        graphics.setColor(0);
        graphics.fillRect(x, y, 20, 20);
    }

    private void drawUnitGrid(Graphics graphics) {
        // This method sets no layout: the box height is cardHeight, rows come from gridSize,
        // columns from gridColumns, and gap and rowGap are the column and row steps, all set by
        // earlier code.
        util.loader.drawBeveledFrame(graphics, originX + margin, originY + paddingTop * 2, areaWidth - 2 * margin - 12, cardHeight, 16769638, 2);
        int index = 0;
        for (int row = 0; row < gridSize; row++) {
            int col = 0;
            // index carries over between rows, so entries fill the grid row by row and drawing
            // stops once they run out.
            for (; col < gridColumns && index < entries.size(); index++, col++) {
                Unit unit = (Unit) entries.elementAt(index);
                // The selected icon is raised 2 pixels left and 4 up with the cursor beside it;
                // sub-states above 2 draw no icons at all.
                if (subState < 2) {
                    if (index != listIndex) {
                        util.drawSprite(graphics, util.classIcons, originX + areaWidth / 2 - gap + col * gap, originY + paddingTop * 2 + 5 + 15 + row * rowGap,
                                unit.stats[23], -1, null);
                    }
                    if (index == listIndex) {
                        util.drawSprite(graphics, util.classIcons, originX + areaWidth / 2 - gap + col * gap - 2, originY + paddingTop * 2 + 5 + 15 + row * rowGap - 4,
                                unit.stats[23], -1, null);
                        util.drawSprite(graphics, util.cursor, originX + areaWidth / 2 - gap + col * gap - 15, originY + paddingTop * 2 + 5 + 15 + row * rowGap,
                                touchCount / 2, -1, null);
                    }
                } else if (subState == 2) {
                    // During the swap step, anchorIndex gets an overlay and listIndex keeps the
                    // cursor.
                    if (index != listIndex && index != anchorIndex) {
                        util.drawSprite(graphics, util.classIcons, originX + areaWidth / 2 - gap + col * gap, originY + paddingTop * 2 + 5 + 15 + row * rowGap,
                                unit.stats[23], -1, null);
                    }
                    if (index == anchorIndex) {
                        util.drawSprite(graphics, util.classIcons, originX + areaWidth / 2 - gap + col * gap - 2, originY + paddingTop * 2 + 5 + 15 + row * rowGap - 4,
                                unit.stats[23], -1, null);
                        util.drawSprite(graphics, util.sprites, originX + areaWidth / 2 - gap + col * gap - 2, originY + paddingTop * 2 + 5 + 15 + row * rowGap - 4,
                                4, 2, null);
                    } else if (index == listIndex) {
                        util.drawSprite(graphics, util.classIcons, originX + areaWidth / 2 - gap + col * gap - 2, originY + paddingTop * 2 + 5 + 15 + row * rowGap - 4,
                                unit.stats[23], -1, null);
                        util.drawSprite(graphics, util.cursor, originX + areaWidth / 2 - gap + col * gap - 15, originY + paddingTop * 2 + 5 + 15 + row * rowGap,
                                touchCount / 2, -1, null);
                    }
                }
            }
        }
    }

    protected void drawRewardPanel(Graphics graphics, int x, int y, int width, int height, int top, int bottom, int lineLength, short[] clip) {
        int side = 8;
        int topPad = 10;
        int badgeHeight = 20;
        int iconInset = 13;
        int rowH = util.fontHeight + 2;
        int listGap = 5;
        int gaugeWidth = 40;
        int gaugeInset = 6;
        int split = 2;
        // Two badges split the width around a 4 pixel gap. Example: width 200 gives half 90, with
        // the second badge at x + 102 ending 8 pixels from the right edge; the left holds
        // totalGain and the right totalScore.
        int half = (width - 2 * side) / 2 - split;
        util.drawFrame(graphics, 0, 4, x, y, width, height, null);
        engine.core.loader.drawBeveledFrame(graphics, x + side, y + topPad, half, badgeHeight, 16776901, 1);
        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, totalGain, x + side + 14, y + topPad + badgeHeight - 12, 2, 0, 5, clip);
        drawIcon(graphics, x + side + half - iconInset, y + topPad + 3, 14, 8672007, null);
        util.drawSprite(graphics, util.sprites, x + side + 4, y + topPad + 5, 3, 20, null);
        engine.core.loader.drawBeveledFrame(graphics, x + side + half + split * 2, y + topPad, half, badgeHeight, 16776901, 1);
        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, totalScore, x + side + half + split * 2 + 16, y + topPad + badgeHeight - 12, 2, 0, 4, clip);
        drawIcon(graphics, x + width - side - iconInset, y + topPad + 3, 18, 8672007, null);
        util.drawSprite(graphics, util.sprites, x + side + half + split * 2 + 4, y + topPad + 6, 3, 8, null);
        Vector members = new Vector();
        // The first row is the party itself, engine.battle, and then each member up to partySize;
        // row i sits i * (rowH + 1) below the first, so with fontHeight 14 rows are 17 pixels
        // apart.
        members.addElement(engine.battle);
        for (int i = 0; i < engine.battle.units.size() && i < engine.partySize; i++) {
            members.addElement((Unit) engine.battle.units.elementAt(i));
        }
        for (int i = 0; i < members.size(); i++) {
            Combatant member = (Combatant) members.elementAt(i);
            int rowY = y + topPad + rowH + listGap + i * (rowH + 1);
            engine.core.loader.drawBeveledFrame(graphics, x + side, rowY, width - 2 * side, rowH, 16776901, 1);
            String[] ss = {""};
            // The party row takes its name from nameTable row 1 instead of member.name.
            if (i == 0) {
                graphics.setColor(8672007);
                GameCore.readField(util.nameTable, 1, 0, 0, ss, false);
            } else {
                graphics.setColor(8672007);
                ss[0] = member.name;
            }
            util.drawSprite(graphics, util.sprites, x + side + 4, rowY + rowH - 15, 3, 21, null);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, member.stats[5], x + side + 14,
                    rowY + rowH - 12, 2, 0, 2, clip);
            graphics.drawString(ss[0], x + side + 25, rowY + 2, 20);
            util.loader.drawNumber(graphics, util.sprites, 0, numberFont, member.experience[0] * 100 / member.experience[1], x + width - side - gaugeInset - gaugeWidth / 2,
                    rowY + 6, 2, 1, 2, clip);
            util.loader.drawNumber(graphics, util.sprites, 1, numberFont, 11, x + width - side - gaugeInset - gaugeWidth / 2 + 2,
                    rowY + 6, 2, 0, 2, clip);
            // Members at level 99 or above show an empty bar, 0 out of 1, instead of their
            // experience.
            if (member.stats[5] >= 99) {
                member.drawHealthBar(graphics, x + width - side - gaugeInset - gaugeWidth, rowY + 13, gaugeWidth, 0, 1, 3395327);
            } else {
                member.drawHealthBar(graphics, x + width - side - gaugeInset - gaugeWidth, rowY + 13, gaugeWidth, member.experience[0],
                        member.experience[1], 3395327);
            }
            // At flashTimer 5 a full white bar covers the experience bar for that frame.
            if (member.flashTimer == 5) {
                member.drawHealthBar(graphics, x + width - side - gaugeInset - gaugeWidth, rowY + 13, gaugeWidth, member.experience[1],
                        member.experience[1], 16777215);
            }
            // While flashTimer is positive, both ends of the row play the grid[1][3] animation at
            // frame length - flashTimer, so frames run forward as the timer falls, one step every
            // other util frame. flashTimer must not exceed the animation length, or the frame
            // index goes negative.
            if (member.flashTimer > 0) {
                engine.core.drawAnimation(graphics, engine.core.animations[engine.grid[1][3]][0], x + side + 4,
                        rowY + rowH / 2 - 1,
                        engine.core.animations[engine.grid[1][3]][0].length - member.flashTimer, -1, clip);
                engine.core.drawAnimation(graphics, engine.core.animations[engine.grid[1][3]][0], x + width - side - gaugeInset - 4,
                        rowY + rowH / 2 + 2,
                        engine.core.animations[engine.grid[1][3]][0].length - member.flashTimer, -1, clip);
                if (util.frameCount % 2 == 0) {
                    member.flashTimer--;
                }
            }
        }
    }

    void drawPartyBar(Graphics graphics) {
        util.drawFrame(graphics, 0, 1, 0, GameCore.screenHeight - GameState.barHeight, GameCore.screenWidth, GameState.barHeight, null);
        drawMoraleGauge(graphics);
        // gap is a twentieth of the screen width, fixed at 2 on screens 180 wide or less.
        gap = GameCore.screenWidth / 20;
        if (GameCore.screenWidth <= 180) {
            gap = 2;
        }
        // Three gauges plus two gaps are centred using the cardWidth left by the last writer.
        // Example: screenWidth 240, cardWidth 54 and gap 12 give panelX 27, with gauges at 27, 93
        // and 159.
        panelX = (GameCore.screenWidth - cardWidth * 3 - gap * 2) / 2;
        // Modes 2 to 7 show one gauge for the acting unit with a name box; every other mode shows
        // the whole party.
        if (engine.screenMode >= 2 && engine.screenMode < 8) {
            int nameWidth = util.charWidth * 5 + 10;
            util.loader.drawBeveledFrame(graphics, GameCore.screenWidth - 2 * margin - nameWidth, GameCore.screenHeight - GameState.barHeight + 6, nameWidth, util.fontHeight + 2, 16769638, 1);
            // When boxX is above 5, the name comes from nameTable row 1 with texts[31 +
            // engine.menuCursor]. Otherwise it is the member at byte 2 of the current engine.areas entry,
            // with texts[37 + engine.menuCursor].
            if (engine.boxX > 5) {
                drawMemberGauge(graphics, panelX, GameCore.screenHeight - GameState.barHeight + 16, (Unit) null);
                graphics.setColor(8672007);
                String[] ss = {""};
                GameCore.readField(engine.core.nameTable, 1, 0, 0, ss, false);
                graphics.drawString(ss[0], GameCore.screenWidth - 2 * margin - nameWidth / 2, GameCore.screenHeight - GameState.barHeight + 6 + 2, 17);
                graphics.drawString(engine.texts[31 + engine.menuCursor], GameCore.screenWidth - 2 * margin - nameWidth / 2,
                        GameCore.screenHeight - GameState.barHeight + 6 + util.fontHeight + 2 + 2, 17);
            } else {
                int memberIndex = ((int[]) engine.areas.elementAt(engine.selectedArea))[2];
                Unit unit = (Unit) engine.battle.units.elementAt(memberIndex);
                drawMemberGauge(graphics, panelX, GameCore.screenHeight - GameState.barHeight + 16, unit);
                graphics.setColor(8672007);
                graphics.drawString(unit.name, GameCore.screenWidth - 2 * margin - nameWidth / 2, GameCore.screenHeight - GameState.barHeight + 6 + 2, 17);
                graphics.drawString(engine.texts[37 + engine.menuCursor], GameCore.screenWidth - 2 * margin - nameWidth / 2,
                        GameCore.screenHeight - GameState.barHeight + 6 + util.fontHeight + 2 + 2, 17);
            }
        } else {
            // Each member up to partySize gets a gauge, cardWidth + gap apart.
            for (int i = 0; i < engine.battle.units.size() && i < engine.partySize; i++) {
                Unit unit = (Unit) engine.battle.units.elementAt(i);
                drawMemberGauge(graphics, panelX + (cardWidth + gap) * i, GameCore.screenHeight - GameState.barHeight + 16, unit);
            }
        }
    }

    private void drawMoraleGauge(Graphics graphics) {
        graphics.setColor(0);
        int width = 48;
        int y = GameCore.screenHeight - GameState.barHeight - 8;
        if (GameCore.screenWidth <= 208) {
            y = GameCore.screenHeight - GameState.barHeight - 4;
        }
        // A 48 pixel black track is drawn 13 pixels from the left edge, 8 pixels above the bar, or
        // 4 on screens 208 wide or less.
        graphics.fillRect(13, y, width, 4);
        // The colour bucket is morale / 25: 0 to 24 gives 0 and 100 gives 4, so palette needs
        // five entries if morale can reach 100.
        graphics.setColor(palette[engine.battle.morale / 25]);
        // The fill grows from the right end of the track. Example: morale 50 fills 24 pixels
        // starting at x 37, and morale 100 fills all 48 from x 13.
        graphics.fillRect(13 + (width - width * engine.battle.morale / 100), y, width * engine.battle.morale / 100, 4);
        util.drawSprite(graphics, util.gaugeSprite, 0, y + 8, 1, -1, null);
    }

    /**
     * kind 0 lists skills, 1 equipment, and anything else items. A positive tabs value reserves
     * one line for the tab row.
     */
    protected void drawListPage(Graphics graphics, int kind, int column, int tabs, short[] clip) {
        int lineLength = areaWidth - 2 * margin - 14 - 16;
        // Example: areaHeight 200, paddingTop 4, framePadding 4, rowHeight 40, fontHeight 14 and a
        // tab row leave 110 pixels, so 110 / 16 gives 6 rows; 0 is raised to 1.
        visibleRows = (short) ((areaHeight - paddingTop - framePadding - 10 - rowHeight - 18 - (tabs > 0 ? util.fontHeight : (byte) 0)) / (util.fontHeight + 2));
        if (visibleRows == 0) {
            visibleRows = 1;
        }
        // The list's top padding is a fixed 18 and anchorIndex serves as the active tab, so it
        // also picks the tab highlight.
        drawScrollList(graphics, entries, kind, visibleRows, column, originX, originY, areaWidth, areaHeight - rowHeight - 18, 18, framePadding + 2, lineLength, tabs, anchorIndex, false, clip);
        String[] ss = {""};
        if (entries.size() > 0) {
            if (kind == 0) {
                ss[0] = describeSkill((byte[]) entries.elementAt(cursorIndex));
            } else if (kind == 1) {
                ss[0] = describeEquipment((byte[]) entries.elementAt(cursorIndex));
            } else {
                GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 8, 0, ss, false);
            }
        }
        drawText(graphics, ss[0], originX + margin, originY + areaHeight - rowHeight - 18, areaWidth - 2 * margin, rowHeight, paddingTop, false, 2, clip, true);
        // An empty list adds texts[105] inside the empty description box, in a colour of its own.
        if (entries.size() == 0) {
            graphics.setColor(11287072);
            graphics.drawString(engine.texts[105], originX + margin + 8, originY + areaHeight - 18 - rowHeight + 8, 20);
        }
    }

    /**
     * Command or item list. At menuLevel below 2, or on tab 0, it lists commands: texts[219 + id]
     * in subState 0, and commandTable column 2 otherwise. Other tabs list items with their column
     * 6 cost.
     */
    void drawItemList(Graphics graphics, Vector list, int x, int y, int width, int height, int top, int bottom, int lineLength, int tabs, byte activeTab) {
        util.background = 11;
        // util.background is set to 11 here, replacing any value the caller set just before.
        byte lineHeight = util.fontHeight;
        // Tab kind 7 draws a single tab with kind 2 icons.
        drawTabRow(graphics, x, y, margin, top, lineHeight, 7, activeTab, null);
        util.loader.drawBeveledFrame(graphics, x + margin, y + top + lineHeight, width - 2 * margin, height - top - bottom - 18 - util.fontHeight, 16769638, 2);
        // The scroll bar spans the frame less 20 pixels and places its thumb by cursorIndex out of
        // list.size().
        drawScrollBar(graphics, x + width - margin - 18, y + lineHeight + top + 10, height - top - bottom - 18 - util.fontHeight - 20, cursorIndex, list.size(), visibleRows,
                0, null);
        for (int i = 0; i < visibleRows; i++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + margin + 7, y + top + lineHeight + (util.fontHeight + 2) * (i + 1), x + margin + lineLength,
                    y + top + lineHeight + (util.fontHeight + 2) * (i + 1));
        }
        // An empty list returns after the frame, scroll bar and dividers, so it also skips the
        // closing corner passes.
        if (list.size() == 0) {
            return;
        }
        int unusedIndex = 0;
        for (int i = 0; i < visibleRows; i++) {
            graphics.setColor(6175525);
            String[] ss = {""};
            // Rows past the end of the list are skipped, so a short list leaves blank rows under
            // the dividers.
            if (list.size() != 0 && scrollOffset + i <= list.size() - 1) {
                // Below menuLevel 2, and on tab 0, rows are commands: texts[219 + id] in subState
                // 0 and commandTable column 2 otherwise.
                if (engine.menuLevel < 2) {
                    if (subState == 0) {
                        graphics.drawString(engine.texts[219 + ((byte[]) list.elementAt(scrollOffset + i))[0]],
                                x + margin + 10, y + top + lineHeight + 3 + (util.fontHeight + 2) * i, 20);
                    } else {
                        GameCore.readField(engine.core.commandTable, ((byte[]) list.elementAt(scrollOffset + i))[0], 2, 0, ss, false);
                        graphics.drawString(ss[0], x + margin + 10, y + top + lineHeight + 3 + (util.fontHeight + 2) * i, 20);
                    }
                } else if (activeTab == 0) {
                    if (subState == 0) {
                        graphics.drawString(engine.texts[219 + ((byte[]) list.elementAt(scrollOffset + i))[0]],
                                x + margin + 10, y + top + lineHeight + 3 + (util.fontHeight + 2) * i, 20);
                    } else {
                        GameCore.readField(engine.core.commandTable, ((byte[]) list.elementAt(scrollOffset + i))[0], 2, 0, ss, false);
                        graphics.drawString(ss[0], x + margin + 10, y + top + lineHeight + 3 + (util.fontHeight + 2) * i, 20);
                    }
                } else {
                    // Other tabs list items with their itemTable name in column 0 and their column
                    // 6 cost at the right end of the row.
                    GameCore.readField(engine.core.itemTable, ((byte[]) list.elementAt(scrollOffset + i))[0], 0, 0, ss, false);
                    int cost = GameCore.readField(engine.core.itemTable, ((byte[]) list.elementAt(scrollOffset + i))[0], 6, 0, null, false);
                    graphics.drawString(ss[0], x + margin + 10, y + top + lineHeight + 3 + (util.fontHeight + 2) * i, 20);
                    util.loader.drawNumber(graphics, util.sprites, 0, numberFont, cost, x + margin + 5 + lineLength - 5,
                            y + top + lineHeight + 3 + (util.fontHeight + 2) * i + util.fontHeight / 2 - 2, 2, 1, 0, null);
                }
                if (cursorIndex == scrollOffset + i) {
                    util.drawSprite(graphics, util.cursor, x + margin, y + top + lineHeight + 2 + (util.fontHeight + 2) * i + util.fontHeight / 3,
                            util.frameCount / 2, -1, null);
                }
            }
        }
        // Corner passes run only below menuLevel 2; at higher levels the caller draws its own
        // corners.
        if (engine.menuLevel < 2) {
            util.drawCorners(graphics, 1, 1, x, y, width, height);
            util.drawCorners(graphics, 0, 0, x, y, width, height);
        }
    }

    void drawText(Graphics graphics, String s, int x, int y, int width, int height, int topPad, boolean padded, int scrollMode, short[] clip,
            boolean boxed) {
        // The box is drawn before the empty test, so an empty string still leaves an empty frame
        // when boxed is true.
        if (boxed) {
            util.loader.drawBeveledFrame(graphics, x, y, width, height, 16769638, 2);
        }
        if (s.equals("")) {
            return;
        }
        // The clip starts a margin in and below paddingTop; padded also trims the framePadding
        // from the bottom and moves the top 2 pixels down.
        if (padded) {
            graphics.setClip(x + margin, y + paddingTop + 2, width, height - paddingTop - framePadding - 4);
        } else {
            graphics.setClip(x + margin, y + paddingTop, width, height - paddingTop - 4);
        }
        // Text wraps 25 pixels narrower than the inner width, leaving room for the 15 pixel indent
        // below.
        String[] lines = util.wrapText(s, width - 2 * margin - 25, true, 0, true);
        // The loader updates its scroll state from the line count, scrollMode and box height, and
        // its shakeTimer then shifts the lines vertically.
        util.loader.updateShake(lines.length, scrollMode, height);
        Dialog.getInstance(engine).paintLines(graphics, lines, x + 15, y + topPad + 2 + util.loader.shakeTimer, false, false);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    void drawTabIcon(Graphics graphics, int kind, int x, int y, int tab, short[] clip) {
        // Each kind maps tab 0 to its first icon and any other tab to its second: kind 1 uses 3
        // and 4, kind 2 uses 8 and 9, kind 3 uses 12 and 8, kind 4 uses 5 and 6, and kind 5 uses 5
        // and 7. Kind 6 uses the tab number itself as the frame.
        if (kind == 1) {
            drawIcon(graphics, x, y, tab == 0 ? 3 : 4, 8672007, clip);
        } else if (kind == 2) {
            drawIcon(graphics, x, y, tab == 0 ? 8 : 9, 8672007, clip);
        } else if (kind == 3) {
            drawIcon(graphics, x, y, tab == 0 ? 12 : 8, 8672007, clip);
        } else if (kind == 4) {
            drawIcon(graphics, x, y, tab == 0 ? 5 : 6, 8672007, clip);
        } else if (kind == 5) {
            drawIcon(graphics, x, y, tab == 0 ? 5 : 7, 8672007, clip);
        } else if (kind == 6) {
            drawIcon(graphics, x, y, tab, 8672007, clip);
        }
    }

    /**
     * Generic scroll list. kind selects the row source (0 skills, 1 equipment, 2 items, 3 units),
     * and column selects the value shown at the right.
     */
    void drawScrollList(Graphics graphics, Vector list, int kind, int rows, int column, int x, int y, int width, int height, int top, int bottom,
            int lineLength, int tabs, byte activeTab, boolean flag, short[] clip) {
        int side = 12;
        int unusedGap = 2;
        // A tab row takes one extra text line off the top.
        if (tabs > 0) {
            top += util.fontHeight;
        }
        // The list box is rows text lines of fontHeight + 2 plus 7 pixels, centred in what is
        // left. Example: 6 rows with fontHeight 14 make 103 pixels, and height 160, top 20 and
        // bottom 6 give offset 15.
        int listHeight = rows * (util.fontHeight + 2) + 7;
        int offset = (height - top - bottom - listHeight) / 2;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        int unused5 = 0;
        // side is a fixed 12 here, so tabs and the list box start 12 pixels in whatever margin the
        // page uses.
        drawTabRow(graphics, x, y, (byte) side, top, offset, tabs, activeTab, clip);
        util.loader.drawBeveledFrame(graphics, x + side, y + top + offset, width - 2 * side, listHeight, 16769638, 2);
        drawScrollBar(graphics, x + width - side - 10, y + top + offset + 12, listHeight - 24, cursorIndex, list.size(), rows, 0, clip);
        for (int i = 0; i < rows; i++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + side + 7, y + top + offset + (util.fontHeight + 2) * (i + 1), x + side + lineLength,
                    y + top + offset + (util.fontHeight + 2) * (i + 1));
        }
        String selected = "";
        for (int i = 0; i < rows; i++) {
            graphics.setColor(8672007);
            String[] ss = {""};
            if (list.size() != 0 && scrollOffset + i <= list.size() - 1) {
                byte[] entry = null;
                // For kind 3 entry stays null, so columns 1 and 2, which read entry bytes, need
                // kinds 0 to 2.
                if (kind != 3) {
                    entry = (byte[]) list.elementAt(scrollOffset + i);
                }
                int value = 0;
                if (kind == 0) {
                    GameCore.readField(engine.core.skillTable, entry[0], 0, 0, ss, false);
                } else if (kind == 1) {
                    GameCore.readField(engine.core.equipTable, entry[0], 0, 0, ss, false);
                    value = GameCore.readField(engine.core.equipTable, entry[0], 9, 0, null, false);
                } else if (kind == 2) {
                    GameCore.readField(engine.core.itemTable, entry[0], 0, 0, ss, false);
                    value = GameCore.readField(engine.core.itemTable, entry[0], 6, 0, null, false);
                } else if (kind == 3) {
                    ss[0] = ((Unit) entries.elementAt(scrollOffset + i)).name;
                    value = ((Unit) entries.elementAt(scrollOffset + i)).stats[5] * 10;
                }
                // Text is clipped to the caller's rectangle and the clip is reset right after the
                // name, before the value column.
                if (clip != null) {
                    graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                }
                // Three cases recolour a row: in state 12 with nextState 2 the row at
                // engine.menuCursor; in state 10 with nextState 2 any row whose entry byte 1 is 0;
                // in state 3 subState 2 with nextState 7 the row at anchorIndex.
                if (nextState == 2 && screenState == 12 && engine.menuCursor == scrollOffset + i) {
                    graphics.setColor(30630);
                }
                if (nextState == 2 && screenState == 10 && ((byte[]) entries.elementAt(scrollOffset + i))[1] == 0) {
                    graphics.setColor(10651484);
                }
                if (nextState == 7 && screenState == 3 && subState == 2 && scrollOffset + i == anchorIndex) {
                    graphics.setColor(30630);
                }
                // In column 1, skills with byte 21 set to 1 are drawn with drawColoredText instead
                // of plain drawString.
                if (column == 1) {
                    if (entry[21] == 1) {
                        GameCore.drawColoredText(ss[0], x + side + 10, y + top + offset + 3 + (util.fontHeight + 2) * i, graphics, 16269056,
                                15252129, 0);
                    } else {
                        graphics.drawString(ss[0], x + side + 10, y + top + offset + 3 + (util.fontHeight + 2) * i, 20);
                    }
                } else {
                    graphics.drawString(ss[0], x + side + 10, y + top + offset + 3 + (util.fontHeight + 2) * i, 20);
                }
                // The name at the cursor is kept so the bobbing pointer below can be placed just
                // after it.
                if (scrollOffset + i == cursorIndex) {
                    selected = ss[0];
                }
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                int rowMid = y + top + offset + 1 + (util.fontHeight + 2) * i + util.fontHeight / 2;
                // Columns: 1 shows the element icon and mpCost (0 for byte 21 set to 1), 2 a fixed
                // icon and byte 2, 3 the value, 4 the value / 10, and 5 the value / 10 with a
                // level sprite.
                if (column > 0) {
                    if (column == 1) {
                        // mpCost gets byte 1 here as it is, unlike describeSkill, which raises a
                        // level of 0 or less to 1.
                        int power = engine.battle.mpCost(entry[1], entry[4]);
                        util.drawSprite(graphics, util.sprites, x + side + 5 + lineLength - 12 - 13,
                                rowMid, 3, 34 + entry[18], clip);
                        if (entry[21] == 1) {
                            power = 0;
                        }
                        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, power, x + side + 5 + lineLength - 9,
                                rowMid - 2, 2, 0, 0, clip);
                    } else if (column == 2) {
                        util.drawSprite(graphics, util.sprites, x + side + 5 + lineLength - 12,
                                rowMid, 3, 22, clip);
                        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, entry[2], x + side + 5 + lineLength - 9,
                                rowMid - 2, 2, 0, 0, clip);
                    } else if (column == 3) {
                        // For kind 3 the value is level * 10, so column 3 shows 70 for a level 7
                        // unit while columns 4 and 5 show 7.
                        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, value, x + side + 5 + lineLength - 15,
                                rowMid, 2, 1, 0, clip);
                        util.drawSprite(graphics, util.sprites, x + side + 5 + lineLength - 12,
                                rowMid - 2, 3, 8, clip);
                    } else if (column == 4) {
                        util.loader.drawNumber(graphics, util.sprites, 0, numberFont, value / 10, x + side + 5 + lineLength - 15,
                                rowMid, 2, 1, 0, clip);
                        util.drawSprite(graphics, util.sprites, x + side + 5 + lineLength - 12,
                                rowMid - 2, 3, 8, clip);
                    } else if (column == 5) {
                        util.loader.drawNumber(graphics, util.sprites, 0, 6, value / 10, x + side + 5 + lineLength - 15,
                                rowMid - 2, 6, 0, 2, null);
                        util.drawSprite(graphics, util.sprites, x + side + 5 + lineLength - 24,
                                rowMid - 1, 3, 21, null);
                    }
                }
                // The cursor marks the row at cursorIndex when it lies within the visible window.
                if (rows > 0 && cursorIndex == scrollOffset + i) {
                    util.drawSprite(graphics, util.cursor, x + side,
                            rowMid, util.frameCount / 2, -1, clip);
                }
            }
        }
        // For actionCode frames, a pointer bobs just after the selected name.
        if (actionCode > 0) {
            util.drawSprite(graphics, util.sprites, x + side + 5 + util.font.stringWidth(selected) + 5,
                    y + top + offset + 1 + (util.fontHeight + 2) * (cursorIndex - scrollOffset) + util.fontHeight / 2 - 3 - actionCode / 2 % 3, 3, 21,
                    clip);
            actionCode--;
        }
    }

    protected void drawTabRow(Graphics graphics, int x, int y, byte side, int top, int offset, int kind, byte active, short[] clip) {
        // Kinds: 1 has 2 tabs 31 wide every 24 pixels, 2 and 3 have 2 tabs 39 wide every 28, 4 and
        // 5 have 2 tabs 49 wide every 35, 6 has 3 tabs 39 wide every 20, and 7 has 1 tab using
        // kind 2 icons. Any other kind gets count 0 and draws nothing.
        if (kind == 0) {
            return;
        }
        int tabWidth = 0;
        int step = 0;
        int count = 0;
        int unused1 = 0;
        int unused2 = 0;
        int tabHeight = 25;
        int iconDrop = 5;
        if (kind == 1) {
            tabWidth = 31;
            step = 24;
            count = 2;
        } else if (kind != 2 && kind != 3) {
            if (kind != 4 && kind != 5) {
                if (kind == 6) {
                    tabWidth = 39;
                    step = 20;
                    count = 3;
                } else if (kind == 7) {
                    tabWidth = 39;
                    step = 28;
                    count = 1;
                    kind = 2;
                }
            } else {
                tabWidth = 49;
                step = 35;
                count = 2;
            }
        } else {
            tabWidth = 39;
            step = 28;
            count = 2;
        }
        // startX is the left edge of the rightmost tab; tab t is drawn at startX - (count - 1 - t)
        // * step, so tab 0 sits at side.
        int startX = step * (count - 1);
        int labelColor = 8672007;
        // tabs left of the active one are drawn first so the active tab overlaps them
        for (int i = count - 1; i > count - 1 - active; i--) {
            int color;
            if (count - 1 - i != active) {
                color = 16776901;
            } else {
                color = 16769638;
            }
            util.loader.drawBeveledFrame(graphics, x + side + startX - i * step, y + top + offset - (tabHeight + 1) - 1 + 6, tabWidth, tabHeight, color, 1);
            drawTabIcon(graphics, kind, x + side + startX - i * step + tabWidth / 2, y + top + offset - (tabHeight + 1) - 1 + 6 + iconDrop, count - 1 - i, clip);
        }
        // The second loop draws from the rightmost tab leftward and ends with the active one, so
        // it is painted last. Example: count 3 and active 1 draw tab 0 first, then tab 2, then tab
        // 1.
        for (int i = 0; i < count - active; i++) {
            int color;
            if (count - 1 - i != active) {
                color = 16776901;
            } else {
                color = 16769638;
            }
            util.loader.drawBeveledFrame(graphics, x + side + startX - i * step, y + top + offset - (tabHeight + 1) - 1 + 6, tabWidth, tabHeight, color, 1);
            drawTabIcon(graphics, kind, x + side + startX - i * step + tabWidth / 2, y + top + offset - (tabHeight + 1) - 1 + 6 + iconDrop, count - 1 - i, clip);
        }
        // This test sees kind after kind 7 became 2, so only kind 6 adds the panel and animated
        // arrow right of the tabs.
        if (kind == 6) {
            util.loader.drawPanel(graphics, x + side + startX + tabWidth + 15 - 6, y + top + offset - (tabHeight + 1) - 1 + 6 + iconDrop - 3, 32, 18,
                    16755726, clip);
            util.drawSprite(graphics, util.arrowSprite, x + side + startX + tabWidth + 15, y + top + offset - (tabHeight + 1) - 1 + 6 + iconDrop, util.frameCount / 2, -1,
                    clip);
        }
    }

    String describeEquipment(byte[] item) {
        String s = "";
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int color = 2;
        int unusedColor = 3;
        int count = 0;
        String s1 = "   ";
        // Column 1 of equipTable gives the type: 10 maps to texts[154], 11 to texts[157], and any
        // other type t to texts[155 + t].
        int type = GameCore.readField(engine.core.equipTable, item[0], 1, 0, null, false);
        int typeText;
        if (type == 10) {
            typeText = 0;
        } else if (type == 11) {
            typeText = 3;
        } else {
            typeText = type + 1;
        }
        String text = s + engine.texts[153] + engine.markupOpen + color + engine.texts[154 + typeText] + engine.markupClose + s1;
        count++;
        // Column 2 is the requirement: 0 shows texts[16], any other value shows the number
        // followed by texts[100].
        int requirement = GameCore.readField(engine.core.equipTable, item[0], 2, 0, null, false);
        // The first join used spaces; from here, on screens below 240, s1 becomes a line break so
        // each attribute gets its own line.
        if (GameCore.screenWidth < 240) {
            s1 = "" + engine.lineBreak;
        }
        text = text + engine.texts[159];
        if (requirement == 0) {
            text = text + engine.markupOpen + color + engine.texts[16] + engine.markupClose + engine.lineBreak;
        } else {
            text = text + engine.markupOpen + color + requirement + engine.texts[100] + engine.markupClose + engine.lineBreak;
        }
        count++;
        // Columns 3 to 8 are six attributes labelled texts[137] to texts[142], and a type 10 item
        // labels the third with texts[160]. Zero values are skipped. count starts at 2, so a break
        // falls after every second shown attribute: the first makes 3, the second 4.
        for (int i = 0; i < 6; i++) {
            int value = GameCore.readField(engine.core.equipTable, item[0], 3 + i, 0, null, false);
            if (value != 0) {
                if (i == 2) {
                    if (type == 10) {
                        text = text + engine.texts[160] + engine.markupOpen + color + value + engine.markupClose + s1;
                    } else {
                        text = text + engine.texts[137 + i] + engine.markupOpen + color + value + engine.markupClose + s1;
                    }
                } else {
                    text = text + engine.texts[137 + i] + engine.markupOpen + color + value + engine.markupClose + s1;
                }
                count++;
                // two attributes per line
                if (count % 2 == 0) {
                    text = text + engine.lineBreak;
                }
            }
        }
        // Type 11 adds texts[167] and texts[161 + column 4], reusing the column shown above as the
        // second attribute.
        if (type == 11) {
            int value = GameCore.readField(engine.core.equipTable, item[0], 4, 0, null, false);
            text = text + engine.texts[167] + engine.markupOpen + color + engine.texts[161 + value] + engine.markupClose;
        }
        return text;
    }

    void drawScrollBar(Graphics graphics, int x, int y, int height, int position, int total, int visible, int unused, short[] clip) {
        if (clip != null) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        graphics.setColor(8139034);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 2, y, x + 2, y + height);
        int trackY = y + 4;
        int trackHeight = height - 4;
        graphics.setColor(16090153);
        // The thumb shows only when the list is longer than the visible rows; division by total -
        // 1 happens only when position is below total - 1, so a one-item list never divides by
        // zero.
        if (total > visible) {
            if (position < total - 1) {
                // Example: height 60 gives a 56 pixel track; position 3 of 10 puts the thumb at 3
                // * 56 / 9 = 18, 22 pixels below y. The last position pins the thumb to the
                // track's end.
                graphics.drawLine(x + 1, trackY + position * trackHeight / (total - 1) - 8, x + 1, trackY + position * trackHeight / (total - 1) + 3);
                util.drawSprite(graphics, util.sprites, x - 1, trackY + position * trackHeight / (total - 1), 0, 14, clip);
            } else {
                graphics.drawLine(x + 1, trackY + trackHeight - 5, x + 1, trackY + trackHeight);
                util.drawSprite(graphics, util.sprites, x - 1, trackY + trackHeight, 0, 14, clip);
            }
        }
        // End caps use frame 12 at the top and 8 pixels past the bottom; any clip set at the start
        // stays in place on return.
        util.drawSprite(graphics, util.sprites, x - 3, y, 0, 12, clip);
        util.drawSprite(graphics, util.sprites, x - 3, y + height + 8, 0, 12, clip);
    }
}
