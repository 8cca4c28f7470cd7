/*
 * Turns key codes into menu actions for three kinds of screen chosen by open: the shop and roster
 * screens (phase 1), the command menu (phase 2) and the battle menus (phase 3). handleInput passes
 * each key to handleAction, handleCommandKey or handleBattleKey for that phase. Each handler
 * switches on screenState and subState (in battle on engine.screenMode), and the fill methods load
 * the shared entries Vector that cursorIndex, scrollOffset and listIndex point into; most of them
 * start with clearSelection so the cursors match the new list. Actions change state kept on
 * GameState and GameCore: roster, party and reserve Vectors, stock rows, skills, and Player gold
 * and supplies. open must run before keys are handled, and leaveScreen sets phase back to 0 so
 * later keys are ignored until the next open.
 */
import java.util.Vector;

/**
 * Key handling and list state for the in-game menus: shops, party management,
 * unit fusion, skill upgrades, the battle item screen and the battle result screen.
 */
public class GameScreen {

    /**
     * Shared game state; the rosters, stock rows, areas, screen mode and message texts used below
     * are reached through it, most of them through engine.battle and engine.enemyField.
     */
    protected GameState engine;
    /**
     * The constructor sets it to engine.core, so util and engine.core name the same object and
     * both spellings occur below.
     */
    protected GameCore util;
    /**
     * Static and only written here: each handleAction key leaves it at 7, each handleCommandKey
     * key sets it to 2, and leaveScreen puts it back to -1.
     */
    protected static byte nextState = -1;
    /**
     * Drives tryEscape: while true the escape roll gets a 50 percent chance, once false it gets 0.
     */
    protected static boolean tutorialMode = true;
    protected static final int[] palette = {16390143, 16403711, 16410879, 16484607, 16624895};
    static String pendingName = "";
    /**
     * Static, so every GameScreen shares it; enterMenu makes a new one each time screen 4 is
     * entered, and a confirm key on screen 4 opens it with util.
     */
    public static Menu menu;

    /**
     * enterSelectedMenu copies savedStep into savedCursor when a command submenu opens, and
     * resetMenu copies it back when the player returns to the main list.
     */
    protected int savedCursor = 0;
    protected int savedStep = 0;

    protected int rowCount = 0;
    protected int touchCount = 0;

    protected byte paddingTop = 6;
    protected byte framePadding = 8;
    protected byte margin = 10;
    int newFlag = 0;
    protected byte actionCode = 0;
    protected static byte maxLevel = 3;
    /**
     * Used three ways: during fusion it is the result unit type; on the item screen canUseHere
     * sets it to 1 for items that go on to the skill removal list; in battle 1 marks a plain
     * attack, so confirm in mode 8 calls queueAttack.
     */
    protected short selectedTile = 0;
    /**
     * Frame id for the fusion preview in showPreview, and on the command menu the equipment
     * category: 0 for the player's own slot, anchorIndex + 1 for a unit slot.
     */
    protected byte previewKind = 0;
    protected byte lastKey = 0;
    /**
     * Current screen. In phase 1: 0 to 2 shop lists, 3 fusion, 4 unit flags, 5 the shopTable list,
     * 6 and 7 moving units out of the roster, 8 to 10 sell lists, 14 and 15 moving them back, 18 a
     * two-option menu, 19 its text page, 20 a three-row list. Phase 2 reuses the numbers for its
     * own screens.
     */
    protected byte screenState = 0;
    /**
     * Step inside a screen: fusion runs 0 pick unit, 1 pick recipe, 2 pick partner, 3 confirm;
     * roster screens use 1 for an open preview; phase 2 screen 6 uses it for the open option page.
     */
    protected byte subState = 0;
    /**
     * The other screen of a left/right pair. open sets it to 8 + the start screen, so buy list 0
     * pairs with 8, and roster screen 6 with return screen 14.
     */
    protected byte previousState = 0;

    /**
     * Reused flag: on phase 1 it marks screens 14 and 15 and in fusion holds the chosen recipe
     * row; on the phase 2 unit screen it is the tab, 0 to 2; in battle mode 3 it is 1 while the
     * buyable item list is shown.
     */
    protected byte dirtyFlag = 0;
    /**
     * Grid cursor on roster screens, moved by moveCursor; in phase 2 also the unit whose screen is
     * open.
     */
    protected byte listIndex = 0;
    /**
     * First fusion unit, or a tab or row index on phase 2 screens: item tab 0 or 1, unit screen
     * row, skill tab 0 to 2.
     */
    protected byte anchorIndex = 0;
    /**
     * Which matchList recipe is highlighted at fusion step 1; routeKey wraps it with up and down.
     */
    protected byte pageIndex = 0;
    /**
     * 1 when the fusion preview opened without a valid partner; the final confirm then shows
     * message 99 instead of merging.
     */
    protected byte pending = 0;
    /**
     * Saved list positions: [0] skill tab, [1] scroll and [2] cursor of the player skill list;
     * further pairs are chosen by (v - 3) * 2 + 4 and the slot after it, so v = 4 uses [6] and
     * [7].
     */
    protected static byte[] savedSelection = new byte[10];

    protected final short[] helpTextIds = {0, 0, 0, 92, 93, 0, 203, 204};


    /**
     * The list on the current screen. It holds byte[] rows (shop, stock, skill and option rows) or
     * Unit objects (roster screens), and each handler casts to the kind its screen fills in;
     * cursorIndex or listIndex index into it.
     */
    protected Vector entries = new Vector();
    /**
     * Recipes for the first fusion unit, each {recipe row, partner type, result type}, filled by
     * collectMatches.
     */
    protected Vector matchList = new Vector();
    /**
     * One String[1] per matchList row holding "A+B=C", built when fusion step 1 opens.
     */
    protected Vector rowsText = new Vector();
    /**
     * Set by initScreen to fontHeight * lines + 14, with 1 line on screens 128 wide or less and 2
     * otherwise; fontHeight 12 on a 176-wide screen gives 38.
     */
    protected byte rowHeight = 0;
    protected byte[] scratch;
    /**
     * scrollOffset is the first visible row, visibleRows how many fit and cursorIndex the selected
     * row; scrollUp keeps cursorIndex inside that window.
     */
    protected byte scrollOffset;
    protected short visibleRows;
    protected short cursorIndex;
    /**
     * Menu area set by computeLayout; screen 15 widens originY and areaHeight to the full screen
     * while its preview is shown.
     */
    protected int originX = 0;
    protected int originY = 0;
    protected int areaWidth = 0;
    protected int areaHeight = 0;

    /**
     * Static layout values; setupRosterGrid, enterMenu for screen 5, setupMap and enterBattle each
     * overwrite some of them, so they hold what the last of these computed.
     */
    protected static int panelX = 0;
    protected static int panelY = 0;
    protected static int panelWidth = 0;
    protected static int cardHeight = 0;
    protected static int menuX = 0;
    protected static int menuY = 0;
    protected static int menuWidth = 0;
    protected static int panelHeight = 0;
    protected static int boxLeft = 0;
    protected static int boxTop = 0;
    protected static int boxWidth = 0;
    protected static int boxHeight = 0;
    protected static int gridColumns = 0;
    protected static int gridSize = 0;
    protected static int gap = 0;
    protected static int rowGap = 0;
    protected static int inset = 0;

    /**
     * Set true when phase 1 opens.
     */
    boolean busy = false;
    /**
     * Cursor on the phase 2 main list and on the two-option screen 18; enterSelectedMenu turns it
     * into a screen number.
     */
    byte subCursor = 0;
    /**
     * Top value of subCursor on the phase 2 main list; handleCommandNav skips subCount - 1.
     */
    byte subCount = 7;
    int spriteSlots = 0;
    int spriteRoom = 0;
    /**
     * On the phase 2 item list it keeps the scroll offset for returnToItemList; on options screen
     * 6 it is the highlighted option, 0 to 2.
     */
    byte actionIndex = 0;
    /**
     * Cursor row saved together with actionIndex when an item is picked, restored on return.
     */
    byte savedIndex = 0;


    protected byte rowSpacing = 2;
    /**
     * Rows shown in the battle menus (setupMap copies it to visibleRows); open picks it from the
     * screen size in phase 3, and on other sizes it keeps its last value.
     */
    protected byte boxMargin = 4;
    protected byte footerHeight = 20;
    protected static final byte[][] tileNeighbors = {
            {1, 5, 16, 14, 2},
            {5, 1, 12, 13, 14, 3},
    };
    protected static final byte[][] moveOffsets = {
            {0, 0},
            {0, -17},
            {17, 0},
            {0, 17},
            {-17, 0},
            {0, -34}
    };
    protected byte startCol = 1;
    protected byte childList = 5;
    protected static byte numberFont = 4;
    protected byte labelGap = 5;
    protected byte labelWidth = 18;

    protected byte labelY = 48;

    protected byte hudTop = 0;
    protected byte hudLeft = 0;
    protected byte hudRight = 0;
    protected byte hudBottom = 0;
    protected byte hudOffset = 0;
    protected byte hudScale = 0;

    protected short slideOffset = 0;
    protected byte cachedScale = 0;
    protected int[] fireColors = {13904657, 14896391, 15892236, 16764191, 15892236, 14896391};

    /**
     * Computed by enterBattle: totalScore is added to gold, totalGain is the experience each unit
     * may receive through tickUnits and updateUnits.
     */
    protected int totalScore = 0;
    protected int totalGain = 0;
    // Battle drops: [i][0]=table kind (2 or 4), [i][1]=row id, [i][2]=count
    protected byte[][] slotGrid = new byte[3][3];
    /**
     * Set to message 109 when an escape fails.
     */
    protected String statusText = "";

    /**
     * summaryLines holds the result text; summaryExtra is the list that arrow keys scroll in mode
     * 10.
     */
    protected Vector summaryLines = new Vector();
    protected Vector summaryExtra = new Vector();
    /**
     * On the result screen 0 holds back the first page until tickUnits sets 1; tryEscape stores
     * its banner width here.
     */
    protected short fadeLevel = 0;
    protected short fadeStep = 0;
    protected boolean scrollLocked = false;

    protected byte bannerFrame = 0;
    /**
     * Experience already given in this result: [0] to [2] per active slot, [3] the player;
     * enterBattle starts it from zeros.
     */
    protected int[] taken = new int[4];
    protected byte slotIndex = 0;
    /**
     * Index of the target in the roster being cycled (enemy or own), or on the phase 2 item path
     * the chosen item id.
     */
    protected byte selectedItem = 0;
    /**
     * Skill row chosen for the current action, set by chooseSkill and by confirm in mode 8.
     */
    protected byte pickedIndex = 0;
    /**
     * Target choice in battle: 0 none, 1 an enemy, 2 a text prompt, 3 an own unit. It decides
     * which roster handleNav cycles and which roster mode 8 reads attrs[22] from.
     */
    protected static byte selectMode = 0;
    /**
     * Label for the current target or skill; appendText marks it for scrolling when it is too
     * wide.
     */
    protected static String currentText = "";
    protected boolean wrapText = false;
    protected int marqueeX = 0;
    /**
     * 0 while closed, otherwise the value given to open; handleInput picks the key handler from
     * it.
     */
    protected byte phase = 0;
    /**
     * Levels when the result starts: [0] the player, [1] onward the active units in slot order.
     */
    byte[] statLine = new byte[4];


    /**
     * Only keeps references; lists and layout are built later by open.
     */
    public GameScreen(GameState engine) {
        this.engine = engine;
        util = engine.core;
    }


    /**
     * Called before each recipe search so matchList only holds rows for the current first unit.
     */
    void clearMatches() {
        matchList.removeAllElements();
    }

    /**
     * Keys are dropped while closed (phase 0) or while engine.views is null; otherwise the handler
     * for the phase runs, and bit 0 of engine.redrawFlags is set for any phase value, even one
     * with no handler.
     */
    void handleInput(int key, int repeatCount) {
        if (phase == 0) return;
        if (engine.views == null) return;

        if (phase == 1) {
            handleAction(key, repeatCount);
        } else if (phase == 2) {
            handleCommandKey(key, repeatCount);
        } else if (phase == 3) {
            handleBattleKey(key, repeatCount);
        }

        engine.redrawFlags |= 1;
    }

