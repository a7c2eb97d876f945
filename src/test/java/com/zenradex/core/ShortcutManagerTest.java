/*
 * Traces how ShortcutManager scores answers: only the first answer at the next index is recorded,
 * and wrong answers lower the attempts left.
 */
package com.zenradex.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShortcutManagerTest {

    @Test
    public void scoresFirstAnswersAndFailsPastTheWrongAnswersAllowed() {
        ShortcutManager shortcut = new ShortcutManager(4, 10);
        assertEquals(3, shortcut.getAttempts());
        // Index 1 is answered twice and only the first, wrong answer is kept. Index 3 comes before
        // index 2 and is dropped, which leaves two results.
        shortcut.setResult(0, true);
        shortcut.setResult(1, false);
        shortcut.setResult(1, true);
        shortcut.setResult(3, true);
        assertArrayEquals(new boolean[]{true, false}, shortcut.getResults());
        // The loop answers 2 to 9 right except 5, so indices 0, 2–4 and 6–9 are right: 8 correct,
        // two wrong, and attempts fall from 3 to 1.
        for (int i = 2; i < 10; i++)
            shortcut.setResult(i, i != 5);
        assertEquals(8, shortcut.getCorrectCount());
        assertEquals(1, shortcut.getAttempts());
        assertTrue(shortcut.isCompleted());

        // With two questions, one wrong answer out of the two leaves it not completed.
        ShortcutManager failed = new ShortcutManager(4, 2);
        failed.setResult(0, false);
        failed.setResult(1, true);
        assertFalse(failed.isCompleted());
    }
}
