/**
 * The player's purse: gold, and the two supplies that pay for hero skills (A) and unit
 * skills (B). StageLoader saves and loads all three.
 */
public class Player {
    static int gold = 0;
    static int supplyA = 0;
    static int supplyB = 0;
}