    // -7 goes back, -6/-5/53 confirm, arrow and number keys move the cursor
    protected void handleAction(int key, int repeatCount) {
        int row = 0;
        int col = 0;
        if (screenState == 3) {
        }
        switch (key) {
            case -7:
                // Back on the three-row screen 20 closes everything at once.
                if (screenState == 20) {
                    leaveScreen();
                    return;
                }
                // Back from the list screens: fusion at its first step, roster screens 6 and 7,
                // return lists 14 and 15 and text screen 19 go up to the two-option screen 18,
                // except that 6, 7, 14 and 15 with a preview open (subState 1) only close the
                // preview.
                if (screenState == 3 && subState == 0 || screenState == 6 || screenState == 7 || screenState == 14 || screenState == 15 || screenState == 19) {
                    if (screenState != 6 && screenState != 7 && screenState != 14 && screenState != 15 || subState != 1) {
                        subState = 0;
                        if (screenState == 14 || screenState == 15) {
                            previousState = screenState;
                        }
                        screenState = 18;
                        clearSelection();
                        util.repaint();
                        return;
                    }
                    // Closing a preview frees its frames and rebuilds the same list through
                    // enterMenu, which also puts subState back to 0.
                    subState = 0;
                    engine.core.releaseFrames(util.previewFrames, 2);
                    enterMenu(engine.shopId);
                    util.repaint();
                    // enterMenu always clears dirtyFlag, so 14 and 15, the only states above 7
                    // that reach here, get it set back to 1 afterwards.
                    if (screenState > 7) {
                        dirtyFlag = 1;
                    }
                    return;
                }
                // Later fusion steps go all the way back to picking the first unit; every other
                // screen closes.
                if (screenState == 3 && subState != 0) {
                    clearSelection();
                    subState = 0;
                    setupRosterGrid();
                } else {
                    leaveScreen();
                }
                util.repaint();
                return;
            case -6:
            case -5:
            case 53:
                // Confirm does nothing on an empty list, except on fusion and screens 18 and 19,
                // which act without entries.
                if (entries.size() <= 0 && screenState != 3 && screenState != 18 && screenState != 19) {
                    return;
                }

                switch (screenState) {
                    case 0:
                        buyEquipment(row, col);
                        break;
                    case 1:
                    case 2:
                        buyItem(row, col);
                        break;
                    case 3:
                        // Step 0: the unit under listIndex becomes the first unit and its recipes
                        // are collected; at least one opens step 1.
                        if (subState == 0) {
                            clearMatches();
                            anchorIndex = listIndex;
                            pending = 0;
                            if (collectMatches(listIndex, -1)) {
                                subState = 1;
                                marqueeX = 0;
                                rowsText.removeAllElements();
                                // Each match becomes one line "A+B=C", with names from unitTable
                                // column 0 for the recipe's two source types and its result; the
                                // readField calls share aName as their output slot, so each name
                                // is copied out before the next call.
                                for (int i = 0; i < matchList.size(); i++) {
                                    byte id = ((byte[]) matchList.elementAt(i))[0];
                                    int a = GameCore.readField(util.recipes, id, 0, 0, null, false);
                                    int b = GameCore.readField(util.recipes, id, 1, 0, null, false);
                                    int c = GameCore.readField(util.recipes, id, 2, 0, null, false);
                                    String[] aName = {""};
                                    String[] result = {""};
                                    GameCore.readField(util.unitTable, a, 0, 0, aName, false);
                                    result[0] = aName[0] + "+";
                                    GameCore.readField(util.unitTable, b, 0, 0, aName, false);
                                    result[0] = result[0] + aName[0] + "=";
                                    GameCore.readField(util.unitTable, c, 0, 0, aName, false);
                                    result[0] = result[0] + aName[0];
                                    rowsText.addElement(result);
                                }
                                break;
                            }
                            // No recipe uses this unit: message 99 and fusion stays at step 0.
                            Dialog.getInstance(engine).showMessage(engine.messages[99], null, 2);
                            break;
                        }
                        // Step 1 picks the recipe on page pageIndex: listIndex becomes the roster
                        // index util.rosterIndexOf gives for its partner type, selectedTile its
                        // result type, and fusion moves on to choosing the partner.
                        if (subState == 1) {
                            subState = 2;
                            listIndex = (byte) util.rosterIndexOf(((byte[]) matchList.elementAt(pageIndex))[1]);
                            selectedTile = (short) ((byte[]) matchList.elementAt(pageIndex))[2];
                            // rosterIndexOf gave -1: with no partner to pick, pending blocks the
                            // merge while showPreview still shows the result and jumps to step 3.
                            if (listIndex == -1) {
                                pending = 1;
                                dirtyFlag = ((byte[]) matchList.elementAt(pageIndex))[0];
                                showPreview();
                            }
                            break;
                        }
                        // Step 2 confirms the partner under listIndex; the result type is taken
                        // from the page again before the pair is tested.
                        if (subState == 2) {
                            selectedTile = (short) ((byte[]) matchList.elementAt(pageIndex))[2];
                            // The pair forms a recipe: collectMatches has left that recipe's row
                            // in dirtyFlag, and its column 2 result replaces the one from the
                            // page.
                            if (collectMatches(anchorIndex, listIndex)) {
                                selectedTile = (short) GameCore.readField(util.recipes, dirtyFlag, 2, 0, null, false);
                                util.previewFrames.removeAllElements();
                                Dialog.getInstance(engine).showMessage(engine.messages[96], null, 10);
                                showPreview();
                                break;
                            }
                            // The pair matches no recipe: the page's recipe is kept only for the
                            // preview, and pending blocks the merge.
                            pending = 1;
                            dirtyFlag = ((byte[]) matchList.elementAt(pageIndex))[0];
                            showPreview();
                            break;
                        }
                        // Step 3 merges the pair, unless pending is set, which shows message 99
                        // and starts fusion over.
                        if (subState == 3) {
                            if (pending == 1) {
                                Dialog.getInstance(engine).showMessage(engine.messages[99], null, 10);
                                clearSelection();
                                subState = 0;
                                setupRosterGrid();
                                break;
                            }
                            performMerge(anchorIndex, listIndex, selectedTile);
                        }
                        break;
                    case 4:
                        menu.open(util);
                        break;
                    case 5:
                        // Row [3] is the level from util.shopLevels for shop row [0]; only a level
                        // above 0 loads that shop's map, with rows [0], [1] and [2] (shopTable
                        // columns 0 to 2) as loadMap's first three arguments.
                        if (((byte[]) entries.elementAt(cursorIndex))[3] > 0) {
                            // Copied before leaveScreen, which sets cursorIndex back to 0.
                            short pictureId = cursorIndex;
                            util.childList.removeAllElements();
                            leaveScreen();
                            engine.tiles.loadMap(((byte[]) entries.elementAt(pictureId))[0], ((byte[]) entries.elementAt(pictureId))[1],
                                    ((byte[]) entries.elementAt(pictureId))[2], 0);
                            util.repaint();
                            return;
                        }
                        Dialog.getInstance(engine).showMessage(engine.messages[196], null, 2);
                        break;
                    case 6:
                        if (subState == 0) {
                            previewUnit();
                            subState = 1;
                            break;
                        }
                        // Second confirm: moves the unit under cursorIndex from the battle roster
                        // to util.party, but only while the party is below util.maxParty and the
                        // roster keeps at least one unit.
                        if (Dialog.getInstance(engine).showConfirm(engine.messages[24], 2)) {
                            if (util.party.size() < util.maxParty) {
                                if (engine.battle.roster.size() > 1) {
                                    Unit u = (Unit) engine.battle.roster.elementAt(cursorIndex);
                                    u.prepareMove();
                                    engine.core.releaseFrames(util.previewFrames, 2);
                                    // The level at the time of the move is saved in stats[39];
                                    // screen 14 charges 200 gold per level gained since.
                                    u.stats[39] = u.stats[5];
                                    util.party.addElement(u);
                                    engine.battle.roster.removeElementAt(cursorIndex);
                                } else {
                                    Dialog.getInstance(engine).showMessage(engine.messages[26], null, 2);
                                    subState = 0;
                                }
                            } else {
                                Dialog.getInstance(engine).showMessage(engine.messages[25], null, 2);
                                subState = 0;
                            }
                        } else {
                            subState = 0;
                        }
                        enterMenu(engine.shopId);
                        break;
                    case 7:
                        if (subState == 0) {
                            previewUnit();
                            subState = 1;
                            break;
                        }
                        // Same move into util.reserve, limited by util.limits[8], and free to undo
                        // on screen 15.
                        if (Dialog.getInstance(engine).showConfirm(engine.messages[27], 2)) {
                            if (util.reserve.size() < util.limits[8]) {
                                if (engine.battle.roster.size() > 1) {
                                    Unit u = (Unit) engine.battle.roster.elementAt(cursorIndex);
                                    u.prepareMove();
                                    engine.core.releaseFrames(util.previewFrames, 2);
                                    util.reserve.addElement(u);
                                    engine.battle.roster.removeElementAt(cursorIndex);
                                } else {
                                    Dialog.getInstance(engine).showMessage(engine.messages[26], null, 2);
                                }
                            } else if (util.limits[8] == 6) {
                                Dialog.getInstance(engine).showMessage(engine.messages[25], null, 2);
                            }
                        }
                        enterMenu(engine.shopId);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        sellSelected(row, col);
                        break;
                    case 14: {
                        if (subState == 0) {
                            previewUnit();
                            subState = 1;
                            break;
                        }
                        Unit u = (Unit) util.party.elementAt(cursorIndex);
                        // Example: a unit moved at level 10 that is now level 13 costs (13 - 10) *
                        // 200 = 600 gold; one that has not levelled comes back free.
                        int cost = (u.stats[5] - u.stats[39]) * 200;
                        if (Dialog.getInstance(engine).showConfirm(engine.messages[28] + cost + engine.messages[126] + engine.messages[195], 2)) {
                            // Gold equal to the cost is enough; the roster limit is
                            // util.limits[7], and at a full roster message 25 only appears when
                            // that limit is 6.
                            if (Player.gold >= cost) {
                                if (engine.battle.roster.size() < util.limits[7]) {
                                    Player.gold -= cost;
                                    u.clearLoad();
                                    engine.battle.roster.addElement(u);
                                    util.party.removeElementAt(cursorIndex);
                                } else if (util.limits[7] == 6) {
                                    Dialog.getInstance(engine).showMessage(engine.messages[25], null, 2);
                                }
                            } else {
                                Dialog.getInstance(engine).showMessage(engine.messages[84], null, 2);
                            }
                            engine.core.releaseFrames(util.previewFrames, 2);
                        }
                        enterMenu(engine.shopId);
                        dirtyFlag = 1;
                        break;
                    }
                    case 15:
                        if (subState == 0) {
                            previewUnit();
                            subState = 1;
                            break;
                        }
                        // Units come back from the reserve without any cost, under the same roster
                        // limit.
                        if (Dialog.getInstance(engine).showConfirm(engine.messages[28] + engine.messages[195], 2)) {
                            if (engine.battle.roster.size() < util.limits[7]) {
                                Unit u = (Unit) util.reserve.elementAt(cursorIndex);
                                u.clearLoad();
                                engine.battle.roster.addElement(u);
                                util.reserve.removeElementAt(cursorIndex);
                            } else if (util.limits[7] == 6) {
                                Dialog.getInstance(engine).showMessage(engine.messages[25], null, 2);
                            }
                            engine.core.releaseFrames(util.previewFrames, 2);
                        }
                        enterMenu(engine.shopId);
                        dirtyFlag = 1;
                        break;
                    case 18:
                        // Screen 18 has two options: subCursor 0 enters the screen engine.menuKind
                        // names, 1 opens text screen 19.
                        if (subCursor == 0) {
                            // Entering fusion (menuKind 3) while util.limits[9] is 0 first asks
                            // message 206; answering no leaves screen 18 open.
                            if (engine.menuKind == 3 && util.limits[9] == 0 && !Dialog.getInstance(engine).showConfirm(engine.messages[206], 2)) {
                                break;
                            }
                            screenState = engine.menuKind;
                            enterMenu(screenState);
                            break;
                        }
                        // Confirm on screen 19 comes straight back to 18.
                        screenState = 19;
                        break;
                    case 19:
                        screenState = 18;
                        break;
                    case 20:
                        if (1 != 0) {
                            leaveScreen();
                            return;
                        }
                        break;
                    default:
                        break;
                }

                util.repaint();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                routeKey(key);
                break;
            default:
                break;
        }
        // nextState is set even for keys the switch ignored.
        nextState = 7;

        engine.redrawFlags |= 1;
    }


    /**
     * Reads the frame id for result type selectedTile from unitTable column 16, loads it into
     * util.previewFrames with drawing off during the load, and moves fusion to its confirm step.
     */
    private void showPreview() {
        previewKind = (byte) GameCore.readField(engine.core.unitTable, selectedTile, 16, 0, null, false);
        engine.core.drawing = false;
        engine.core.loadFrames(previewKind, util.previewFrames, true);
        engine.core.drawing = true;
        subState = 3;
    }


    /**
     * The frame id is stats[38] of the entry under cursorIndex, so entries must hold Unit objects
     * here, as on roster screens 6, 7, 14 and 15.
     */
    private void previewUnit() {
        engine.core.drawing = false;
        engine.core.loadFrames(((Unit) entries.elementAt(cursorIndex)).stats[38], util.previewFrames, true);
        engine.core.drawing = true;
    }


    /**
     * Confirms and carries out the fusion of roster units indexA and indexB into result type
     * outcomeTile. The confirm text shows the number buildMergeList returns; yes and no both end
     * with the preview frames freed.
     */
    private void performMerge(int indexA, int indexB, int outcomeTile) {
        int total = buildMergeList(indexA, indexB, outcomeTile);
        String msg = "";
        msg = msg + engine.messages[187] + total + engine.messages[188];
        if (Dialog.getInstance(engine).showConfirm(msg, 2)) {
            Unit a = (Unit) engine.battle.roster.elementAt(indexA);
            Unit b = (Unit) engine.battle.roster.elementAt(indexB);
            // graphicId is the higher level of the two sources. When limits[9] is above 0 it also
            // sets the fourth createUnit argument to 12 + graphicId - 1 (level 4 gives 15);
            // otherwise rollDie supplies that argument.
            int graphicId = Math.max(a.stats[5], b.stats[5]);
            int ticks = 0;
            // Both sources are fetched and their frames freed before createUnit receives the same
            // roster. They are then removed by object rather than by index, so the shift after the
            // first removal cannot misaim the second.
            util.releaseFrames(a.frames, 2);
            util.releaseFrames(b.frames, 2);
            if (util.limits[9] > 0) {
                util.loader.createUnit(engine.battle.roster, outcomeTile, graphicId, 12 + graphicId - 1, 1, true, 0);
            } else {
                int dice = rollDie();
                util.loader.createUnit(engine.battle.roster, outcomeTile, 1, dice, 1, true, 0);
            }
            // The new unit carries the skills buildMergeList picked, each at its level, in place
            // of its type's own; a skill keeps the flag its type's row gave it.
            Unit made = (Unit) engine.battle.roster.lastElement();
            byte[][] given = made.skills;
            made.skills = made.records = new byte[given.length][22];
            for (int i = 0; i < util.textRows.size(); i++) {
                byte[] pick = (byte[]) util.textRows.elementAt(i);
                byte flag = 0;
                for (int k = 0; k < given.length; k++)
                    if (given[k][0] == pick[0])
                        flag = given[k][21];
                util.loader.fillRecord(made.skills, pick[0], pick[1], flag, 0);
            }

            util.loader.clearSlot(a, -1, -1);
            util.loader.clearSlot(b, -1, -1);
            engine.battle.roster.removeElement(a);
            engine.battle.roster.removeElement(b);
            // screenState is still 3, so enterMenu rebuilds the fusion grid from the changed
            // roster.
            enterMenu((byte) 3);
        } else {
            clearSelection();
            subState = 0;
            setupRosterGrid();
        }
        util.releaseFrames(util.previewFrames, 2);
    }


    /**
     * Picks the fourth createUnit argument for a fusion when util.limits[9] is 0: a roll of 1 to
     * 100 gives 1-3 for 1-25, 7-9 for 26-50, 4-6 for 51-95 and 10-12 for 96-100. Example: a roll
     * of 60 falls in the 4-6 band.
     */
    private int rollDie() {
        int roll = engine.rollRange(1, 100);
        int die;
        if (roll <= 25) {
            die = engine.rollRange(1, 3);
        } else if (roll > 25 && roll <= 50) {
            die = engine.rollRange(7, 9);
        } else if (roll > 50 && roll <= 95) {
            die = engine.rollRange(4, 6);
        } else {
            die = engine.rollRange(10, 12);
        }
        return die;
    }


    /**
     * Leaves the new unit's skills in util.textRows as {id, level} pairs, the result type's fixed
     * skills first, and returns 6 minus the fixed count plus the number of distinct fixed skills
     * found on the two sources.
     */
    private int buildMergeList(int indexA, int indexB, int outcomeTile) {
        // Combine skill lists from both source units and deduplicate them.
        // Skills fixed by the result keep the higher level of the two sources;
        // the remaining slots are filled at random from the other skills.
        int countA = 0;
        // matchedB collects the other skills (room for 10) and matchedA those the result type
        // fixes (room for 6); countA counts matchedB and countB counts matchedA.
        util.matchedB = new byte[10][2];
        Unit a = (Unit) engine.battle.roster.elementAt(indexA);
        Unit b = (Unit) engine.battle.roster.elementAt(indexB);
        int countB = 0;
        util.matchedA = new byte[6][2];

        for (int i = 0; i < a.skills.length; ++i) {
            // Empty rows (id 0) and rows whose [2] is 10 or more are left out.
            if (a.skills[i][0] != 0 && a.skills[i][2] < 10) {
                if (isFixedSkill(a.skills[i][0], outcomeTile)) {
                    util.matchedA[countB][0] = a.skills[i][0];
                    util.matchedA[countB][1] = a.skills[i][1];
                    ++countB;
                } else {
                    util.matchedB[countA][0] = a.skills[i][0];
                    util.matchedB[countA][1] = a.skills[i][1];
                    ++countA;
                }
            }
        }

        // When both indexes name the same unit, its skills are taken once.
        if (indexA != indexB) {
            for (int ia = 0; ia < b.skills.length; ++ia) {
                if (b.skills[ia][0] != 0 && b.skills[ia][2] < 10) {
                    if (isFixedSkill(b.skills[ia][0], outcomeTile)) {
                        boolean unique = true;
                        // A skill already collected keeps the higher level of the two units.
                        for (int ib = 0; ib < countB; ++ib) {
                            if (util.matchedA[ib][0] == b.skills[ia][0]) {
                                if (b.skills[ia][1] > util.matchedA[ib][1]) {
                                    util.matchedA[ib][1] = b.skills[ia][1];
                                }
                                unique = false;
                                break;
                            }
                        }
                        if (unique) {
                            util.matchedA[countB][0] = b.skills[ia][0];
                            util.matchedA[countB][1] = b.skills[ia][1];
                            ++countB;
                        }
                    } else {
                        boolean unique = true;
                        for (int ic = 0; ic < countA; ++ic) {
                            if (util.matchedB[ic][0] == b.skills[ia][0]) {
                                if (b.skills[ia][1] > util.matchedB[ic][1]) {
                                    util.matchedB[ic][1] = b.skills[ia][1];
                                }
                                unique = false;
                                break;
                            }
                        }
                        if (unique) {
                            util.matchedB[countA][0] = b.skills[ia][0];
                            util.matchedB[countA][1] = b.skills[ia][1];
                            ++countA;
                        }
                    }
                }
            }
        }

        int fixedCount = 0;
        util.textRows.removeAllElements();
        String[] cellValue = {""};
        // Column 9 of the result type's unitTable row lists its fixed skills separated by '/'; a
        // part may carry a '%' suffix, and only the number before it is used.
        GameCore.readField(engine.core.unitTable, outcomeTile, 9, 0, cellValue, false);
        if (!cellValue[0].equals("")) {
            String[] parts = GameCore.split(cellValue[0], '/');
            for (int k = 0; k < parts.length; ++k) {
                int floor = 0;
                byte skillId;
                try {
                    skillId = (byte) Integer.parseInt(parts[k]);
                } catch (Exception ex) {
                    skillId = (byte) Integer.parseInt(GameCore.split(parts[k], '%')[0]);
                }

                byte[] skillCandidate = new byte[2];
                skillCandidate[0] = skillId;
                skillCandidate[1] = 1;
                // A fixed skill starts at level 1 unless a source unit had it, in which case it
                // takes the merged level found above.
                for (int i = 0; i < countB; ++i) {
                    if (util.matchedA[i][0] == skillId) {
                        skillCandidate[1] = util.matchedA[i][1];
                        break;
                    }
                }
                util.textRows.addElement(skillCandidate);
            }
            fixedCount = parts.length;
        }

        // Example: 2 fixed skills, 3 distinct fixed skills on the sources and 5 other skills give
        // textRows 2 fixed rows plus 4 random ones, and a return value of 6 - 2 + 3 = 7.
        int maxSize = 6 - fixedCount + countB;
        Vector temp = new Vector();
        for (int ia = 0; ia < countA; ++ia) {
            temp.addElement(util.matchedB[ia]);
        }

        // Picks without replacement: each draw removes its row from temp, so no skill is given
        // twice and the loop stops early when temp runs out.
        for (int i = 0; i < 6 - fixedCount && temp.size() != 0; ++i) {
            int idx = engine.rollRange(0, temp.size() - 1);
            byte[] chosen = new byte[2];
            chosen[0] = ((byte[]) temp.elementAt(idx))[0];
            chosen[1] = ((byte[]) temp.elementAt(idx))[1];
            util.textRows.addElement(chosen);
            temp.removeElementAt(idx);
        }

        return maxSize;
    }


