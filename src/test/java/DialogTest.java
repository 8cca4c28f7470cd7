/*
 * Drives Dialog through a real GameCore whose key queue is filled ahead with Phone.keys, so each
 * modal call reads its answers through pollKey and returns. The checks read Dialog's static
 * results: softKeyResult, quantity, and textLines, which is null once a dialog closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Dialog's modal kinds, answered through GameCore's real key queue. */
public class DialogTest {

    static Dialog dialog(GameCore core) {
        // Phone clears the singleton for each new core, so the Dialog returned here works on this
        // test's state.
        return Dialog.getInstance(core.state);
    }

    @Test
    public void keysComeOutOldestFirstThenZero() {
        GameCore core = Phone.start();
        Phone.keys(core, new int[]{-1, 53});
        assertEquals(-1, core.pollKey());
        assertEquals(53, core.pollKey());
        assertEquals(0, core.pollKey());
    }

    @Test
    public void confirmIsYesOnFireLeftSoftOrFiveAndNoOnRightSoftOrClear() {
        GameCore core = Phone.start();
        Dialog d = dialog(core);
        int[] yes = {-5, -6, 53};
        for (int i = 0; i < yes.length; i++) {
            // An up arrow comes first, and the key after it still decides the answer.
            Phone.keys(core, new int[]{-1, yes[i]});
            assertTrue(d.showConfirm("?", 2));
        }
        int[] no = {-7, -8};
        for (int i = 0; i < no.length; i++) {
            Phone.keys(core, new int[]{no[i]});
            assertFalse(d.showConfirm("?", 2));
        }
        assertNull(Dialog.textLines);
    }

    @Test
    public void numberEntryWrapsAtTheCapAndNeverGivesZero() {
        GameCore core = Phone.start();
        Dialog d = dialog(core);
        // nextTarget sets the cap of the number entry to 25.
        core.state.nextTarget = 25;
        // 01 down wraps to the cap; one more up passes it and wraps to 01, then 02.
        Phone.keys(core, new int[]{-2, -5});
        d.showMessage("?", null, 7);
        assertEquals(25, Dialog.quantity);
        // A number entry closed with fire leaves softKeyResult 1.
        assertEquals(1, Dialog.softKeyResult);
        Phone.keys(core, new int[]{-2, -1, -1, -5});
        d.showMessage("?", null, 7);
        assertEquals(2, Dialog.quantity);
        // tens up 11, units down 10, tens down 00, which becomes 01
        Phone.keys(core, new int[]{-3, -1, -4, -2, -3, -2, -5});
        d.showMessage("?", null, 8);
        assertEquals(1, Dialog.quantity);
        // 09, tens down wraps to 2: 29 is past the cap, so the units drop to 5
        Phone.keys(core, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -3, -2, -5});
        d.showMessage("?", null, 8);
        assertEquals(25, Dialog.quantity);
        // Kind 6 closed with the right soft key leaves softKeyResult 2.
        Phone.keys(core, new int[]{-1, -7});
        d.showMessage("?", null, 6);
        assertEquals(2, Dialog.softKeyResult);
    }

    @Test
    public void optionListWrapsAndReturnsTheChosenIndexAboveTheLowByte() {
        GameCore core = Phone.start();
        Dialog d = dialog(core);
        String[] options = {"a", "b", "c"};
        Phone.keys(core, new int[]{-1, -5});
        // Up from option 0 wraps to option 2, and fire puts 1 in the low byte with the index 2
        // above it.
        int r = d.runDialog("?", 11, 0, options, null, 2);
        assertEquals(1, r & 0xFF);
        assertEquals(2, r >> 8);
        // From option 0, four downs go 1, 2, 0, 1, and the right soft key puts 2 in the low byte.
        Phone.keys(core, new int[]{-2, -2, -2, -2, -7});
        r = d.runDialog("?", 11, 0, options, null, 2);
        assertEquals(2, r & 0xFF);
        assertEquals(1, r >> 8);
    }

    @Test
    public void longTextPagesTwoLinesAKeyBeforeTheClosingKey() {
        GameCore core = Phone.start();
        Dialog d = dialog(core);
        Phone.keys(core, new int[]{-5, -5, -5, 99});
        d.showMessage("1\n2\n3\n4\n5", null, 2);
        assertEquals(99, core.pollKey());
    }

    @Test
    public void everyMessageKindOpensAndCloses() {
        GameCore core = Phone.start();
        Dialog d = dialog(core);
        // Kinds 0 to 3 wait for a key; kind 10 closes by itself.
        int[] waiting = {0, 1, 2, 3};
        for (int i = 0; i < waiting.length; i++) {
            Phone.keys(core, new int[]{-5});
            d.showMessage("?", null, waiting[i]);
            assertEquals(0, core.pollKey());
            assertNull(Dialog.textLines);
        }
        // Kind 10 reads no key, so nothing is queued for it.
        d.showMessage("?", null, 10);
        // On a map '#' cuts the fades of kinds 4 and 5 short.
        Phone.press(core, new int[]{-5});
        Phone.keys(core, new int[]{35});
        d.showMessage("?", null, 4);
        Phone.keys(core, new int[]{35});
        d.showMessage("?", null, 5);
        assertEquals(0, core.pollKey());
        assertNull(Dialog.textLines);
    }
}
