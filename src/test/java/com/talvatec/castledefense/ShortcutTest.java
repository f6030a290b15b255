/*
 * Checks under Robolectric that the first start of the game pins exactly one shortcut, labelled
 * CastleDefense and opening MainActivity, and that a later start does not pin it again once it is
 * gone.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowShortcutManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void firstStartPinsOneShortcut() throws Exception {
        ActivityController<MainActivity> app = AppRun.startGame();
        // The same manager is queried again after the restart, so both counts read the one
        // shadowed shortcut list.
        ShortcutManager shortcuts = app.get().getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("CastleDefense", pinned.get(0).getShortLabel().toString());
        assertEquals(MainActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        ShadowShortcutManager.reset(); // the user removed it from the home screen
        AppRun.restart(app);
        // Zero here shows that a restart does not re-pin a shortcut the user removed.
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
    }
}