    /**
     * Re-reads column 9 of the result type on each call; buildMergeList calls it once per source
     * skill.
     */
    private boolean isFixedSkill(byte skillId, int outcomeTile) {
        String[] rowText = {""};
        GameCore.readField(engine.core.unitTable, outcomeTile, 9, 0, rowText, false);
        if (!(rowText[0]).equals("")) {
            String[] menuItems = GameCore.split(rowText[0], '/');

            for (int i = 0; i < menuItems.length; ++i) {
                if (Integer.parseInt(GameCore.split(menuItems[i], '%')[0]) == skillId) {
                    return true;
                }
            }
        }

        return false;
    }


    private boolean collectMatches(byte unitIndex, int recipeIndex) {
        // Fills matchList with the recipes the unit can take part in (recipeIndex < 0)
        // or checks whether the two units form a recipe (recipeIndex >= 0).
        boolean found = false;
        // A unit's type is stats[20]; a recipe row names two source types in columns 0 and 1, in
        // either order, and the result in column 2.
        Unit base = (Unit) engine.battle.roster.elementAt(unitIndex);
        if (recipeIndex < 0) {
            for (int i = 0; i < util.recipes.size(); ++i) {
                int colA = GameCore.readField(util.recipes, i, 0, 0, null, false);
                int colB = GameCore.readField(util.recipes, i, 1, 0, null, false);
                int result = GameCore.readField(util.recipes, i, 2, 0, null, false);
                // The stored row is {recipe row, the other source type, result type}; pageIndex in
                // routeKey steps through these rows.
                if (base.stats[20] == colA) {
                    byte[] row = new byte[3];
                    row[0] = (byte) i;
                    row[1] = (byte) colB;
                    row[2] = (byte) result;
                    matchList.addElement(row);
                    found = true;
                } else if (base.stats[20] == colB) {
                    byte[] row = new byte[3];
                    row[0] = (byte) i;
                    row[1] = (byte) colA;
                    row[2] = (byte) result;
                    matchList.addElement(row);
                    found = true;
                }
            }
        } else {
            Unit partner = (Unit) engine.battle.roster.elementAt(recipeIndex);

            for (int i = 0; i < util.recipes.size(); ++i) {
                int colA = GameCore.readField(util.recipes, i, 0, 0, null, false);
                int colB = GameCore.readField(util.recipes, i, 1, 0, null, false);
                if (base.stats[20] == colA) {
                    if (partner.stats[20] == colB) {
                        // The matching recipe row is left in dirtyFlag for the caller.
                        dirtyFlag = (byte) i;
                        return true;
                    }
                } else if (base.stats[20] == colB && partner.stats[20] == colA) {
                    dirtyFlag = (byte) i;
                    return true;
                }
            }
        }

        return found;
    }


    /**
     * Left and right step the grid cursor by one and wrap at both ends.
     */
    protected void moveCursor(int key) {
        switch (key) {
            case -3:
            case 52:
                --listIndex;
                // During the partner step the cursor skips the first unit (anchorIndex) so a unit
                // cannot pair with itself; the check runs before and after the wrap. Example: 4
                // entries, anchor 3, cursor 0: left gives -1, wraps to 3, then skips to 2.
                if (subState == 2 && listIndex == anchorIndex) {
                    --listIndex;
                }

                if (listIndex < 0) {
                    listIndex = (byte) (entries.size() - 1);
                }

                if (subState == 2 && listIndex == anchorIndex) {
                    --listIndex;
                }
                break;
            case -4:
            case 54:
                // Example: 4 entries, anchor 3, cursor 2: right gives 3, skips to 4, then wraps to
                // 0.
                ++listIndex;
                if (subState == 2 && listIndex == anchorIndex) {
                    ++listIndex;
                }

                if (listIndex >= entries.size()) {
                    listIndex = 0;
                }

                if (subState == 2 && listIndex == anchorIndex) {
                    ++listIndex;
                }
                break;
            // Up and down jump by gridColumns (2 on 128-wide screens, otherwise 3, set by
            // setupRosterGrid), but only before the partner step. Up past the top wraps to the
            // last entry. Down past the end stops on it: 7 entries, step 3, cursor 5 gives 6.
            case -1:
            case 50:
                if (subState < 2) {
                    listIndex -= gridColumns;
                }

                if (listIndex < 0) {
                    listIndex = (byte) (entries.size() - 1);
                }
                break;
            case -2:
            case 56:
                if (subState < 2) {
                    listIndex += gridColumns;
                }

                if (listIndex >= entries.size()) {
                    listIndex = (byte) (entries.size() - 1);
                }
                break;
            default:
                break;
        }

    }


    /**
     * Arrow keys for phase 1, routed by screen; every path ends with a repaint.
     */
    protected void routeKey(int key) {
        if (screenState == 18) {
            subCursor = (byte) GameCore.stepIndex(subCursor, 2, key, 6);
        } else if (screenState == 19) {
            util.scrollPos = GameCore.stepIndex(util.scrollPos, util.scrollMax, key, 2);
        } else if (screenState == 20) {
            scrollUp(entries, key);
        } else if (screenState == 4) {
            moveCursor(key);
        } else if (screenState == 3) {
            if (subState == 0 || subState == 2) {
                moveCursor(key);
            }

            // At fusion step 1 up and down page through matchList with wrap; left and right do
            // nothing.
            if (subState == 1) {
                if (key != -1 && key != 50) {
                    if (key == -2 || key == 56) {
                        ++pageIndex;
                        if (pageIndex >= matchList.size()) {
                            pageIndex = 0;
                        }
                    }
                } else {
                    --pageIndex;
                    if (pageIndex < 0) {
                        pageIndex = (byte) (matchList.size() - 1);
                    }
                }
            }
        } else if (key != -3 && key != -4 && key != 52 && key != 54) {
            if (screenState != 3) {
                scrollUp(entries, key);
                util.repaint();
            }
        } else {
            // Buy lists 0 and 1 switch to their sell lists (8 or 9 from open) and fill them with
            // populateLists for the new screen number.
            if (screenState < 2) {
                byte temp = screenState;
                screenState = previousState;
                previousState = temp;
                dirtyFlag = 1;
                populateLists(screenState, 0);
            } else if (screenState >= 6) {
                if (subState == 0) {
                    byte temp = screenState;
                    screenState = previousState;
                    previousState = temp;
                    enterMenu(engine.shopId);
                    dirtyFlag = 0;
                    if (screenState >= 14) {
                        dirtyFlag = 1;
                    }
                }
            } else if (screenState == 2) {
                dirtyFlag = 1;
                byte temp = screenState;
                screenState = previousState;
                previousState = temp;
                clearSelection();
                fillRoster();
            } else if (screenState == 10) {
                dirtyFlag = 0;
                byte temp = screenState;
                screenState = previousState;
                previousState = temp;
                enterMenu(engine.shopId);
            }

            util.repaint();
        }

        util.repaint();
    }


    /**
     * Moves cursorIndex with up and down and keeps it inside the window of visibleRows rows from
     * scrollOffset, wrapping at both ends; each move also clears the loader's shake timer and
     * count and actionCode. Example with 5 rows and 3 visible: down from 2 gives offset 1, down
     * from 4 wraps to row 0 at offset 0, up from 0 lands on row 4 at offset 2. Down needs at least
     * two rows.
     */
    void scrollUp(Vector v, int key) {
        if (key != 50 && key != -1) {
            if ((key == 56 || key == -2) && v.size() > 1) {
                ++cursorIndex;
                util.loader.shakeTimer = 0;
                util.loader.shakeCount = 0;
                actionCode = 0;
                if (cursorIndex > v.size() - 1) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                }

                if (cursorIndex >= visibleRows + scrollOffset) {
                    ++scrollOffset;
                }

                if (v.size() > visibleRows) {
                    if (scrollOffset > v.size() - visibleRows) {
                        scrollOffset = (byte) (v.size() - visibleRows);
                    }
                } else {
                    scrollOffset = 0;
                }
            }
        } else {
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = (short) (v.size() - 1);
                scrollOffset = (byte) (v.size() - visibleRows);
            }

