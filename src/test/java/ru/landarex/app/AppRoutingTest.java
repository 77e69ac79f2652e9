/*
 * Checks how AppRouting.apply rewrites the [Interface] section of a tunnel config from the saved
 * app choice. Packages are placed in Robolectric's package manager to decide which of the saved
 * choices still count.
 */
package ru.landarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRoutingTest {
    private final KsvApp app = (KsvApp) RuntimeEnvironment.getApplication();

    /**
     * Registers a package with Robolectric's package manager; enabled set to false stands for an
     * app that is installed but turned off.
     */
    static void install(KsvApp app, String id, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = id;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void byDefaultOnlyThisAppIsExcluded() throws Exception {
        // With nothing saved, the line that excludes the app's own package goes right after the
        // [Interface] header, ahead of the keys already there.
        assertEquals("[Interface]\nExcludedApplications = ru.landarex.app\nPrivateKey = k",
                AppRouting.apply(app, "[Interface]\nPrivateKey = k"));
    }

    @Test
    public void selectedOnlyIncludesInstalledEnabledChoicesSortedOnce() throws Exception {
        install(app, "b.app", true);
        install(app, "a.app", true);
        install(app, "off.app", false);
        // gone.app is not installed, off.app is disabled and the app's own id is dropped, which
        // leaves a.app and b.app, joined in sorted order.
        AppRouting.save(app, true, Set.of("b.app", "a.app", "off.app", "gone.app", "ru.landarex.app"));
        assertEquals("[Interface]\nIncludedApplications = a.app, b.app\n",
                AppRouting.apply(app, "[Interface]\n"));
    }

    @Test
    public void selectedOnlyWithNothingLeftFailsWith400() {
        AppRouting.save(app, true, Set.of("gone.app", "ru.landarex.app"));
        // Here every choice is filtered out, so apply refuses with code 400 instead of writing an
        // empty list.
        Api.Failure failure = assertThrows(Api.Failure.class, () -> AppRouting.apply(app, "[Interface]\n"));
        assertEquals(400, failure.code);
        assertEquals("Выберите хотя бы одно установленное приложение в разделе «Приложения через VPN».",
                failure.getMessage());
    }
}
