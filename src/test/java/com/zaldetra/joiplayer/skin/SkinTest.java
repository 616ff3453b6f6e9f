/*
 * Builds a real skin resource package with aapt, registers it and decoys with Robolectric's
 * package manager, and checks how the app lists, applies, reloads and drops a skin. The first test
 * chooses the skin through the settings screen and reads its dimension and drawable back from
 * AppResourcesLoader. It then simulates a fresh process start, and finally removes the package so
 * the service clears the setting and the app's own values return. The second test calls
 * SkinPackages.findSkinPackages directly. AppResourcesLoader is a singleton, so its instance is
 * nulled by reflection after each test to keep one test's skin out of the next.
 */
package com.zaldetra.joiplayer.skin;

import static com.zaldetra.joiplayer.ui.activity.CustomBgActivityTest.await;
import static com.zaldetra.joiplayer.ui.activity.CustomBgActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.player.AudioPlaybackService;
import com.zaldetra.joiplayer.ui.activity.SettingsActivity;
import com.zaldetra.joiplayer.ui.activity.SettingsActivityTest;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.SkinPackages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Skin packages. The skin is a real resource package, built by aapt as the build builds
 * the app's, and installed in Robolectric's package manager, which opens its resources.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    /**
     * The same name goes into the generated manifest and into install, so the built package and
     * the registered package agree.
     */
    private static final String SKIN = "com.example.joiplayer.skin.red";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> settings;
    private ServiceController<AudioPlaybackService> service;

    @After
    public void tearDown() throws Exception {
        if (settings != null) {
            // The activity and service are torn down before the loader is reset, so neither
            // touches a fresh loader afterwards.
            settings.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        resetLoader();
    }

    private static void resetLoader() throws Exception {
        // Nulls the private static field so the next getInstance builds a new loader; renaming
        // that field makes this throw NoSuchFieldException.
        Field instance = AppResourcesLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A skin that recolours the player's back button and rounds covers by 21dp. */
    private File buildSkin() throws Exception {
        File root = dir.newFolder("skin");
        File values = new File(root, "res/values");
        values.mkdirs();
        write(new File(root, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + SKIN + "\"><application /></manifest>");
        // A colour given as a drawable resource comes back as a ColorDrawable, and the 21dp
        // dimension comes back in pixels, scaled by density.
        write(new File(values, "skin.xml"), "<resources><drawable name=\"ic_player_back\">#FFFF0000</drawable>"
                + "<dimen name=\"cover_corner_radius\">21dp</dimen></resources>");
        File apk = new File(root, "skin.apk");
        // aapt must be on the PATH and the framework resources at the given path; -I resolves the
        // android namespace and -f overwrites an existing output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", root + "/AndroidManifest.xml",
                "-S", root + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit fails the test here, before a broken package is installed.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * sourceDir points at the apk so the package manager can open its resources; the meta-data
     * carries the skin flag and the label becomes the name shown in the list.
     */
    private void install(String name, String apk, Bundle metaData, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        info.applicationInfo.metaData = metaData;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private float coverRadius() {
        return AppResourcesLoader.getInstance().getSkinDimension(app, R.dimen.cover_corner_radius);
    }

    @Test
    public void anInstalledSkinIsListedReplacesTheAppsResourcesAndItsRemovalRestoresThem() throws Exception {
        // Dimensions come back in pixels, so expected values are dp times density.
        float density = app.getResources().getDisplayMetrics().density;
        String apk = buildSkin().getPath();
        Bundle skin = new Bundle();
        skin.putBoolean("com.joiplayer.skin", true);
        install(SKIN, apk, skin, "Red");
        // named like a skin, but without the skin flag in its meta-data
        Bundle other = new Bundle();
        // This decoy shares the apk but has only a description key, so it must not appear in the
        // list.
        other.putString("com.joiplayer.skin_description", "not a skin");
        install("com.example.joiplayer.skin.fake", apk, other, "Fake");
        // Skins are switched on before the activity starts; commit writes synchronously, so the
        // page reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_skin_enabled), true).commit();

        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        tap(R.string.key_pref_ui);
        ListPreference skins = (ListPreference) page().findPreference(app.getString(R.string.key_skin_package_name));
        // The skin list is filled off the main thread, and the preference is only enabled once its
        // entries are set.
        await(skins::isEnabled);
        // The "none" entry has the empty value and comes first; the decoy is absent.
        assertArrayEquals(new CharSequence[] {"", SKIN}, skins.getEntryValues());
        assertEquals(Arrays.asList(app.getString(R.string.none), "Red"), Arrays.asList(skins.getEntries()));

        tap(R.string.key_skin_package_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the Red entry, and the positive button confirms the choice.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SKIN, AppSettings.getSkinPackageName(app));
        // 21dp at the test density, within 0.01 px.
        assertEquals(21 * density, coverRadius(), 0.01f);
        ColorDrawable back = (ColorDrawable) AppResourcesLoader.getInstance().getDrawableOrDefault(app, R.drawable.ic_player_back);
        assertEquals(0xFFFF0000, back.getColor());

        // a new process loads the chosen skin at its start
        resetLoader();
        // After the reset, onCreate must load the saved skin by itself, as a new process would.
        app.onCreate();
        assertEquals(21 * density, coverRadius(), 0.01f);

        // the service hears of the package's removal
        service = Robolectric.buildService(AudioPlaybackService.class).create();
        shadowOf(app.getPackageManager()).deletePackage(SKIN);
        // deletePackage alone sends nothing, so the removal broadcast is sent explicitly, with the
        // package name in the data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", SKIN, null)));
        idle();
        assertTrue(TextUtils.isEmpty(AppSettings.getSkinPackageName(app)));
        // The radius falls back to the app's own 4dp, and the back icon is no longer the skin's
        // colour.
        assertEquals(4 * density, coverRadius(), 0.01f);
        assertTrue(!(AppResourcesLoader.getInstance().getDrawableOrDefault(app, R.drawable.ic_player_back) instanceof ColorDrawable));
    }

    @Test
    public void aPackageNamedLikeASkinWithoutMetaDataDoesNotStopTheSkinScan() throws Exception {
        String apk = buildSkin().getPath();
        Bundle skin = new Bundle();
        skin.putBoolean("com.joiplayer.skin", true);
        // Null meta-data, installed ahead of the real skin, must be skipped without ending the
        // scan.
        install("com.example.joiplayer.skin.bare", apk, null, "Bare");
        install(SKIN, apk, skin, "Red");

        List<PackageInfo> skins = SkinPackages.findSkinPackages(app);
        assertEquals(1, skins.size());
        assertEquals(SKIN, skins.get(0).packageName);
    }

    private PreferenceFragment page() {
        return SettingsActivityTest.page(settings.get());
    }

    private void tap(int key) {
        SettingsActivityTest.tap(page(), key);
    }
}