            if (cursorIndex - scrollOffset < 0) {
                --scrollOffset;
            }

            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            util.loader.shakeTimer = 0;
            util.loader.shakeCount = 0;
            actionCode = 0;
        }

    }


    /**
     * Scrolls without a cursor: up lowers scrollOffset to no less than 0, down raises it while it
     * stays below the list size.
     */
    void scrollDown(Vector v, int key) {
        switch (key) {
            case 50:
            case -1:
                --scrollOffset;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                util.loader.shakeTimer = 0;
                util.loader.shakeCount = 0;
                break;
            case 56:
            case -2:
                if (v.size() > 1) {
                    ++scrollOffset;
                    if (scrollOffset >= v.size()) {
                        --scrollOffset;
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * listId 8 copies engine.battle.itemList, all rows when max is 0, else rows whose [1] is max -
     * 1 (max 3 keeps [1] equal to 2); any other id copies the stock rows whose count [2] is above
     * 0.
     */
    void populateLists(int listId, int max) {
        clearSelection();
        if (listId == 8) {
            if (max == 0) {
                for (int i = 0; i < engine.battle.itemList.size(); ++i) {
                    entries.addElement(engine.battle.itemList.elementAt(i));
                }
            } else {
                for (int i = 0; i < engine.battle.itemList.size(); ++i) {
                    if (((byte[]) engine.battle.itemList.elementAt(i))[1] == max - 1) {
                        entries.addElement(engine.battle.itemList.elementAt(i));
                    }
                }
            }
        } else {
            for (int i = 0; i < engine.battle.stockRows.length; ++i) {
                if (engine.battle.stockRows[i][2] > 0) {
                    entries.addElement(engine.battle.stockRows[i]);
                }
            }
        }

    }

    /**
     * Closes the screen. Phase 0 makes handleInput ignore keys, and engine.views is emptied rather
     * than set to null, so the null check in handleInput still passes.
     */
    void leaveScreen() {
        util.reloadNeeded = false;
        util.repaint();

        engine.setLayer(0, util.pane, true);
        scrollOffset = 0;
        cursorIndex = 0;
        nextState = -1;
        previousState = 0;
        phase = 0;
        engine.views.removeAllElements();
        util.spriteSet = 1;
        engine.menuKind = 0;
    }


    /**
     * Gives each util.party member whose level is below engine.battle.threshold the whole
     * totalGain as experience and one levelUp(1), then closes the result through startRound.
     */
    protected void updateUnits() {

        for (int i = 0; i < util.party.size(); ++i) {
            Unit unit = (Unit) util.party.elementAt(i);
            if (unit.stats[5] < engine.battle.threshold) {
                unit.exp[0] += totalGain;
                unit.levelUp(1);
            }
        }

        startRound();
        clearSelection();
    }


    /**
     * Confirm on the battle command grid. engine.boxX above 5 uses one set of commands (skills,
     * defend, items, switch, exit, escape) and any other value a second set (attack, skills, buy
     * list, exit, unit defends).
     */
    protected void handleSelect() {
        touchCount = 0;
        if (engine.boxX > 5) {
            switch (engine.menuCursor) {
                case 0:
                    selectedTile = 0;
                    previewKind = 0;
                    engine.screenMode = 4;
                    setupMap(engine.screenMode);
                    // Restores the tab, scroll and cursor the player skill list had when last
                    // left, as kept by handleNav and key 0.
                    anchorIndex = savedSelection[0];
                    fillSkillTab(anchorIndex);
                    scrollOffset = savedSelection[1];
                    cursorIndex = (short) savedSelection[2];
                    break;
                case 1:
                    engine.heroDefending = true;
                    engine.transition = 1;
                    engine.menuCursor = 0;
                    engine.screenMode = -1;
                    break;
                case 2:
                    engine.screenMode = 5;
                    setupMap(engine.screenMode);
                    break;
                case 3:
                    engine.screenMode = 6;
                    setupMap(engine.screenMode);
                    break;
                case 4:
                    engine.menuCursor = 0;
                    exitToMap();
                    break;
                case 5:
                    engine.menuCursor = 0;
                    tryEscape();
                    break;
                default:
                    break;
            }
        } else {
            switch (engine.menuCursor) {
                case 0:
                    previewKind = 1;
                    selectedTile = 1;
                    // Attack: selectedTile 1 makes confirm in mode 8 call queueAttack instead of
                    // storing a skill.
                    pickFirstFree();
                    engine.screenMode = 8;
                    break;
                case 1:
                    previewKind = 0;
                    selectedTile = 0;
                    engine.screenMode = 4;
                    setupMap(engine.screenMode);
                    // Each engine.boxX up to 5 has its own scroll/cursor pair in savedSelection;
                    // boxX 4 reads [6] and [7].
                    scrollOffset = savedSelection[(engine.boxX - 3) * 2 + 4];
                    cursorIndex = (short) savedSelection[(engine.boxX - 3) * 2 + 4 + 1];
                    break;
                case 2:
                    engine.screenMode = 3;
                    dirtyFlag = 1;
                    clearSelection();
                    // Buyable items are type 4 (column 1) with bit 5 of column 7 set, e.g. a
                    // column 7 value of 32 or 33; rows are {id, column 6, type}.
                    for (int i = 1; i < engine.core.itemTable.size(); ++i) {
                        int b = GameCore.readField(util.itemTable, i, 7, 0, null, false);
                        if (GameCore.readField(util.itemTable, i, 1, 0, null, false) == 4 && (b >> 5 & 1) == 1) {
                            byte[] row = new byte[3];
                            row[0] = (byte) i;
                            row[1] = (byte) GameCore.readField(util.itemTable, i, 6, 0, null, false);
                            row[2] = (byte) GameCore.readField(util.itemTable, i, 1, 0, null, false);
                            entries.addElement(row);
                        }
                    }
                    // Example: areaHeight 240, rowHeight 38, paddingTop 6, fontHeight 12 and
                    // framePadding 8 give 144 / 14 = 10 rows.
                    visibleRows = (short) ((areaHeight - rowHeight - 18 - paddingTop - util.fontHeight - framePadding * 2 - 6) / (util.fontHeight + 2));
                    break;
                case 3:
                    exitToMap();
                    engine.menuCursor = 0;
                    break;
                case 4: {
                    // The selected area's [2] is a roster index; that unit is marked defending
                    // before the menu closes.
                    int b = ((int[]) engine.areas.elementAt(engine.selectedArea))[2];
                    ((Unit) engine.battle.roster.elementAt(b)).defending = true;
                    exitToMap();
                    engine.menuCursor = 0;
                    break;
                }
                default:
                    break;
            }
        }

    }


    /**
     * Queues a plain attack for the unit named by the selected area's [1]: slot -2 marks the
     * action, the target position is the chosen enemy's attrs[22], and the menu state is reset.
     */
    protected void queueAttack() {
        currentText = "";
        engine.screenMode = -1;
        Unit u = util.loader.findUnit(((int[]) engine.areas.elementAt(engine.selectedArea))[1], engine.battle);
        u.slot = -2;
        byte[] all = u.actionRow(u);
        engine.targetPosition = (byte) ((Unit) engine.enemyField.roster.elementAt(selectedItem)).attrs[22];
        u.store(u.slot, engine.targetPosition, all);
        selectMode = 0;
        engine.menuCursor = 0;
        selectedItem = 0;
        clearSelection();
    }


    /**
     * Leaves the battle menu with screen mode -1 and transition 1, the same pair set by a failed
     * escape and by defending.
     */
    protected void exitToMap() {
        engine.screenMode = -1;
        engine.transition = 1;
    }


    /**
     * Keys for phase 2: back goes through handleBack, confirm acts on screenState, arrows go to
     * handleCommandNav, and key 0 cycles the skill tab on screen 10.
     */
    protected void handleCommandKey(int key, int repeatCount) {
        nextState = 2;
        switch (key) {
            case -7:
                handleBack(key);
                break;
            case -6:
            case -5:
            case 53:
                switch (screenState) {
                    case 0:
                        enterSelectedMenu();
                        break;
                    case 1:
                        // The player's own equipment list, category 0.
                        screenState = 9;
                        previewKind = 0;
                        fillEquipList(previewKind);
                        break;
                    case 2:
                        // The unit screen; menuCursor keeps the grid position so handleBack on 11
                        // and a swap on 12 can restore it.
                        screenState = 11;
                        previewKind = 1;
                        engine.menuCursor = listIndex;
                        break;
                    case 3:
                        switch (anchorIndex) {
                            case 0:
                                if (entries.size() == 0) {
                                    util.repaint();
                                    break;
                                }
                                // canUseHere shows its own message on refusal; on success the list
                                // position is saved in actionIndex and savedIndex for
                                // returnToItemList.
                                if (canUseHere((byte[]) entries.elementAt(cursorIndex))) {
                                    selectedItem = ((byte[]) entries.elementAt(cursorIndex))[0];
                                    actionIndex = scrollOffset;
                                    savedIndex = (byte) cursorIndex;
                                    screenState = 13;
                                    clearSelection();
                                    setupRosterGrid();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Only entries whose [1] is above 0 open the full-screen preview; confirm
                        // or back on 15 sets originY and areaHeight back to 18 and screenHeight -
                        // 18.
                        if (((byte[]) entries.elementAt(cursorIndex))[1] > 0) {
                            playItemPreview();
                            originY = 0;
                            areaHeight = GameCore.screenHeight;
                            screenState = 15;
                        }
                        break;
                    case 5:
                        resetMenu();
                        break;
                    case 6:
                        if (subState > 0) {
                            subState = 0;
                            break;
                        }
                        // Option 0 applies the settings at once, forcing util.limits[0] to at
                        // least 1; options 1 and 2 open page actionIndex + 1.
                        if (actionIndex == 0) {
                            if (util.limits[0] == 0) {
                                util.limits[0] = 1;
                            }
                            util.applySettings(true);
                            break;
                        }
                        subState = (byte) (actionIndex + 1);
                        break;
                    case 9:
                        if (entries.size() == 0) {
                            break;
                        }
                        equipSelected();
                        break;
                    case 10:
                        upgradeSelected(0);
                        break;
                    case 11:
                        confirmUnitTab();
                        break;
                    case 12:
                        // Confirming another unit swaps the two roster slots and returns to the
                        // grid on the first unit's old slot; confirming the same unit goes back to
                        // screen 11.
                        if (cursorIndex != engine.menuCursor) {
                            Unit first = (Unit) engine.battle.roster.elementAt(engine.menuCursor);
                            Unit second = (Unit) engine.battle.roster.elementAt(cursorIndex);
                            engine.battle.roster.setElementAt(second, engine.menuCursor);
                            engine.battle.roster.setElementAt(first, cursorIndex);
                            screenState = 2;
                            clearSelection();
                            setupRosterGrid();
                            listIndex = engine.menuCursor;
                            break;
                        }
                        screenState = 11;
                        break;
                    case 13:
                        // selectedTile 0 applies the item to the unit. selectedTile 1, set by
                        // canUseHere for term 7, goes on to the skill removal list.
                        if (selectedTile == 0) {
                            Unit u = (Unit) engine.battle.roster.elementAt(listIndex);
                            int kind = GameCore.readField(util.itemTable, selectedItem, 2, 0, null, false);
                            int amount = GameCore.readField(util.itemTable, selectedItem, 4, 0, null, false);
                            // One item leaves stock before the effect, whatever its kind.
                            engine.battle.changeStock(selectedItem, 4, -1);
                            String prefix = "";
                            String text;
                            // Column 2 of the item row is its kind and column 4 its amount: kind 1
                            // raises attrs[4], 2 raises attrs[5], 3 raises both, any other kind
                            // fills both to attrs[6] and attrs[7].
                            if (kind == 1) {
                                text = prefix + engine.messages[168] + engine.messages[169] + ':' + amount + '!';
                                u.attrs[4] += amount;
                            } else if (kind == 2) {
                                text = prefix + engine.messages[168] + engine.messages[170] + ':' + amount + '!';
                                u.attrs[5] += amount;
                            } else if (kind == 3) {
                                String first = prefix + engine.messages[168] + engine.messages[169] + ':' + amount + '!' + engine.suffix;
                                text = first + engine.messages[168] + engine.messages[170] + ':' + amount + '!';
                                u.attrs[4] += amount;
                                u.attrs[5] += amount;
                            } else {
                                u.attrs[4] = u.attrs[6];
                                u.attrs[5] = u.attrs[7];
                                text = prefix + engine.messages[169] + engine.messages[179] + engine.messages[170] + engine.messages[171];
                            }
                            // Both values are capped at their maxima: attrs[4] 30 with maximum 50
                            // and amount 40 ends at 50.
                            if (u.attrs[4] > u.attrs[6]) {
                                u.attrs[4] = u.attrs[6];
                            }
                            if (u.attrs[5] > u.attrs[7]) {
                                u.attrs[5] = u.attrs[7];
                            }
                            Dialog.getInstance(engine).showMessage(text, null, 2);
                            returnToItemList();
                            break;
                        }
                        engine.menuCursor = listIndex;
                        fillUnitSkills(listIndex);
                        screenState = 14;
                        break;
                    case 14: {
                        if (entries.size() == 0 || !Dialog.getInstance(engine).showConfirm(engine.messages[178], 2)) {
                            break;
                        }
                        engine.battle.changeStock(selectedItem, 4, -1);
                        // fillUnitSkills put the unit's own rows into entries, so zeroing [0] and
                        // [1] of that row removes the skill from the unit as well as from the
                        // list.
                        byte skillId = ((byte[]) entries.elementAt(cursorIndex))[0];
                        ((byte[]) entries.elementAt(cursorIndex))[0] = 0;
                        ((byte[]) entries.elementAt(cursorIndex))[1] = 0;
                        entries.removeElementAt(cursorIndex);
                        // Stepping cursor and scroll back one keeps the cursor on a real row after
                        // the removal; both stop at 0.
                        cursorIndex--;
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }
                        String[] skillName = {""};
                        GameCore.readField(util.skillTable, skillId, 0, 0, skillName, false);
                        Dialog.getInstance(engine).showMessage(skillName[0] + engine.messages[180], null, 2);
                        returnToItemList();
                        break;
                    }
                    case 15: {
                        originY = 18;
                        areaHeight = GameCore.screenHeight - originY;
                        screenState = 4;
                        engine.core.releaseFrames(util.previewFrames, 2);
                        break;
                    }
                    default:
                        break;
                }
                util.repaint();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                handleCommandNav(key);
                break;
            case 48:
                // Key 0 on the skill list cycles tabs 0, 1, 2 and refills it.
                if (screenState == 10) {
                    anchorIndex++;
                    if (anchorIndex > 2) {
                        anchorIndex = 0;
                    }
                    fillSkillTab(anchorIndex);
                }
                util.repaint();
                break;
            default:
                break;
        }
        engine.redrawFlags |= 1;
    }


    /**
     * dirtyFlag is the tab of the unit screen, cycled by left and right in handleCommandNav. Tab 0
     * spends points or opens the swap list, 1 opens the equipment list, 2 upgrades skills from
     * supplyB.
     */
    private void confirmUnitTab() {
        Unit u = (Unit) engine.battle.roster.elementAt(listIndex);
        if (dirtyFlag == 0) {
            // anchorIndex 0 on tab 0 opens the swap list (screen 12) with the whole roster; any
            // other row spends one attrs[21] point to raise stats[59 + anchorIndex] and recompute
            // the unit's stats.
            if (anchorIndex == 0) {
                screenState = 12;
                clearSelection();
                for (int i = 0; i < engine.battle.roster.size(); i++) {
                    Unit other = (Unit) engine.battle.roster.elementAt(i);
                    entries.addElement(other);
                }
            } else if (u.attrs[21] > 0) {
                u.stats[59 + anchorIndex]++;
                u.refreshStats(1, 0);
                u.attrs[21]--;
            }
        } else if (dirtyFlag == 1) {
            // Tab 1: anchorIndex picks the slot, passed on as equipment category anchorIndex + 1.
            screenState = 9;
            previewKind = (byte) (anchorIndex + 1);
            fillEquipList(previewKind);
        } else {
            upgradeSelected(1);
        }
    }


    private void equipSelected() {
        // Column 2 of the equipment row is the level needed; the wearer's stats[5] must reach it,
        // or message 205 is shown.
        int required = GameCore.readField(util.equipTable, ((byte[]) entries.elementAt(cursorIndex))[0], 2, 0, null, false);
        if (previewKind == 0) {
            if (engine.battle.stats[5] < required) {
                Dialog.getInstance(engine).showMessage(engine.messages[205], null, 2);
            } else {
                // An item already worn goes back to stock before the new one is worn, and one of
                // the new item leaves stock.
                if (engine.battle.stats[14] > 0) {
                    engine.battle.changeStock(engine.battle.stats[14], 10, 1);
                    engine.battle.stats[14] = ((byte[]) entries.elementAt(cursorIndex))[0];
                } else {
                    engine.battle.stats[14] = ((byte[]) entries.elementAt(cursorIndex))[0];
                }
                engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], 0, -1);
                clearSelection();
                screenState = 1;
                engine.battle.refreshStats(0, 1);
            }
        } else {
            Unit u = (Unit) engine.battle.roster.elementAt(listIndex);
            if (u.stats[5] < required) {
                Dialog.getInstance(engine).showMessage(engine.messages[205], null, 2);
            } else {
                // Unit slots are stats[14 + anchorIndex], with anchorIndex the slot chosen on tab
                // 1.
                if (u.stats[14 + anchorIndex] > 0) {
                    engine.battle.changeStock(u.stats[14 + anchorIndex], 10, 1);
                    u.stats[14 + anchorIndex] = ((byte[]) entries.elementAt(cursorIndex))[0];
                } else {
                    u.stats[14 + anchorIndex] = ((byte[]) entries.elementAt(cursorIndex))[0];
                }
                engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], 0, -1);
                clearSelection();
                screenState = 11;
                u.refreshStats(1, 0);
            }
        }
    }


    /**
     * Back key for phase 2: each screen returns to the one it was opened from, restoring saved
     * cursors where they were kept; screen 0 closes the whole screen.
     */
    private void handleBack(int key) {
        switch (screenState) {
            case 0:
                leaveScreen();
                break;
            case 1:
            case 4:
            case 5:
                resetMenu();
                break;
            case 2:
                switch (actionIndex) {
                    case 0:
                        resetMenu();
                        break;
                    case 1:
                        actionIndex = 2;
                        touchCount = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        resetMenu();
                        break;
                    case 1:
                        subState--;
                        clearSelection();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (subState) {
                    case 0:
                        resetMenu();
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (subState != 2) {
                            subState = 0;
                            util.scrollPos = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (subState) {
                    case 0:
                        // With util.reloadNeeded set, back on the options root closes the whole
                        // screen instead of returning to the main list.
                        if (util.reloadNeeded) {
                            leaveScreen();
                            break;
                        }
                        resetMenu();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        fillOptionMenu();
                        subState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                if (previewKind == 0) {
                    screenState = 1;
                    clearSelection();
                    break;
                }
                screenState = 11;
                clearSelection();
                break;
            case 10:
                resetMenu();
                break;
            case 11:
                screenState = 2;
                clearSelection();
                setupRosterGrid();
                listIndex = engine.menuCursor;
                break;
            case 12:
                screenState = 11;
                break;
            case 13:
                // Back from choosing a unit returns to item tab 0 at the saved scroll and cursor.
                anchorIndex = 0;
                selectSlot(anchorIndex, 0);
                scrollOffset = actionIndex;
                cursorIndex = (short) savedIndex;
                screenState = 3;
                break;
            case 14:
                clearSelection();
                setupRosterGrid();
                listIndex = engine.menuCursor;
                screenState = 13;
                break;
            case 15: {
                originY = 18;
                areaHeight = GameCore.screenHeight - originY;
                scrollOffset = 0;
                screenState = 4;
                cursorIndex = 0;
                engine.core.releaseFrames(util.previewFrames, 2);
                break;
            }
            default:
                break;
        }
        util.repaint();
    }


    /**
     * Frame id from unitTable column 16 of the entry under cursorIndex; message 96 is shown before
     * the load, which runs with drawing off.
     */
    private void playItemPreview() {
        util.previewFrames.removeAllElements();
        Dialog.getInstance(engine).showMessage(engine.messages[96], null, 10);
        byte frameId = (byte) GameCore.readField(engine.core.unitTable, ((byte[]) entries.elementAt(cursorIndex))[0], 16, 0, null, false);
        engine.core.drawing = false;
        engine.core.loadFrames(frameId, util.previewFrames, true);
        engine.core.drawing = true;
    }


    private void returnToItemList() {
        anchorIndex = 0;
        selectSlot(anchorIndex, 0);
        scrollOffset = actionIndex;
        cursorIndex = (short) savedIndex;
        // Using up the last of an item shortens the list, so a saved cursor past the end starts
        // from the top.
        if (cursorIndex >= entries.size()) {
            scrollOffset = 0;
            cursorIndex = 0;
        }
        screenState = 3;
    }


    private void upgradeSelected(int pool) {
        // Rows whose [5] is 1 to 13 can never be upgraded. Pool 1 skips the canUpgradeSkill test but
        // still keeps the level limit of 5 and refuses rows whose [21] is 1.
        if (((byte[]) entries.elementAt(cursorIndex))[5] >= 1 && ((byte[]) entries.elementAt(cursorIndex))[5] <= 13) {
            Dialog.getInstance(engine).showMessage(engine.messages[148], null, 2);
            return;
        }
        if (!util.loader.canUpgradeSkill((byte[]) entries.elementAt(cursorIndex)) && pool != 1) {
            Dialog.getInstance(engine).showMessage(engine.messages[146], null, 2);
        } else {
            // The cost comes from engine.battle.upgradeCost with the row's level [1] and column 8
            // of its skillTable row; the supply must be strictly greater, so a cost of 30 needs
            // 31.
            int base = GameCore.readField(engine.core.skillTable, ((byte[]) entries.elementAt(cursorIndex))[0], 8, 0, null, false);
            byte level = ((byte[]) entries.elementAt(cursorIndex))[1];
            int cost = engine.battle.upgradeCost(level, base);
            if (level < 5) {
                if (pool == 0) {
                    if (Player.supplyA > cost) {
                        Player.supplyA -= cost;
                        // actionCode 12 is set on success; scrollUp clears it on the next move.
                        actionCode = 12;
                        ((byte[]) entries.elementAt(cursorIndex))[1]++;
                    } else {
                        Dialog.getInstance(engine).showMessage(engine.messages[147], null, 2);
                    }
                } else if (((byte[]) entries.elementAt(cursorIndex))[21] != 1) {
                    if (Player.supplyB > cost) {
                        Player.supplyB -= cost;
                        actionCode = 12;
                        ((byte[]) entries.elementAt(cursorIndex))[1]++;
                    } else {
                        Dialog.getInstance(engine).showMessage(engine.messages[147], null, 2);
                    }
                } else {
                    Dialog.getInstance(engine).showMessage(engine.messages[148], null, 2);
                }
            } else {
                Dialog.getInstance(engine).showMessage(engine.messages[145], null, 2);
            }
        }
    }


    private void fillEquipList(byte category) {
        clearSelection();
        // Example: areaHeight 240, rowHeight 38, framePadding 8 and fontHeight 12 give (240 - 18 -
        // 38 - 8 - 12 - 8 - 2 - 4) / 14 = 10 rows.
        visibleRows = (short) ((areaHeight - 18 - rowHeight - framePadding - util.fontHeight - framePadding - 2 - framePadding / 2) / (util.fontHeight + 2));
        // Category 0 lists items whose [1] is 10; categories 1 to 3 list [1] equal to category -
        // 1; any other category, such as 4, lists [1] equal to 3 or 11.
        if (category == 0) {
            for (int i = 0; i < engine.battle.itemList.size(); i++) {
                if (((byte[]) engine.battle.itemList.elementAt(i))[1] == 10) {
                    entries.addElement(engine.battle.itemList.elementAt(i));
                }
            }
        } else if (category != 1 && category != 2 && category != 3) {
            for (int i = 0; i < engine.battle.itemList.size(); i++) {
                if (((byte[]) engine.battle.itemList.elementAt(i))[1] == category - 1
                        || ((byte[]) engine.battle.itemList.elementAt(i))[1] == 11) {
                    entries.addElement(engine.battle.itemList.elementAt(i));
                }
            }
        } else {
            for (int i = 0; i < engine.battle.itemList.size(); i++) {
                if (((byte[]) engine.battle.itemList.elementAt(i))[1] == category - 1) {
                    entries.addElement(engine.battle.itemList.elementAt(i));
                }
            }
        }
    }


    /**
     * Arrow keys for phase 2, routed by screen; every path ends with a repaint.
     */
    protected void handleCommandNav(int key) {
        switch (screenState) {
            case 0:
                if (key != 50 && key != -1) {
                    if (key != 56 && key != -2) {
                        break;
                    }
                    // subCursor runs 0 to subCount and skips subCount - 1. With subCount 7: down
                    // from 5 gives 6, skipped to 7, and down from 7 wraps to 0; up from 0 gives 7
                    // and up from 7 skips 6 to reach 5.
                    subCursor++;
                    if (subCursor == subCount - 1) {
                        subCursor++;
                    }
                    if (subCursor >= subCount + 1) {
                        subCursor = 0;
                    }
                    break;
                }
                subCursor--;
                if (subCursor == subCount - 1) {
                    subCursor--;
                }
                if (subCursor < 0) {
                    subCursor = subCount;
                }
                break;
            case 1:
                // Left or right on the player equipment screen opens skill tab screen 10 at tab 0;
                // left or right there comes back.
                if (dirtyFlag == 0 && (key == -4 || key == 54 || key == 52 || key == -3)) {
                    dirtyFlag = 1;
                    screenState = 10;
                    anchorIndex = 0;
                    fillSkillTab(anchorIndex);
                }
                break;
            case 2:
                moveCursor(key);
                break;
            case 3:
                // Left and right toggle the item list between tab 0 (stock) and tab 1 (itemList),
                // refilled by selectSlot; scrollUp then only acts on up and down.
                if (key != 52 && key != -3) {
                    if (key == 54 || key == -4) {
                        anchorIndex++;
                        if (anchorIndex > 1) {
                            anchorIndex = 0;
                        }
                        selectSlot(anchorIndex, 0);
                    }
                } else {
                    anchorIndex--;
                    if (anchorIndex < 0) {
                        anchorIndex = 1;
                    }
                    selectSlot(anchorIndex, 0);
                }
                scrollUp(entries, key);
                break;
            case 4:
                scrollUp(entries, key);
                break;
            case 5:
                util.scrollPos = GameCore.stepIndex(util.scrollPos, util.scrollMax, key, 2);
                break;
            case 6:
                switch (subState) {
                    case 0: {
                        int first = 1;
                        int last = 2;
                        if (key != 50 && key != -1) {
                            if (key != 56 && key != -2) {
                                break;
                            }
                            // The options root cycles actionIndex through 0, 1, 2 with wrap.
                            actionIndex++;
                            if (actionIndex > last) {
                                actionIndex = 0;
                            }
                            break;
                        }
                        actionIndex--;
                        if (actionIndex < 0) {
                            actionIndex = (byte) last;
                        }
                        break;
                    }
                    case 2:
                        if (key != 52 && key != -3 && key != 54 && key != -4) {
                            break;
                        }
                        // Page 2 changes a setting with left and right only.
                        util.adjustSetting(key);
                        break;
                    case 3:
                    case 4:
                        util.scrollPos = GameCore.stepIndex(util.scrollPos, util.scrollMax, key, 2);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
            case 9:
                scrollUp(entries, key);
                break;
            case 10:
                if (key == -3 || key == 52 || key == -4 || key == 54) {
                    dirtyFlag = 0;
                    screenState = 1;
                }
                scrollUp(entries, key);
                break;
            case 11:
                // Left and right cycle the unit screen tab dirtyFlag through 0, 1, 2 and reset
                // anchorIndex.
                if (key != -3 && key != 52) {
                    if (key == -4 || key == 54) {
                        dirtyFlag++;
                        if (dirtyFlag > 2) {
                            dirtyFlag = 0;
                        }
                        anchorIndex = 0;
                    }
                } else {
                    dirtyFlag--;
                    if (dirtyFlag < 0) {
                        dirtyFlag = 2;
                    }
                    anchorIndex = 0;
                }
                // Tab 2 shows the unit's skills, refilled only when the tab changes, so up and
                // down keep their position.
                if (dirtyFlag == 2) {
                    if (key == -3 || key == 52 || key == -4 || key == 54) {
                        fillUnitSkills(listIndex);
                    }
                    scrollUp(entries, key);
                }
                if (dirtyFlag == 0) {
                    anchorIndex = (byte) GameCore.stepIndex(anchorIndex, 6, key, 6);
                    break;
                }
                if (dirtyFlag == 1) {
                    anchorIndex = (byte) GameCore.stepIndex(anchorIndex, 4, key, 6);
                }
                break;
            case 12:
                scrollUp(entries, key);
                break;
            case 13:
                moveCursor(key);
                break;
            case 14:
                scrollUp(entries, key);
                break;
            default:
                break;
        }
        util.repaint();
    }


    /**
     * entries gets the unit's own skill rows, not copies, so changes made through entries (an
     * upgrade, a removal on screen 14) change the unit.
     */
    void fillUnitSkills(byte unitIndex) {
        Unit u = (Unit) engine.battle.roster.elementAt(unitIndex);
        clearSelection();
        for (int i = 0; i < u.skills.length; i++) {
            if (u.skills[i][0] != 0) {
                entries.addElement(u.skills[i]);
            }
        }
    }


    /**
     * screenState is 0 on the main list, so it becomes subCursor + 1: 1 player equipment, 2 roster
     * grid, 3 items, 4 unit flags, 5 a save-info message, 7 options, 8 restart; screens 5 and 8
     * drop back to 0 once their dialog closes.
     */
    protected void enterSelectedMenu() {
        savedCursor = savedStep;
        screenState += subCursor + 1;
        switch (screenState) {
            case 1:
                lastKey = 0;
                break;
            case 2:
                lastKey = 1;
                setupRosterGrid();
                break;
            case 3:
                anchorIndex = 0;
                selectSlot(anchorIndex, 0);
                break;
            case 4:
                clearSelection();
                // Flag rows 1 to 60 of util.unitFlags; row 0 is not listed.
                for (int i = 1; i < 61; i++) {
                    entries.addElement(util.unitFlags[i]);
                }
                break;
            case 5:
                screenState = 0;
                // With save info present it is shown under title message 103; otherwise message 73
                // is shown.
                if (!util.saveInfo.equals("")) {
                    Dialog.getInstance(engine).title = engine.messages[103];
                    Dialog.getInstance(engine).showMessage(util.saveInfo, null, 2);
                    break;
                }
                Dialog.getInstance(engine).showMessage(engine.messages[73], null, 2);
                break;
            case 7:
                fillOptionMenu();
                break;
            case 8:
                // layoutMode and autoScroll are set for the restart dialog, and autoScroll is
                // cleared again when it returns.
                screenState = 0;
                util.layoutMode = 22;
                util.autoScroll = true;
                if (Dialog.getInstance(engine).showConfirm(engine.messages[208], 2)) {
                    engine.core.restart();
                }
                util.autoScroll = false;
                break;
            default:
                break;
        }
    }


    /**
     * Rolls the escape. Success ends the battle display and restarts the map round through
     * startRound; failure shows message 109, runs 15 map updates, drops areas of kinds 3 to 5 and
     * hands control back with transition 1.
     */
    protected void tryEscape() {
        int chance = 0;
        if (tutorialMode) {
            chance = 50;
        }
        if (engine.rollChance(chance)) {
            engine.core.clearView();
            engine.screenMode = -1;
            engine.battle.setTurn(0, 0, 1);
            int slot = 0;
            // Counts down 15 update ticks. At ticks 12, 8 and 4 the next of the first three active
            // slots gets setTurn when its unit is not knocked out.
            for (int i = 15; i > 0; i--) {
                if (i % 4 == 0) {
                    if (slot < engine.partySize && slot < engine.battle.roster.size()) {
                        Unit unit = (Unit) engine.battle.roster.elementAt(slot);
                        if (!unit.isKnockedOut()) {
                            unit.setTurn(0, 0, 1);
                        }
                    }
                    slot++;
                }
                engine.tiles.update(true);
            }
            startRound();
            return;
        }
        statusText = engine.messages[109];
        fadeLevel = (short) (byte) (engine.core.font.stringWidth(statusText) + 22);
        scrollLocked = true;
        bannerFrame = 0;
        int ticks = 15;
        while (ticks > 0) {
            ticks--;
            engine.tiles.update(true);
        }
        // Drop every area of kind 3 to 5, rescanning from the start after each removal
        boolean scanning = true;
        int index = 0;
        // elementAt(0) is read before any size check, so at least one area must be present; each
        // removal decrements engine.areaCount to keep it in step with the Vector.
        while (scanning) {
            int[] area = (int[]) engine.areas.elementAt(index);
            if (area[1] >= 3 && area[1] <= 5) {
                engine.areas.removeElementAt(index);
                engine.areaCount--;
                index = 0;
                continue;
            }
            index++;
            if (index >= engine.areas.size()) {
                scanning = false;
            }
        }
        selectMode = 0;
        engine.menuCursor = 0;
        engine.screenMode = -1;
        engine.transition = 1;
    }


    /**
     * Returns from the battle menus to the map: leaveScreen closes the screen, viewMode is
     * restored from engine.savedViewMode, and the map is reloaded at the view position before the
     * player unit is placed.
     */
    protected void startRound() {
        util.busy = true;
        engine.menuCursor = 0;
        WorldMap.refresh = true;
        leaveScreen();
        engine.screenMode = -1;
        engine.viewMode = engine.savedViewMode;
        short[] limits = new short[2];
        // readView fills limits with the two values loadMap takes after the map id.
        engine.readView(engine.viewY, engine.viewX, limits, true);
        engine.tiles.loadMap(engine.mapId, limits[0], limits[1], engine.battle.stats[9]);
        engine.battle.placeUnit(engine.playerId, engine.playerId, 0);
    }


    /**
     * Builds a target label: the unit's name from unitTable column 0 for its type stats[20], then
     * its level stats[5] and message 100; the name goes through appendText, so the level is added
     * after the width check.
     */
    protected void enterMenuItem(byte myType, Vector targets) {
        String[] nameParts = {""};
        GameCore.readField(engine.core.unitTable, ((Unit) targets.elementAt(myType)).stats[20], 0, 0, nameParts, false);
        currentText = "";
        appendText(nameParts[0]);
        currentText = currentText + " " + ((Unit) targets.elementAt(myType)).stats[5] + engine.messages[100];
    }


    /**
     * The label becomes the skill name from skillTable column 0, replacing earlier text without
     * the width check.
     */
    protected void showSkillName(byte[] item) {
        String[] rowName = {""};
        GameCore.readField(engine.core.skillTable, item[0], 0, 0, rowName, false);
        currentText = rowName[0];
    }


    void appendText(String more) {
        // Text wider than the screen is marked for scrolling
        currentText = currentText + more;
        int w = util.font.stringWidth(currentText);
        // Example: on a 240-wide screen, text wider than 210 pixels scrolls, and marqueeX
        // restarts at 40.
        if (w > GameCore.screenWidth - 30) {
            wrapText = true;
            marqueeX = 40;
        } else {
            wrapText = false;
        }
    }


    protected void chooseSkill(short index) {
        // Check the cost, then pick how the skill is targeted
        int cost = engine.battle.mpCost(
                ((byte[]) entries.elementAt(index))[1],
                ((byte[]) entries.elementAt(index))[4]);
        // Rows with [21] equal to 1 need morale at 100 and then cost nothing; otherwise the cost
        // is mpCost of the row's [1] and [4].
        if (((byte[]) entries.elementAt(index))[21] == 1) {
            if (engine.battle.morale < 100) {
                Dialog.getInstance(engine).showMessage(engine.messages[49], null, 2);
                return;
            }
            cost = 0;
        }

        // Area kind 6 means the player: pickedIndex is the row's place in engine.battle.skills and
        // the player's attrs[5] must cover the cost; otherwise it is the list position and the
        // area's unit pays.
        if (((int[]) engine.areas.elementAt(engine.selectedArea))[1] == 6) {
            pickedIndex = findSkillIndex(((byte[]) entries.elementAt(index))[0]);
            if (engine.battle.attrs[5] < cost) {
                Dialog.getInstance(engine).showMessage(engine.messages[107], null, 2);
                return;
            }
        } else {
            pickedIndex = (byte) index;
            if (util.loader.findUnit(((int[]) engine.areas.elementAt(engine.selectedArea))[1], engine.battle).attrs[5] < cost) {
                Dialog.getInstance(engine).showMessage(engine.messages[107], null, 2);
                return;
            }
        }

        // 1 = first free enemy, 2 = text prompt, 3 = own unit, 4 = no further choice
        int placementKind = ((byte[]) entries.elementAt(index))[2] % 2 == 0 ? 1 : 2;
        // Example: [2] equal to 4 gives 1 and 3 gives 2, before [5] can override either.
        byte targetKind = ((byte[]) entries.elementAt(index))[5];
        // targetKind 14 to 20, or 29, aims at an own unit; 29 with [2] equal to 5 needs no target
        // choice.
        if (targetKind >= 14 && targetKind <= 20) {
            placementKind = 3;
        }

        if (targetKind == 29) {
            placementKind = 3;
            if (((byte[]) entries.elementAt(index))[2] == 5) {
                placementKind = 4;
            }
        }

        if (placementKind == 1) {
            pickFirstFree();
        } else if (placementKind == 2) {
            selectMode = 2;
            currentText = "";
            appendText(engine.messages[108]);
        } else if (placementKind == 3) {
            selectMode = 3;

            // Preselects the first active unit whose isKnockedOut() is false. If there is none,
            // selectedItem keeps its old value.
            for (int i = 0; i < engine.battle.roster.size() && i < engine.partySize; ++i) {
                if (!((Unit) engine.battle.roster.elementAt(i)).isKnockedOut()) {
                    selectedItem = (byte) i;
                    break;
                }
            }
        }

        // Every path that gets here, placement 4 included, moves to target mode 8.
        engine.screenMode = 8;
    }


    /**
     * Starts enemy targeting on the first enemy not knocked out; with none, selectedItem keeps its
     * old value for the label.
     */
    private void pickFirstFree() {
        selectMode = 1;
        for (int i = 0; i < engine.enemyField.roster.size(); ++i) {
            if (!((Unit) engine.enemyField.roster.elementAt(i)).isKnockedOut()) {
                selectedItem = (byte) i;
                break;
            }
        }

        enterMenuItem(selectedItem, engine.enemyField.roster);
    }


    /**
     * Returns the position of the first player skill with that id, or skills.length when there is
     * none.
     */
    private byte findSkillIndex(byte target) {
        int unused = 0;
        int i;
        for (i = 0; i < engine.battle.skills.length && engine.battle.skills[i][0] != target; ++i) {
        }

        return (byte) i;
    }


    /**
     * Only items of type 4 (column 1) are usable here, and of those the kinds (column 2) 4, 5 and
     * 8 to 11 are refused with message 209. Example: kind 3 or 12 passes, kind 5 is refused, kind
     * 7 passes and sets selectedTile to 1.
     */
    boolean canUseHere(byte[] row) {
        selectedTile = 0;
        int term = GameCore.readField(engine.core.itemTable, row[0], 2, 0, null, false);
        if (GameCore.readField(engine.core.itemTable, row[0], 1, 0, null, false) == 4) {
            if (term >= 4 && term <= 11 && term != 6 && term != 7) {
                Dialog.getInstance(engine).showMessage(engine.messages[209], null, 2);
                return false;
            }

            if (term == 7) {
                selectedTile = 1;
            }

            return true;
        }
        Dialog.getInstance(engine).showMessage(engine.messages[209], null, 2);
        return false;
    }


    /**
     * key 0 lists stock rows with a count (populateLists 4), key 1 the itemList filtered by slot -
     * 1, or all of it for slot 0; any other key leaves entries unchanged.
     */
    void selectSlot(int key, int slot) {
        if (key == 0) {
            populateLists(4, slot);
        } else if (key == 1) {
            populateLists(8, slot);
        }

    }


    /**
     * Phase 3 layout: the header is font height + 4 and the bottom margin 58. Example on a 240 x
     * 320 screen with fontHeight 12: hudLeft (240 - 144) / 8 = 12, hudRight 36, hudTop 58 - 6 - 8
     * - 18 - 2 = 24, and with the 240-high area from computeLayout hudOffset (304 - 58 - 240) / 2
     * = 3.
     */
    protected void initLayout() {
        GameState.headerHeight = (byte) (util.fontHeight + 4);
        GameState.bottomMargin = 58;
        hudLeft = (byte) ((GameCore.screenWidth - labelY * 3) / 8);
        hudRight = (byte) (3 * hudLeft);
        hudTop = (byte) (GameState.bottomMargin - paddingTop - framePadding - labelWidth - 2);
        hudScale = 10;
        engine.setHud(GameState.headerHeight, GameState.bottomMargin);
        engine.initScreen();
        engine.redrawFlags = 3;
        int freeHeight = GameCore.screenHeight - GameState.headerHeight;
        hudOffset = (byte) ((freeHeight - GameState.bottomMargin - areaHeight) / 2);
        // Screens 220 or less tall use minus the header height instead of the centring offset.
        if (GameCore.screenHeight <= 220) {
            hudOffset = (byte) -GameState.headerHeight;
        }

        // bottomMargin is set to 58 again after setHud and initScreen, so it is 58 when this
        // returns.
        GameState.bottomMargin = 58;
    }

    /**
     * Resets the screen counters and lays out the area; open calls it before any phase setup, and
     * each call allocates a fresh scratch array.
     */
    protected void initScreen() {
        computeLayout();
        previewKind = 0;
        selectedTile = 0;
        screenState = 0;
        subState = 0;
        previousState = 0;
        scratch = new byte[3];
        scrollOffset = 0;
        visibleRows = 0;
        dirtyFlag = 0;
        cursorIndex = 0;
        int lines;
        if (GameCore.screenWidth <= 128) {
            lines = 1;
        } else {
            lines = 2;
        }
        rowHeight = (byte) (util.fontHeight * lines + 14);
    }


    /**
     * Centres a fixed-size area on screens 320, above 208, exactly 208 or exactly 180 wide; other
     * widths use the whole width below a strip one font high. Example: 240 x 320 gives a 200 x 240
     * area at (20, 40).
     */
    private void computeLayout() {
        originX = 0;
        originY = util.fontHeight;
        areaWidth = GameCore.screenWidth;
        areaHeight = GameCore.screenHeight - originY;
        if (GameCore.screenWidth == 320) {
            areaWidth = 190;
            areaHeight = 210;
            originX = (short) ((GameCore.screenWidth - areaWidth) / 2);
            originY = (short) ((GameCore.screenHeight - areaHeight) / 2);
        } else if (GameCore.screenWidth > 208) {
            areaWidth = 200;
            areaHeight = 240;
            originX = (short) ((GameCore.screenWidth - areaWidth) / 2);
            originY = (short) ((GameCore.screenHeight - areaHeight) / 2);
        } else if (GameCore.screenWidth == 208) {
            areaWidth = 176;
            areaHeight = 208;
            originX = (short) ((GameCore.screenWidth - areaWidth) / 2);
            originY = (short) ((GameCore.screenHeight - areaHeight) / 2);
        } else if (GameCore.screenWidth == 180) {
            areaWidth = 180;
            areaHeight = 220;
            originX = (short) ((GameCore.screenWidth - areaWidth) / 2);
            originY = (short) ((GameCore.screenHeight - areaHeight) / 2);
        }
    }


    /**
     * Builds the battle result: lays out the result box, records starting levels, totals score,
     * experience and supplies over every enemy, rolls and merges drops, pays gold and supplies,
     * writes summaryLines and switches to mode 10. Each call pays out again, since it adds to
     * Player.gold, the supplies and stock.
     */
    void enterBattle() {
        util.setFlag(21, 1);
        subState = 0;
        if (GameCore.screenWidth <= 176) {
            boxWidth = 160;
            // Example: fontHeight 12 gives boxHeight 6 * 16 = 96; on a 176-wide screen boxLeft is
            // (176 - 160) / 2 = 8 and boxTop 10, while wider screens centre the box between header
            // and bottom margin.
            boxHeight = (short) (6 * (util.fontHeight + 4));
            boxLeft = (short) ((GameCore.screenWidth - boxWidth) / 2);
            boxTop = 10;
        } else {
            boxWidth = 160;
            boxHeight = (short) (6 * (util.fontHeight + 4));
            boxLeft = (short) ((GameCore.screenWidth - boxWidth) / 2);
            boxTop = (short) (GameState.headerHeight
                    + (GameCore.screenHeight - GameState.bottomMargin - GameState.headerHeight - boxHeight) / 2);
        }

        statLine = new byte[4];
        // statLine[1 + i] follows roster slot i for the active units only.
        statLine[0] = engine.battle.stats[5];

        for (int i = 0; i < engine.battle.roster.size() && i < engine.partySize; ++i) {
            Unit unit = (Unit) engine.battle.roster.elementAt(i);
            statLine[1 + i] = unit.stats[5];
        }

        totalScore = 0;
        totalGain = 0;
        int totalSlots = 0;
        slotGrid = (byte[][]) null;
        slotGrid = new byte[3][3];

        for (int i = 0; i < engine.enemyField.roster.size(); ++i) {
            Unit unit = (Unit) engine.enemyField.roster.elementAt(i);
            int maxExp = 0;
            int cnt = 0;
            int slots = 0;
            // Example: an enemy at level 7 with stats[26] 12 and stats[25] 10 gives gain 6 * 12 /
            // 6 + 12 = 24, score 10 * 1 + 6 = 16 and 7 / 10 + 1 = 1 slot.
            int gain = (unit.stats[5] - 1) * unit.stats[26] / 6 + unit.stats[26];
            int score = unit.stats[25] * (unit.stats[25] - 9) + unit.stats[5] - 1;
            int maxTiles = unit.stats[5] / 10 + 1;
            totalScore += score;
            totalGain += gain;
            totalSlots += maxTiles;
            // The running totals, not only this enemy's share, are tripled after each enemy: gains
            // 10 then 20 give (10 * 3 + 20) * 3 = 150.
            totalScore *= 3;
            totalGain *= 3;
            totalSlots *= 3;
            // assignSlot writes into slotGrid's three rows, so there are at most three drops for
            // the whole battle.
            assignSlot(slotGrid, unit);
        }

        int gainBoost = 0;
        int rewardMult = 1;
        // The player's attrs[5] is refilled to attrs[7]. Units whose isKnockedOut() is true get
        // attrs[4] set to 1.
        engine.battle.attrs[5] = engine.battle.attrs[7];

        for (int i = 0; i < engine.battle.roster.size(); ++i) {
            Unit unit = (Unit) engine.battle.roster.elementAt(i);
            if (unit.isKnockedOut()) {
                unit.attrs[4] = 1;
            }

            for (int c = 0; c < 4; ++c) {
                if (unit.stats[14 + c] > 0) {
                    int typeId = GameCore.readField(engine.core.equipTable, unit.stats[14 + c], 1, 0, null, false);
                    int crop = GameCore.readField(engine.core.equipTable, unit.stats[14 + c], 4, 0, null, false);
                    // An item of kind 11 in any slot raises the score boost when its column 4 is
                    // 4, and doubles the supplies earned when it is 5.
                    if (typeId == 11) {
                        if (crop == 4) {
                            gainBoost += 25;
                        }
                        if (crop == 5) {
                            rewardMult = 2;
                        }
                    }
                }
            }
        }

        // Merge duplicate drops into one row with a count
        for (int s = 0; s < slotGrid.length; ++s) {
            if (slotGrid[s][0] != 0) {
                for (int sa = s + 1; sa < slotGrid.length; ++sa) {
                    if (slotGrid[s][0] == slotGrid[sa][0] && slotGrid[s][1] == slotGrid[sa][1]) {
                        // Example: three drops of the same kind and id end as row 0 with count 3,
                        // rows 1 and 2 marked empty by a kind of 0.
                        ++slotGrid[s][2];
                        slotGrid[sa][0] = 0;
                    }
                }
            }
        }

        int anySlots = 0;

        for (int s = 0; s < slotGrid.length; ++s) {
            if (slotGrid[s][0] != 0) {
                // tileId is column 1 of the equipTable row (kind 2) or itemTable row (kind 4); a
                // drop counts in anySlots and the summary even when canHold refuses it.
                int tileId = 0;
                if (slotGrid[s][0] == 2) {
                    tileId = GameCore.readField(engine.core.equipTable, slotGrid[s][1], 1, 0, null, false);
                } else if (slotGrid[s][0] == 4) {
                    tileId = GameCore.readField(engine.core.itemTable, slotGrid[s][1], 1, 0, null, false);
                }

                ++anySlots;
                if (engine.tiles.canHold(slotGrid[s][1], tileId, slotGrid[s][2], false)) {
                    engine.battle.changeStock(slotGrid[s][1], tileId, slotGrid[s][2]);
                }
            }
        }

        // util.limits[4] above 0 multiplies experience, so 2 doubles it.
        if (util.limits[4] > 0) {
            totalGain *= util.limits[4];
        }

        // Example: two kind-11 items whose column 4 is 4 give gainBoost 50 and turn a score of 200
        // into 300; enemyField.enabled then multiplies score and experience by 5.
        totalScore = totalScore * (100 + gainBoost) / 100;
        if (engine.enemyField.enabled) {
            totalScore *= 5;
            totalGain *= 5;
        }

        // Example: totalSlots 6 with a doubling item gives 12, added to both supplyA and supplyB.
        int earn = totalSlots * rewardMult;
        Player.gold += totalScore;
        Player.supplyA += earn;
        Player.supplyB += earn;
        summaryLines.removeAllElements();
        summaryExtra.removeAllElements();
        // The first line is the supply earned; the drop header and one "name xN" line per merged
        // drop follow only when a drop was rolled.
        summaryLines.addElement(engine.messages[143] + earn);
        if (anySlots > 0) {
            summaryLines.addElement(engine.messages[112] + engine.suffix);

            for (int s = 0; s < slotGrid.length; ++s) {
                if (slotGrid[s][0] != 0) {
                    String[] rowName = {""};
                    if (slotGrid[s][0] == 2) {
                        GameCore.readField(engine.core.equipTable, slotGrid[s][1], 0, 0, rowName, false);
                    } else if (slotGrid[s][0] == 4) {
                        GameCore.readField(engine.core.itemTable, slotGrid[s][1], 0, 0, rowName, false);
                    }

                    summaryLines.addElement("" + rowName[0] + " x" + slotGrid[s][2]);
                }
            }
        }

        currentText = "";
        visibleRows = 2;
        cursorIndex = 0;
        scrollOffset = 0;
        taken = null;
        taken = new int[4];
        // While slideOffset is nonzero, handleBattleKey ignores keys; handleCancel sets it back to
        // 0.
        slideOffset = GameCore.screenWidth;
        fadeLevel = 0;
        engine.core.clearView();
        engine.screenMode = 10;
    }

    /**
     * Resets the battle menu cursor and builds entries for mode 4 (skills), 5 (usable items) or 6
     * (bench units), centring a box whose height depends on boxMargin.
     */
    void setupMap(int mode) {
        // Build the selectable entry list for the given map screen mode
        clearSelection();
        slideOffset = GameCore.screenWidth;
        touchCount = 0;
        util.loader.shakeTimer = 0;
        util.loader.shakeCount = 0;
        screenState = 0;
        // Example: charWidth 6 and margin 10 give menuWidth 30 + 48 + 25 = 103; fontHeight 12,
        // boxMargin 4 and rowSpacing 2 give panelHeight 32 + 4 * 16 = 96, plus 12 for the player
        // skill list.
        menuWidth = (short) (margin * 3 + util.charWidth * 8 + 25);
        if (engine.boxX > 5 && mode == 4) {
            panelHeight = (short) (framePadding * 4 + boxMargin * (util.fontHeight + rowSpacing + 2) + util.fontHeight);
        } else {
            panelHeight = (short) (framePadding * 4 + boxMargin * (util.fontHeight + rowSpacing + 2));
        }

        menuX = (short) ((GameCore.screenWidth - menuWidth) / 2);
        menuY = (short) ((GameCore.screenHeight - GameState.bottomMargin - panelHeight) / 2);

        selectMode = 0;
        cursorIndex = 0;
        visibleRows = (short) boxMargin;
        anchorIndex = 0;
        if (mode == 4) {
            if (engine.boxX > 5) {
                // screenState was just set to 0, so this fills tab 0; handleSelect then refills
                // with the saved tab.
                fillSkillTab(screenState);
            } else {
                int idx = ((int[]) engine.areas.elementAt(engine.selectedArea))[2];
                Unit unit = (Unit) engine.battle.roster.elementAt(idx);

                for (int i = 0; i < unit.skills.length; ++i) {
                    // Unit skills whose [5] is 1 to 12 are left off the battle skill list.
                    if (unit.skills[i][0] != 0 && (unit.skills[i][5] <= 0 || unit.skills[i][5] > 12)) {
                        entries.addElement(unit.skills[i]);
                    }
                }
            }
        } else if (mode == 5) {
            for (int i = 0; i < engine.battle.stockRows.length; ++i) {
                // Stock rows of type 4 or 5 with a count above 0, leaving out items whose column 2
                // is 7.
                if ((engine.battle.stockRows[i][1] == 4 || engine.battle.stockRows[i][1] == 5) && engine.battle.stockRows[i][2] > 0) {
                    if (GameCore.readField(engine.core.itemTable, engine.battle.stockRows[i][0], 2, 0, null, false) != 7) {
                        entries.addElement(engine.battle.stockRows[i]);
                    }
                }
            }
        } else if (mode == 6) {
            // Bench units: every roster slot from partySize on.
            for (int i = engine.partySize; i < engine.battle.roster.size(); ++i) {
                Unit unit = (Unit) engine.battle.roster.elementAt(i);
                entries.addElement(unit);
            }
        }
    }


    /**
     * Each target row of the unit is {kind, id, percent chance}; rows are tried in order until a
     * kind of 0, and the first roll that succeeds fills the first slotGrid row whose count is 0
     * and returns, so one unit adds at most one drop and a full grid adds none.
     */
    void assignSlot(byte[][] rows, Effect eff) {
        for (int i = 0; i < eff.targets.length && eff.targets[i][0] != 0; ++i) {
            if (engine.rollChance(eff.targets[i][2])) {
                for (int j = 0; j < slotGrid.length; ++j) {
                    if (slotGrid[j][2] == 0) {
                        slotGrid[j][0] = eff.targets[i][0];
                        slotGrid[j][1] = eff.targets[i][1];
                        slotGrid[j][2] = 1;
                        return;
                    }
                }
            }
        }

    }


    /**
     * Hands out result experience in steps, one per call: each active unit below
     * engine.battle.threshold, and the player, gains a tenth of exp[1] until its taken total
     * reaches totalGain. Example: totalGain 25 and exp[1] 100 give 10, 10, then 5. Reaching exp[1]
     * below level 99 levels up and sets flashTimer 5; when no one gains, fadeLevel becomes 1.
     */
    protected void tickUnits() {
        int touched = 0;
        int processed = 0;

        for (int i = 0; i < engine.battle.roster.size() && i < engine.partySize; ++i) {
            Unit unit = (Unit) engine.battle.roster.elementAt(i);
            if (unit.stats[5] < engine.battle.threshold && taken[i] < totalGain) {
                ++processed;
                int val = unit.exp[1] / 10;
                taken[i] += val;
                if (taken[i] > totalGain) {
                    val -= taken[i] - totalGain;
                }

                unit.exp[0] += val;
                if (unit.exp[0] >= unit.exp[1] && unit.stats[5] < 99) {
                    unit.levelUp(1);
                    unit.flashTimer = 5;
                }
            }
        }

        if (engine.battle.stats[5] < engine.battle.threshold && taken[3] < totalGain) {
            ++processed;
            int val = engine.battle.exp[1] / 10;
            taken[3] += val;
            if (taken[3] > totalGain) {
                val -= taken[3] - totalGain;
            }

            engine.battle.exp[0] += val;
            if (engine.battle.exp[0] >= engine.battle.exp[1] && engine.battle.stats[5] < 99) {
                engine.battle.levelUp(0);
                engine.battle.flashTimer = 5;
            }
        }

        if (processed == 0) {
            fadeLevel = 1;
        }

    }

    /**
     * Keys are dropped while paused (which restarts the round), while no screen mode is set, while
     * lockTimer is running, while slideOffset is set, or while the first results page still hands
     * out experience. Below level 3, any lockTimer other than -1 blocks keys.
     */
    protected void handleBattleKey(int key, int repeatCount) {
        if (engine.paused) {
            startRound();
            return;
        }
        if (engine.screenMode == -1) {
            return;
        }
        if (engine.boxX < 3 && engine.lockTimer != -1) {
            return;
        }
        if (slideOffset != 0) {
            return;
        }
        if (engine.lockTimer > 0) {
            return;
        }
        // On the result screen any key advances one page, the first only once tickUnits has handed
        // out all the experience (fadeLevel 1). The third press hands out experience through
        // updateUnits.
        if (engine.screenMode == 10 && key != 0) {
            if (subState == 0 && fadeLevel == 0) {
                return;
            }
            subState++;
            util.repaint();
            if (subState > 2) {
                updateUnits();
            }
            return;
        }
        switch (key) {
            case -7:
                currentText = "";
                handleCancel();
                break;
            case -6:
            case -5:
            case 53:
                switch (engine.screenMode) {
                    case 2:
                        handleSelect();
                        break;
                    case 3:
                        checkAction();
                        break;
                    case 4:
                        if (entries.size() == 0) {
                            return;
                        }
                        chooseSkill(cursorIndex);
                        break;
                    case 5: {
                        if (entries.size() == 0) {
                            return;
                        }
                        prepareItemUse(true);
                        break;
                    }
                    case 6:
                        if (entries.size() == 0) {
                            return;
                        }
                        // Bench units with attrs[4] at 0 or below are refused with message 19;
                        // otherwise mode 11 picks the active slot to swap out.
                        if (((Unit) entries.elementAt(cursorIndex)).attrs[4] <= 0) {
                            Dialog.getInstance(engine).showMessage(engine.messages[19], null, 2);
                            break;
                        }
                        engine.screenMode = 11;
                        selectedItem = 0;
                        selectMode = 3;
                        break;
                    case 8:
                        if (selectedTile == 0) {
                            currentText = "";
                            // selectMode 1 targets an enemy and 3 an own unit; any other mode
                            // passes -1 as targetPosition.
                            if (selectMode == 1) {
                                engine.targetPosition = (byte) ((Unit) engine.enemyField.roster.elementAt(selectedItem)).attrs[22];
                            } else if (selectMode == 3) {
                                engine.targetPosition = (byte) ((Unit) engine.battle.roster.elementAt(selectedItem)).attrs[22];
                            } else {
                                engine.targetPosition = -1;
                            }

                            engine.screenMode = -1;
                            if (((int[]) engine.areas.elementAt(engine.selectedArea))[1] == 6) {
                                // findSkillRow returns -1 when the id is absent, so the selected
                                // row must still be in that skill list.
                                pickedIndex = findSkillRow(engine.battle.skills, ((byte[]) entries.elementAt(cursorIndex))[0]);
                                showSkillName(engine.battle.skills[pickedIndex]);
                                engine.battle.store(pickedIndex, engine.targetPosition, engine.battle.skills[pickedIndex]);
                            } else {
                                Unit u = util.loader.findUnit(((int[]) engine.areas.elementAt(engine.selectedArea))[1], engine.battle);
                                pickedIndex = findSkillRow(u.skills, ((byte[]) entries.elementAt(cursorIndex))[0]);
                                u.slot = pickedIndex;
                                byte[] all = u.actionRow(u);
                                showSkillName(all);
                                u.store(pickedIndex, engine.targetPosition, all);
                            }
                        } else {
                            queueAttack();
                        }

                        selectMode = 0;
                        engine.menuCursor = 0;
                        clearSelection();
                        engine.redrawFlags |= 1;
                        break;
                    case 9:
                        // Stage 3 is the shop path: useItem runs with false and the price is
                        // charged after the turn ends. Otherwise useItem runs with true, and a
                        // false result shows message 198 without spending the turn.
                        if (engine.stage == 3) {
                            engine.useItem(((byte[]) entries.elementAt(cursorIndex))[0], (Unit) engine.battle.roster.elementAt(selectedItem), false);
                            engine.battle.setTurn(0, 0, 8);
                            finishTurn(15);
                            Player.gold -= engine.price;
                            engine.price = engine.boxX;
                        } else {
                            if (!engine.useItem(((byte[]) entries.elementAt(cursorIndex))[0], (Unit) engine.battle.roster.elementAt(selectedItem), true)) {
                                Dialog.getInstance(engine).showMessage(engine.messages[198], null, 2);
                                break;
                            }
                            engine.battle.setTurn(0, 0, 8);
                            finishTurn(15);
                        }

                        selectMode = 0;
                        break;
                    case 11: {
                        Unit u = (Unit) engine.battle.roster.elementAt(selectedItem);
                        u.slot = selectedItem;
                        u.state = 1;
                        short targetSpeed = u.attrs[22];
                        // Swaps active slot selectedItem with bench unit partySize + cursorIndex.
                        // The incoming unit takes over the old unit's attrs[22] and the matching
                        // position from engine.tilePos.
                        Unit o = (Unit) engine.battle.roster.elementAt(engine.partySize + cursorIndex);
                        engine.battle.roster.setElementAt(o, selectedItem);
                        engine.battle.roster.setElementAt(u, engine.partySize + cursorIndex);
                        Unit p = (Unit) engine.battle.roster.elementAt(selectedItem);
                        p.attrs[22] = targetSpeed;
                        p.attrs[0] = engine.tilePos[p.attrs[22]][0];
                        p.attrs[1] = engine.tilePos[p.attrs[22]][1];
                        engine.setSlot(p, p.stats[20], p.attrs[22]);
                        p.stats[7] = -1;
                        selectMode = 0;
                        savedSelection[(targetSpeed - 3) * 2 + 4] = 0;
                        savedSelection[(targetSpeed - 3) * 2 + 4 + 1] = 0;
                        break;
                    }
                    case 12: {
                        // Capture checks, each sending the player back to the item list: roster at
                        // util.limits[7] (message 25), enemy knocked out (23), enemy stats[56] of
                        // 0 (98), and an enemy whose stats[56] differs from its type stats[20]
                        // needs an entry whose [3] is 5 or more (101).
                        if (engine.battle.roster.size() == util.limits[7]) {
                            Dialog.getInstance(engine).showMessage(engine.messages[25], null, 2);
                            engine.screenMode = 5;
                            selectMode = 0;
                            if (util.limits[7] < 6) {
                            }
                            break;
                        }

                        Unit u = (Unit) engine.enemyField.roster.elementAt(selectedItem);
                        if (u.isKnockedOut()) {
                            Dialog.getInstance(engine).showMessage(engine.messages[23], null, 2);
                            engine.screenMode = 5;
                            selectMode = 0;
                            break;
                        }
                        if (u.stats[56] == 0) {
                            Dialog.getInstance(engine).showMessage(engine.messages[98], null, 2);
                            engine.screenMode = 5;
                            selectMode = 0;
                            break;
                        }
                        if (u.stats[56] != u.stats[20] && ((byte[]) entries.elementAt(cursorIndex))[3] < 5) {
                            Dialog.getInstance(engine).showMessage(engine.messages[101], null, 2);
                            engine.screenMode = 5;
                            selectMode = 0;
                            break;
                        }
                        // Stage 3 is the paid path: gold is charged and capturePower is 5.
                        // Otherwise the row's [3] is used and one item leaves stock.
                        if (engine.stage == 3) {
                            engine.battle.capturePower = 5;
                            Player.gold -= engine.price;
                            queueAction();
                            break;
                        }
                        engine.battle.capturePower = ((byte[]) entries.elementAt(cursorIndex))[3];
                        engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], 4, -1);
                        queueAction();
                        break;
                    }
                    default:
                        break;
                }

                util.repaint();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                handleNav(key);
                break;
            case 48:
                // The condition holds only in mode 4 with boxX above 5: key 0 cycles the player
                // skill tab and forgets the saved scroll and cursor.
                if (engine.screenMode > 3 && engine.screenMode <= 6 && engine.screenMode == 4 && engine.boxX > 5) {
                    ++anchorIndex;
                    if (anchorIndex > 2) {
                        anchorIndex = 0;
                    }

                    fillSkillTab(anchorIndex);
                    savedSelection[0] = anchorIndex;
                    savedSelection[1] = 0;
                    savedSelection[2] = 0;
                    util.repaint();
                }

                // In mode 2 with boxX above 5, key 0 defends at once.
                if (engine.screenMode == 2 && engine.boxX > 5) {
                    engine.heroDefending = true;
                    engine.transition = 1;
                    engine.menuCursor = 0;
                    engine.screenMode = -1;
                }

                util.repaint();
                break;
            default:
                break;
        }
    }


    /**
     * Prepares the target step for a used item. Items of category 10 or higher need at least one
     * active unit whose isKnockedOut() is true. Returns false when no target step follows.
     */
    private boolean prepareItemUse(boolean restAction) {
        byte id = ((byte[]) entries.elementAt(cursorIndex))[0];
        int cat = GameCore.readField(util.itemTable, id, 2, 0, null, false);
        int type = GameCore.readField(util.itemTable, id, 1, 0, null, false);
        boolean hasUnit = false;
        if (cat >= 10) {
            for (int i = 0; i < engine.battle.roster.size() && i < engine.partySize; ++i) {
                if (((Unit) engine.battle.roster.elementAt(i)).isKnockedOut()) {
                    hasUnit = true;
                }
            }
            if (!hasUnit) {
                Dialog.getInstance(engine).showMessage(engine.messages[104], null, 2);
                return false;
            }
        }

        selectedItem = 0;
        engine.screenMode = 9;
        selectMode = 0;

        // Category 8 fills morale; when morale is already 100 it goes back to mode 2 without using
        // anything.
        if (cat == 8) {
            if (engine.battle.morale == 100) {
                engine.screenMode = 2;
                return false;
            }

            // Bought in the shop (restAction false): morale is filled and the price charged
            // without spending a turn; from stock it goes through restPlayer.
            if (!restAction) {
                int prevMorale = engine.battle.morale;
                engine.battle.morale = 100;
                // achieved and rewarded are set only when morale rises from below 100.
                if (prevMorale < 100 && engine.battle.morale >= 100) {
                    engine.achieved = true;
                    engine.rewarded = true;
                }

                engine.screenMode = 2;
                Player.gold -= engine.price;
                return false;
            }
            restPlayer();
        } else if (type == 5) {
            if (engine.enemyField.enabled) {
                engine.screenMode = 2;
                Dialog.getInstance(engine).showMessage(engine.messages[98], null, 2);
            } else {
                engine.screenMode = 12;
                selectMode = 1;
            }
        } else {
            engine.screenMode = 9;
            selectMode = 3;
        }
        return true;
    }


    /**
     * Returns -1 when no row starts with skillId.
     */
    private byte findSkillRow(byte[][] targets, byte skillId) {
        for (int i = 0; i < targets.length; ++i) {
            if (targets[i][0] == skillId) {
                return (byte) i;
            }
        }

        return -1;
    }


    /**
     * Queues a capture of enemy selectedItem: slot -4 and pickMode 2 on engine.battle, aimed at
     * that enemy's attrs[22].
     */
    void queueAction() {
        selectMode = 0;
        engine.screenMode = -1;
        engine.battle.selectedSlot = selectedItem;
        engine.battle.slot = -4;
        engine.battle.pickMode = 2;
        byte[] all = engine.battle.actionRow(engine.battle);
        engine.battle.store(engine.battle.slot, ((Unit) engine.enemyField.roster.elementAt(selectedItem)).attrs[22], all);
    }

    /**
     * Uses one stock item 16 of type 4, fills morale, sets stats[48] to 3 and ends the turn with
     * action 15.
     */
    void restPlayer() {
        engine.battle.changeStock(16, 4, -1);
        int prevMorale = engine.battle.morale;
        engine.battle.morale = 100;
        if (prevMorale < 100 && engine.battle.morale >= 100) {
            engine.achieved = true;
            engine.rewarded = true;
        }

        engine.battle.stats[48] = 3;
        finishTurn(15);
    }


    /**
     * Closes the battle menu and hands the action to engine.battle by setting its state to 14 with
     * actionId; its slot and engine.pendingList are cleared.
     */
    private void finishTurn(int actionId) {
        currentText = "";
        engine.redrawFlags = 1;
        engine.screenMode = -1;
        engine.pendingList = 0;
        engine.battle.slot = 0;
        engine.battle.actionId = (short) actionId;
        engine.battle.state = 14;
        selectMode = 0;
        engine.menuCursor = 0;
        clearSelection();
    }

    /**
     * Confirm on the buy list (mode 3): nothing while dirtyFlag is 0; otherwise the price, column
     * 6, must be strictly below Player.gold, so 50 gold cannot buy a 50-gold item. A purchase that
     * needs a target goes to mode 9 with stage 3, so the price is charged after use.
     */
    protected void checkAction() {
        switch (dirtyFlag) {
            case 0:
                return;
            case 1: {
                engine.nextTarget = ((byte[]) entries.elementAt(cursorIndex))[0];
                int cat = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 6, 0, null, false);
                engine.price = cat;
                int type = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 1, 0, null, false);
                if (Player.gold > cat) {
                    if (prepareItemUse(false)) {
                        engine.screenMode = 9;
                        selectMode = 3;
                        engine.stage = 3;
                    }
                    break;
                }
                Dialog.getInstance(engine).showMessage(engine.messages[85], null, 2);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Arrow keys for battle menus: mode 2 moves the command grid, mode 3 switches to the buyable
     * item list, modes 4 to 6 scroll, mode 10 scrolls the summary, and target modes cycle units.
     */
    protected void handleNav(int key) {
        if (engine.screenMode == 2) {
            if (key != 50 && key != -1) {
                if (key != 56 && key != -2) {
                    if (key != 52 && key != -3) {
                        if (key == 54 || key == -4) {
                            // Command grid: right cycles 0, 2, 4; left runs the other way; down
                            // from 0, 2 or 4 lands on 3 and up from 0 on 1. Example with boxX 5 or
                            // less: up from 2 gives 3, down from 3 gives 1.
                            if (engine.menuCursor == 0) {
                                engine.menuCursor = 2;
                            } else if (engine.menuCursor == 2) {
                                engine.menuCursor = 4;
                            } else {
                                engine.menuCursor = 0;
                            }
                        }
                    } else if (engine.menuCursor == 0) {
                        engine.menuCursor = 4;
                    } else if (engine.menuCursor == 2) {
                        engine.menuCursor = 0;
                    } else {
                        engine.menuCursor = 2;
                    }
                } else if (engine.menuCursor != 0 && engine.menuCursor != 2 && engine.menuCursor != 4) {
                    if (engine.menuCursor == 1) {
                        engine.menuCursor--;
                    } else if (engine.menuCursor == 3) {
                        engine.menuCursor = (byte) (engine.boxX > 5 ? 5 : 1);
                    } else {
                        engine.menuCursor = 1;
                    }
                } else {
                    engine.menuCursor = 3;
                }
            } else if (engine.menuCursor != 1 && engine.menuCursor != 2 && engine.menuCursor != 4) {
                if (engine.menuCursor == 0) {
                    engine.menuCursor++;
                } else if (engine.menuCursor == 3) {
                    engine.menuCursor = 0;
                } else {
                    engine.menuCursor = 3;
                }
            } else {
                engine.menuCursor = (byte) (engine.boxX > 5 ? 5 : 3);
            }
        }
        if (engine.screenMode == 3) {
            if ((key == 52 || key == -3 || key == 54 || key == -4) && subState == 0) {
                dirtyFlag = 1;
                if (dirtyFlag == 0) {
                    fillBasicMenu();
                } else {
                    clearSelection();
                    for (int i = 1; i < engine.core.itemTable.size(); i++) {
                        int flags = GameCore.readField(util.itemTable, i, 7, 0, null, false);
                        if (GameCore.readField(util.itemTable, i, 1, 0, null, false) == 4 && (flags >> 5 & 1) == 1) {
                            byte[] row = new byte[3];
                            row[0] = (byte) i;
                            row[1] = (byte) GameCore.readField(util.itemTable, i, 6, 0, null, false);
                            row[2] = (byte) GameCore.readField(util.itemTable, i, 1, 0, null, false);
                            entries.addElement(row);
                        }
                    }
                    visibleRows = (short) ((areaHeight - rowHeight - 18 - paddingTop - util.fontHeight - framePadding * 2 - 6) / (util.fontHeight + 2));
                }
            }
            scrollUp(entries, key);
        }
        if (engine.screenMode > 3 && engine.screenMode <= 6) {
            scrollUp(entries, key);
            // The new scroll and cursor are saved so handleSelect can restore them when the skill
            // list opens again.
            if (engine.screenMode == 4 && engine.boxX > 5) {
                savedSelection[1] = scrollOffset;
                savedSelection[2] = (byte) cursorIndex;
            } else if (engine.screenMode == 4) {
                savedSelection[(engine.boxX - 3) * 2 + 4] = scrollOffset;
                savedSelection[(engine.boxX - 3) * 2 + 4 + 1] = (byte) cursorIndex;
            }
        }
        if (engine.screenMode == 10) {
            scrollDown(summaryExtra, key);
        }
        // Enemy targets in mode 8 (selectMode 1) and capture mode 12 skip knocked-out enemies; own
        // targets in mode 8 skip knocked-out units; item and swap targets in modes 9 and 11
        // include them, limited to the first partySize slots.
        if (engine.screenMode == 8 && selectMode == 1 || engine.screenMode == 12) {
            cycleLiveTarget(key, engine.enemyField.roster, 0);
        } else if (engine.screenMode == 8 && selectMode == 3) {
            cycleLiveTarget(key, engine.battle.roster, engine.partySize);
        } else if (engine.screenMode == 11 || engine.screenMode == 9 && selectMode == 3) {
            cycleTarget(key, engine.battle.roster, engine.partySize);
        }
        util.repaint();
    }


    /**
     * Wraps selectedItem over the first count units, or over all of them when count is 0, and
     * rebuilds the label. Example: count 3, index 2, down gives 0.
     */
    private void cycleTarget(int key, Vector targets, int count) {
        if (count == 0) {
            count = targets.size();
        }
        if (key != 50 && key != -1) {
            if (key == 56 || key == -2) {
                selectedItem++;
                if (selectedItem >= count) {
                    selectedItem = 0;
                }
            }
        } else {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = (byte) (count - 1);
            }
        }
        enterMenuItem(selectedItem, targets);
    }


    private void cycleLiveTarget(int key, Vector targets, int count) {
        // Like cycleTarget, but skips units for which isKnockedOut() is true
        if (count == 0) {
            count = targets.size();
        }
        if (key != 50 && key != -1) {
            if (key == 56 || key == -2) {
                selectedItem++;
                if (selectedItem >= count) {
                    selectedItem = 0;
                }
                // This loop never ends if every unit within count has isKnockedOut() true, so at least
                // one must be free.
                while (((Unit) targets.elementAt(selectedItem)).isKnockedOut()) {
                    selectedItem++;
                    if (selectedItem >= count) {
                        selectedItem = 0;
                    }
                }
            }
        } else {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = (byte) (count - 1);
            }
            while (((Unit) targets.elementAt(selectedItem)).isKnockedOut()) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = (byte) (count - 1);
                }
            }
        }
        enterMenuItem(selectedItem, targets);
    }


    /**
     * Lists player skills whose [20] equals tab + 1; in viewMode 2 rows with level [1] of 0 are
     * left out. Example: tab 0 shows rows with [20] equal to 1.
     */
    private void fillSkillTab(byte tab) {
        clearSelection();
        for (int i = 0; i < engine.battle.skills.length; i++) {
            if (engine.battle.skills[i][20] == tab + 1 && (engine.viewMode != 2 || engine.battle.skills[i][1] != 0)) {
                entries.addElement(engine.battle.skills[i]);
            }
        }
    }


    protected void handleCancel() {
        // Modes 4, 5 and 6 go back to mode 0. Target steps go back to where they came from: 8 goes
        // to 4, or to 2 after an attack; 9 and 12 go to 3 after a shop purchase (engine.stage 3) and to
        // 5 otherwise; 11 goes to 6.
        if (engine.screenMode > 2 && engine.screenMode < 7 && engine.screenMode != 3) {
            engine.screenMode = 0;
            slideOffset = 0;
            clearSelection();
        } else if (engine.screenMode == 8) {
            if (selectedTile == 0) {
                engine.screenMode = 4;
                selectMode = 0;
            } else {
                engine.screenMode = 2;
                selectMode = 0;
            }
        } else if (engine.screenMode != 9 && engine.screenMode != 12) {
            if (engine.screenMode != 10 && engine.screenMode == 11) {
                engine.screenMode = 6;
                selectMode = 0;
            }
        } else if (engine.stage == 3) {
            engine.screenMode = 3;
            selectMode = 0;
        } else {
            engine.screenMode = 5;
            selectMode = 0;
        }
        // Mode 3 passes the checks above unchanged, as do modes 9 and 12 after a shop purchase,
        // and leaves through this switch: the main list goes back to mode 0, its sub-list back to
        // the basic menu.
        if (engine.screenMode == 3) {
            switch (screenState) {
                case 0:
                    switch (subState) {
                        case 0:
                            engine.screenMode = 0;
                            screenState = 0;
                            slideOffset = 0;
                            clearSelection();
                            break;
                        case 1:
                            subState = 0;
                            fillBasicMenu();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    engine.screenMode = 0;
                    screenState = 0;
                    slideOffset = 0;
                    clearSelection();
                    break;
                default:
                    break;
            }
        }
        util.repaint();
    }


    /**
     * Type 7 items buy a unit: after the confirm and canPay, gold is taken and createUnit adds it
     * with the row's [2] and [3] only when hasRosterRoom is true; at 6 units message 191 explains.
     * Other items ask a quantity (dialog 7) and cost price * quantity, e.g. 15 * 4 = 60.
     */
    protected void buyItem(int row, int col) {
        engine.nextTarget = 99;
        engine.price = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 6, 0, null, false);
        int type = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 1, 0, null, false);
        if (type == 7) {
            if (Dialog.getInstance(engine).showConfirm(engine.messages[152], 2) && util.loader.canPay(engine.price)) {
                int room = 0;
                if (hasRosterRoom()) {
                    room = 1;
                } else if (engine.battle.roster.size() == 6) {
                    Dialog.getInstance(engine).showMessage(engine.messages[191], null, 2);
                }
                if (room != 0) {
                    Player.gold -= engine.price;
                    util.loader.createUnit(engine.battle.roster, ((byte[]) entries.elementAt(cursorIndex))[2], 1,
                            ((byte[]) entries.elementAt(cursorIndex))[3], 1, true, 0);
                }
            }
        } else {
            Dialog.getInstance(engine).showMessage(engine.messages[120], null, 7);
            switch (Dialog.softKeyResult) {
                case 1:
                    if (engine.tiles.canHold(((byte[]) entries.elementAt(cursorIndex))[0], 4, Dialog.quantity, true)) {
                        int cost = engine.price * Dialog.quantity;
                        if (util.loader.canPay(cost)) {
                            Player.gold -= cost;
                            engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], type, Dialog.quantity);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * True when the roster is below util.limits[7] and not at 6; limits[7] 8 with 6 units gives
     * false.
     */
    private boolean hasRosterRoom() {
        int size = engine.battle.roster.size();
        if (size != 6 && size < util.limits[7]) {
            return true;
        }
        return false;
    }


    /**
     * The price is column 9 of the equipment row; confirming dialog 6 adds quantity items, one
     * changeStock call each.
     */
    protected void buyEquipment(int row, int col) {
        engine.nextTarget = 9;
        engine.price = GameCore.readField(engine.core.equipTable, ((byte[]) entries.elementAt(cursorIndex))[0], 9, 0, null, false);
        int type = GameCore.readField(engine.core.equipTable, ((byte[]) entries.elementAt(cursorIndex))[0], 1, 0, null, false);
        Dialog.getInstance(engine).showMessage(engine.messages[119], null, 6);
        switch (Dialog.softKeyResult) {
            case 1: {
                int cost = engine.price * Dialog.quantity;
                if (util.loader.canPay(cost)) {
                    Player.gold -= cost;
                    for (int i = 0; i < Dialog.quantity; i++) {
                        engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], type, 1);
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Screen 8 sells equipment, screen 9 items from stock, screen 10 roster units; the first two
     * share the quantity dialog.
     */
    protected void sellSelected(int row, int col) {
        if (screenState == 8) {
            engine.nextTarget = 1;
            int value = GameCore.readField(engine.core.equipTable, ((byte[]) entries.elementAt(cursorIndex))[0], 9, 0, null, false);
            // Example: an item worth 250 sells for 25.
            engine.price = value / 10;
            col = GameCore.readField(engine.core.equipTable, ((byte[]) entries.elementAt(cursorIndex))[0], 1, 0, null, false);
        } else if (screenState != 10) {
            engine.nextTarget = ((byte[]) entries.elementAt(cursorIndex))[2];
            int value = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 6, 0, null, false);
            engine.price = value / 10;
            col = GameCore.readField(engine.core.itemTable, ((byte[]) entries.elementAt(cursorIndex))[0], 1, 0, null, false);
        }
        if (screenState != 10) {
            Dialog.getInstance(engine).showMessage(engine.messages[121], null, 8);
            switch (Dialog.softKeyResult) {
                case 1:
                    if (engine.tiles.canHold(((byte[]) entries.elementAt(cursorIndex))[0],
                            ((byte[]) entries.elementAt(cursorIndex))[1], -Dialog.quantity, true)) {
                        if (screenState == 8) {
                            Player.gold += engine.price;
                            engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], col, -1);
                            entries.removeElementAt(cursorIndex);
                        } else {
                            int earned = engine.price * Dialog.quantity;
                            Player.gold += earned;
                            engine.battle.changeStock(((byte[]) entries.elementAt(cursorIndex))[0], col, -Dialog.quantity);
                            if (((byte[]) entries.elementAt(cursorIndex))[2] <= 0) {
                                entries.removeElementAt(cursorIndex);
                            }
                        }
                        // elementAt throws when the cursor now points past the end of the list;
                        // the catch steps cursor and scroll back by one.
                        try {
                            entries.elementAt(cursorIndex);
                        } catch (Exception ex) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                            }
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (Dialog.getInstance(engine).showConfirm(engine.messages[193], 2)) {
            if (engine.battle.roster.size() > 1) {
                // entries was filled from the roster in order, so cursorIndex names the same unit
                // in both. A sale pays level * 10, e.g. 120 gold at level 12, and at least one
                // unit must stay.
                int earned = ((Unit) entries.elementAt(cursorIndex)).stats[5] * 10;
                Player.gold += earned;
                Unit u = (Unit) engine.battle.roster.elementAt(cursorIndex);
                util.releaseFrames(u.frames, 2);
                util.loader.clearSlot((Unit) engine.battle.roster.elementAt(cursorIndex), -1, -1);
                engine.battle.roster.removeElementAt(cursorIndex);
                clearSelection();
                fillRoster();
            } else {
                Dialog.getInstance(engine).showMessage(engine.messages[194], null, 2);
            }
        }
    }


    /**
     * Two rows, ids 0 and 3. Example: areaHeight 240, paddingTop 6, fontHeight 12 and framePadding
     * 8 give (240 - 12 - 12 - 16 - 10 - 18) / 14 = 12 rows.
     */
    void fillBasicMenu() {
        clearSelection();
        for (int i = 0; i < 2; i++) {
            byte[] row = new byte[1];
            if (i == 0) {
                row[0] = (byte) i;
            } else {
                row[0] = 3;
            }
            entries.addElement(row);
        }
        visibleRows = (short) ((areaHeight - paddingTop * 2 - util.fontHeight - framePadding * 2 - 10 - 18) / (util.fontHeight + 2));
    }


    void fillOptionMenu() {
        clearSelection();
        for (int i = 0; i < 5; i++) {
            byte[] row = new byte[1];
            // Option 2 is listed only while util.limits[4] is 2 or less, option 4 only when
            // util.limits[2] is 0 or less and GameState.extraEnabled is set.
            if (i != 2 || util.limits[4] <= 2) {
                if (i == 4) {
                    if (util.limits[2] > 0) {
                        continue;
                    }
                    if (!GameState.extraEnabled) {
                        continue;
                    }
                }
                row[0] = (byte) i;
                entries.addElement(row);
            }
        }
        visibleRows = (short) ((areaHeight - paddingTop * 2 - util.fontHeight - framePadding * 2 - 10 - 18) / (util.fontHeight + 2));
    }


    /**
     * mode becomes phase, which picks the key handler in handleInput: 1 handleAction, 2
     * handleCommandKey, 3 handleBattleKey.
     */
    public void open(int mode) {
        subCount = 8;
        subCount = 7;
        initScreen();
        phase = (byte) mode;
        subCursor = 0;
        if (phase == 1) {
            busy = true;
            // Phase 1 opens on engine.startMenu with previousState 8 higher, so start screen 1
            // pairs with sell list 9.
            screenState = engine.startMenu;
            previousState = (byte) (8 + screenState);
            enterMenu(engine.shopId);
        } else if (phase == 2) {
            engine.pendingEffects.removeAllElements();
            // Example: areaWidth 200 and margin 10 leave 200 - 135 = 65.
            spriteRoom = areaWidth - (115 + 2 * margin);
            previewKind = 0;
            engine.battleGrid = new int[3][4];
            screenState = 0;
            pageIndex = 0;
            cursorIndex = 0;
            visibleRows = 9;
            util.helpLines = util.wrapText(util.textBlocks[3], areaWidth - 20, false, 0, true);
            previousState = 0;
            util.scrollPos = 0;
        } else if (phase == 3) {
            cursorIndex = 0;
            visibleRows = 0;
            scrollOffset = 0;
            // The height checks run last and override the width choice: a 240 x 200 screen gets 3.
            if (GameCore.screenWidth == 320) {
                boxMargin = 5;
            } else if (GameCore.screenWidth == 240) {
                boxMargin = 6;
            }
            if (GameCore.screenHeight < 220) {
                boxMargin = 4;
            }
            if (GameCore.screenHeight < 204) {
                boxMargin = 3;
            }
            initLayout();
        }
    }


    /**
     * Called before most refills so the cursors never point past the new list.
     */
    void clearSelection() {
        cursorIndex = 0;
        scrollOffset = 0;
        entries.removeAllElements();
    }


    /**
     * Back to the phase 2 main list: the screen counters go to 0 and savedStep regains the value
     * saved on entry.
     */
    void resetMenu() {
        lastKey = 0;
        savedStep = savedCursor;
        screenState = 0;
        subState = 0;
        anchorIndex = 0;
        pageIndex = 0;
        dirtyFlag = 0;
        actionIndex = 0;
        clearSelection();
    }


    /**
     * Builds the phase 1 list for screenState; screens 3, 4, 5, 6, 7, 14 and 15 return early with
     * their own row count, the rest use the formula at the end.
     */
    void enterMenu(byte menuId) {
        util.repaint();
        clearSelection();
        subState = 0;
        dirtyFlag = 0;
        if (screenState == 20) {
            for (int i = 0; i < 3; i++) {
                byte[] row = new byte[1];
                row[0] = (byte) i;
                entries.addElement(row);
            }
        } else if (screenState == 0) {
            for (int i = 1; i < engine.core.equipTable.size(); i++) {
                // Equipment is sold here when bit shopId of column 10 is set: a value of 5 (binary
                // 101) is sold by shops 0 and 2. Rows are {id, price column 9, type column 1}.
                if ((GameCore.readField(util.equipTable, i, 10, 0, null, false) >> engine.shopId & 1) == 1) {
                    byte[] row = new byte[3];
                    row[0] = (byte) i;
                    row[1] = (byte) GameCore.readField(util.equipTable, i, 9, 0, null, false);
                    row[2] = (byte) GameCore.readField(util.equipTable, i, 1, 0, null, false);
                    entries.addElement(row);
                }
            }
        } else if (screenState == 1) {
            for (int i = 1; i < engine.core.itemTable.size(); i++) {
                int flags = GameCore.readField(util.itemTable, i, 7, 0, null, false);
                int type = GameCore.readField(util.itemTable, i, 1, 0, null, false);
                // Items of type 4 or 5, tested with bit shopId of column 7; rows are {id, price
                // column 6, type}.
                if ((type == 4 || type == 5) && (flags >> engine.shopId & 1) == 1) {
                    byte[] row = new byte[3];
                    row[0] = (byte) i;
                    row[1] = (byte) GameCore.readField(util.itemTable, i, 6, 0, null, false);
                    row[2] = (byte) GameCore.readField(util.itemTable, i, 1, 0, null, false);
                    entries.addElement(row);
                }
            }
        } else if (screenState == 2) {
            for (int i = 1; i < engine.core.itemTable.size(); i++) {
                int flags = GameCore.readField(util.itemTable, i, 7, 0, null, false);
                if (GameCore.readField(util.itemTable, i, 1, 0, null, false) == 7 && (flags >> engine.shopId & 1) == 1) {
                    // Type 7 items buy units: [1] is the price (column 6), [2] and [3] columns 3
                    // and 4, which buyItem passes to createUnit.
                    byte[] row = new byte[4];
                    row[0] = (byte) i;
                    row[1] = (byte) GameCore.readField(util.itemTable, i, 6, 0, null, false);
                    row[2] = (byte) GameCore.readField(util.itemTable, i, 3, 0, null, false);
                    row[3] = (byte) GameCore.readField(util.itemTable, i, 4, 0, null, false);
                    entries.addElement(row);
                }
            }
        } else {
            if (screenState == 3 || screenState == 4) {
                if (screenState == 4) {
                    menu = new Menu();
                }
                setupRosterGrid();
                return;
            }
            if (screenState == 5) {
                gap = util.fontHeight + 6;
                rowGap = GameCore.screenHeight / 32;
                panelWidth = areaWidth * 2 / 3;
                panelX = originX + (areaWidth - panelWidth) / 2;
                for (int i = 0; i < 3; i++) {
                    byte[] row = new byte[4];
                    row[0] = (byte) GameCore.readField(util.shopTable, i, 0, 0, null, false);
                    row[1] = (byte) GameCore.readField(util.shopTable, i, 1, 0, null, false);
                    row[2] = (byte) GameCore.readField(util.shopTable, i, 2, 0, null, false);
                    row[3] = util.shopLevels[row[0]];
                    // The shop whose id equals engine.homeId is left out; [3] is that shop's level
                    // from util.shopLevels.
                    if (row[0] != engine.homeId) {
                        entries.addElement(row);
                    }
                }
                // Example: areaHeight 240, fontHeight 12 and screenHeight 320 give gap 18, rowGap
                // 10 and (240 - 18 - 12 - 10) / 28 = 7 rows.
                visibleRows = (short) ((areaHeight - 18 - paddingTop * 2 - rowGap) / (gap + rowGap));
                return;
            }
            if (screenState == 6 || screenState == 7) {
                fillRoster();
                visibleRows = (short) ((areaHeight - 18 - framePadding - util.fontHeight - framePadding - 2 - framePadding / 2) / (util.fontHeight + 2));
                return;
            }
            if (screenState == 14) {
                for (int i = 0; i < util.party.size(); i++) {
                    Unit u = (Unit) util.party.elementAt(i);
                    entries.addElement(u);
                }
                return;
            }
            if (screenState == 15) {
                for (int i = 0; i < util.reserve.size(); i++) {
                    Unit u = (Unit) util.reserve.elementAt(i);
                    entries.addElement(u);
                }
                return;
            }
        }
        // Same row formula as fillEquipList: 10 rows for a 240-high area with rowHeight 38.
        visibleRows = (short) ((areaHeight - 18 - rowHeight - framePadding - util.fontHeight - framePadding - 2 - framePadding / 2) / (util.fontHeight + 2));
    }


    /**
     * Appends without clearing; callers clear entries first.
     */
    private void fillRoster() {
        for (int i = 0; i < engine.battle.roster.size(); i++) {
            Unit u = (Unit) engine.battle.roster.elementAt(i);
            entries.addElement(u);
        }
    }


    /**
     * Sets up the roster grid: 35-pixel cells, gridColumns 2 on 128-wide screens and 3 otherwise
     * (used by moveCursor for up and down). It then lists the whole roster, so visibleRows equals
     * the roster size.
     */
    private void setupRosterGrid() {
        gap = 35;
        rowGap = 35;
        if (GameCore.screenWidth == 128) {
            gridColumns = 2;
            gridSize = 1;
        } else {
            gridColumns = 3;
            gridSize = 2;
        }
        // cardHeight is 35 on 128-wide screens and 70 otherwise; boxHeight is screenHeight / 32,
        // e.g. 10 at 320.
        cardHeight = gridSize * rowGap;
        panelHeight = util.fontHeight + 6;
        boxHeight = GameCore.screenHeight / 32;
        listIndex = 0;
        anchorIndex = 0;
        pageIndex = 0;
        dirtyFlag = 0;
        visibleRows = (short) (byte) engine.battle.roster.size();
        fillRoster();
    }
}
