/*
 * Tests MainActivity's start-up and its first dialogs: layout, the rooted-device block, the
 * storage permission flow from the activity and from the tabs, and the version dialog. Most tests
 * build the activity directly instead of with launch. Storage is then not granted, so start-up
 * asks for it.
 */
package com.bravedor.fileencrypter;

import static com.bravedor.fileencrypter.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.bravedor.fileencrypter.filechooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1; the README's start command runs this test. */
    @Test
    public void startShowsToolbarTwoTabsAndTheirFragments() {
        // No permission is granted, so start-up requests storage; the request is checked further
        // down.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(main.getSupportActionBar());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Standard", tabs.getTabAt(0).getText().toString());
        assertEquals("Advanced", tabs.getTabAt(1).getText().toString());
        ViewPager pager = main.findViewById(R.id.container);
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Exactly two fragments, standard first, matching the tab order.
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0) instanceof StandardEncryptionFragment);
        assertTrue(fragments.get(1) instanceof AdvancedEncryptionFragment);
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(main.findViewById(R.id.fab));
        // The activity's own request for storage, recorded by the shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        System.out.println("MainActivity is up: toolbar, tabs " + tabs.getTabAt(0).getText() + " / "
                + tabs.getTabAt(1).getText() + " over " + fragments + ", round button " + main.findViewById(R.id.fab));
    }

    /** Job 2. */
    @Test
    public void rootedDeviceGetsOnlyTheUnrootDialogWhoseExitFinishes() {
        // Build.TAGS containing test-keys makes RootChecker.isRooted return true.
        ShadowBuild.setTags("test-keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("You MUST UNROOT before using this app. Closing!", message(dialog));
        // A rooted start leaves the pager without an adapter and asks for no permission.
        assertNull(((ViewPager) main.findViewById(R.id.container)).getAdapter());
        assertNull(shadowOf(main).getLastRequestedPermission());
        // The dialog's negative button finishes the activity.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    /** Job 3, the activity's own request. */
    @Test
    public void refusedStartupPermissionWarnsRetriesAndExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        answerPermission(main, false);
        AlertDialog warning = latestDialog();
        assertEquals("Warning!", title(warning));
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // The retry comes from the activity itself, with request code 0.
        assertEquals(0, answerPermission(main, false));
        // Refusing again shows a new dialog, whose negative button exits.
        assertNotSame(warning, latestDialog());
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    /** Job 3, the tabs' requests (storage granted at start, revoked later): the tab warns, and a granted retry opens the picker. */
    @Test
    public void refusedPermissionFromATabWarnsAndRetryThenOpensThePicker() {
        // Single-file mode, so a granted retry ends in FileChooser.
        prefs().edit().putBoolean("RecursiveMode", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        answerPermission(main, true);
        // Revoked after start-up, so the tab's button has to ask again.
        shadowOf(app()).denyPermissions(STORAGE);
        click(main, R.id.buttonAesEncrypt);
        // A request started from a fragment carries a nonzero value above the low 16 bits, so this
        // shows the tab asked, not the activity.
        assertNotEquals(0, answerPermission(main, false) >> 16);
        AlertDialog warning = latestDialog();
        assertEquals("Warning!", title(warning));
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // The low 16 bits hold the tab's own code, 0 for the advanced encrypt button, and
        // FileChooser is then started with that same code.
        assertEquals(0, answerPermission(main, true) & 0xffff);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode & 0xffff);

        shadowOf(app()).denyPermissions(STORAGE);
        click(main, R.id.buttonDecrypt);
        // The standard decrypt button asks with its own code, 1.
        assertEquals(1, answerPermission(main, true) & 0xffff);
        assertEquals(FileChooser.class.getName(), started(main));
    }

    /** Job 4. */
    @Test
    public void roundButtonShowsVersionNameAndCode() {
        MainActivity main = launch(true);
        click(main, R.id.fab);
        // The dialog text joins the build's version name 1.0 and version code 1.
        assertEquals("App version name is:1.0\nApp version code is:1", message(latestDialog()));
    }
}
