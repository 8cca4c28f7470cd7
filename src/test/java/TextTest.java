/*
 * Checks GameCore's line wrapping and splitting on a fresh core, with widths taken from textWidth
 * so the checks hold whatever the font.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCore's text rules that every dialog and list rests on. */
public class TextTest {

    @Test
    public void wrapKeepsColourMarkersWithoutWidthAndGivesAtLeastOneLine() {
        GameCore core = Phone.start();
        int w = core.textWidth("一二三");
        // The width fits three characters. The '&2' and '&3' colour markers stay in the lines
        // without counting toward it.
        String[] lines = core.wrapText("&2一二*三四五&3六七八九十", w, true, 0, true);
        assertArrayEquals(new String[]{"&2一二*三", "四五&3六", "七八九", "十"}, lines);
        assertArrayEquals(new String[]{"a", "", "b"}, core.wrapText("a\n\nb", w, true, 0, true));
        // Even a width of 1 puts one character on each line.
        assertArrayEquals(new String[]{"一", "二"}, core.wrapText("一二", 1, true, 0, true));
        assertArrayEquals(new String[]{""}, core.wrapText("", w, true, 0, true));
    }

    @Test
    public void splitCutsAtEverySeparatorAndKeepsALoneField() {
        assertArrayEquals(new String[]{"3", "7%50"}, GameCore.split("3/7%50", '/'));
        assertArrayEquals(new String[]{"1", "", "2"}, GameCore.split("1\n\n2", '\n'));
        assertArrayEquals(new String[]{"12"}, GameCore.split("12", '/'));
    }
}
