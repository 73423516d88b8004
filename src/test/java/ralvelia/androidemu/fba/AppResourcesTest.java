/*
 * Checks the string, colour, layout, menu and preference resources packed in each of five app
 * APKs, once per app, through that app's generated R class. The setup method runs before each test
 * and builds a Resources over the APK's assets, using the host display metrics and configuration.
 * It wraps that Resources in a themed Context so that inflaters and menus read from the APK. Each
 * test finds resource ids by reflection on the R nested classes under the package derived from the
 * app name. So each app's R must be on the test classpath, and the apk.dir system property must
 * point at the folder holding the APKs.
 */
package ralvelia.androidemu.fba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Loads each app's APK as the framework loads an installed package, and reads it through that app's R. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppResourcesTest {
    /**
     * Namespace for android: attributes, passed to the parser's attribute lookups in the
     * preferences test.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** Each layout, then the ids it declares with the class of view each one is. */
    private static final Object[][] LAYOUT_VIEWS = {
        {"emulator", "emulator", View.class, "LltEmulatorAds", LinearLayout.class,
            "imgaeview_notice", ImageView.class, "TextCancelAdsView", TextView.class},
        {"file_chooser", "goto_sdcard", ImageButton.class, "goto_parent", ImageButton.class,
            "path", TextView.class, "empty", TextView.class},
        {"game_gripper"},
        {"new_profile", "profile_name", EditText.class},
        {"seekbar_dialog", "value", TextView.class, "seekbar", SeekBar.class},
        {"setting_main", "settingLayout", LinearLayout.class},
        {"shortcut", "admob_stub", ViewStub.class, "name", TextView.class},
        {"start_game", "admob_stub", ViewStub.class, "helpbg", ImageView.class},
        {"state_slot_item", "screenshot", ImageView.class, "name", TextView.class, "detail", TextView.class},
        {"view_admob", "ads", LinearLayout.class},
    };

    /** Each menu, then its items: item menu_x is titled with string x. */
    private static final String[][] MENU_ITEMS = {
        {"emulator", "load_state", "save_state", "settings", "screenshot", "close"},
        {"file_chooser", "refresh"},
        {"key_profiles", "new_profile"},
        {"main", "search_roms", "help"},
    };

    /**
     * The name pattern labels each parameterized run with its app name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> apps() {
        // Each row is the single constructor argument: the APK file stem, which is also the
        // package suffix.
        return Arrays.asList(new Object[][] {
            {"MarvelSuperHeroes175"},
            {"MarvelSuperHeroesVs.StreetFighter516"},
            {"MarvelVs.Capcom517"},
            {"StreetFighterAlphaIII531"},
            {"VampireHunter2176"},
        });
    }

    private final String app;
    private final String pkg;
    private Resources res;
    private Context context;

    /**
     * For example, "VampireHunter2176" gives package ralvelia.androidemu.fba.VampireHunter2176 and
     * file VampireHunter2176.apk.
     */
    public AppResourcesTest(String app) {
        this.app = app;
        this.pkg = "ralvelia.androidemu.fba." + app;
    }

    @Before
    public void loadApk() {
        AssetManager assets = new AssetManager();
        // addAssetPath returns 0 when the path cannot be added, and the failure message names the
        // app.
        assertTrue(app, assets.addAssetPath(new File(System.getProperty("apk.dir"), app + ".apk").getPath()) != 0);
        Resources system = Resources.getSystem();
        res = new Resources(assets, system.getDisplayMetrics(), system.getConfiguration());
        // Both overrides are needed: LayoutInflater and PopupMenu resolve ids through getResources
        // and getAssets, and without them would look in the test application's own resources.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault) {
            @Override
            public Resources getResources() {
                return res;
            }

            @Override
            public AssetManager getAssets() {
                return res.getAssets();
            }
        };
    }

    private Class<?> rClass(String type) throws ClassNotFoundException {
        // Nested classes are loaded by binary name, for example ...R$layout for the layout ids.
        return Class.forName(pkg + ".R$" + type);
    }

    private int id(String type, String name) throws Exception {
        // R fields are static, so the receiver passed to getInt is null.
        return rClass(type).getField(name).getInt(null);
    }

    @Test
    public void everyFieldOfRResolvesToItsResource() throws Exception {
        Class<?>[] types = Class.forName(pkg + ".R").getClasses();
        // R must have exactly nine resource-type classes, so adding or removing a type breaks this
        // count.
        assertEquals(9, types.length);
        for (Class<?> type : types) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                // The id must map back to its own name, for example pkg:string/help.
                assertEquals(pkg + ":" + type.getSimpleName() + "/" + field.getName(), res.getResourceName(id));
                // Types without a case, such as id, only get the name check above.
                switch (type.getSimpleName()) {
                    case "array": assertTrue(field.getName(), res.getStringArray(id).length > 0); break;
                    case "color": res.getColor(id, null); break;
                    case "string": assertTrue(field.getName(), res.getString(id).length() > 0); break;
                    case "drawable": assertNotNull(field.getName(), res.getDrawable(id, null)); break;
                    // Opening the parser proves the compiled XML exists; close releases it.
                    case "layout": case "menu": case "xml": res.getXml(id).close(); break;
                    default: break;
                }
            }
        }
    }

    @Test
    public void entriesMatchTheirValuesAndNamedColoursKeepCss() throws Exception {
        int pairs = 0;
        for (Field field : rClass("array").getFields()) {
            if (field.getName().endsWith("_entries")) {
                // For example, speed_entries becomes speed_entryvalues, and both arrays must have
                // the same length.
                String values = field.getName().replace("_entries", "_entryvalues");
                assertEquals(values, res.getStringArray(id("array", values)).length,
                        res.getStringArray(field.getInt(null)).length);
                pairs++;
            }
        }
        // Seven entry/value pairs are expected, the same count as the ListPreferences checked
        // below.
        assertEquals(7, pairs);
        // The named colour must keep its CSS value, read as opaque ARGB.
        assertEquals(0xFFF0F8FF, res.getColor(id("color", "aliceblue"), null));
    }

    @Test
    public void layoutsInflateWithTheirViews() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] layout : LAYOUT_VIEWS) {
            // Inflating with a null parent returns the layout's own top view, and findViewById
            // also matches that view; this is how the emulator row checks its root id.
            View root = inflater.inflate(id("layout", (String) layout[0]), null);
            for (int i = 1; i < layout.length; i += 2) {
                View view = root.findViewById(id("id", (String) layout[i]));
                assertNotNull(layout[0] + "/" + layout[i], view);
                // The class must match exactly, so a subclass of the listed view fails.
                assertEquals(layout[0] + "/" + layout[i], layout[i + 1], view.getClass());
            }
        }
        // Every R.layout field needs a row in LAYOUT_VIEWS, otherwise the counts differ.
        assertEquals(LAYOUT_VIEWS.length, rClass("layout").getFields().length);
    }

    @Test
    public void menusInflateWithTheirTitledItems() throws Exception {
        for (String[] menu : MENU_ITEMS) {
            // The copy into an ArrayList is needed because the list from Arrays.asList is
            // fixed-size, and the add below would fail on it.
            List<String> items = new ArrayList<>(Arrays.asList(menu).subList(1, menu.length));
            // Apps whose R.id has menu_reset expect reset at index 3, giving load_state,
            // save_state, settings, reset, screenshot, close.
            if (menu[0].equals("emulator") && Arrays.stream(rClass("id").getFields()).anyMatch(f -> f.getName().equals("menu_reset"))) {
                items.add(3, "reset");
            }
            // The anchor view is only needed to build the PopupMenu; the menu is never shown.
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.inflate(id("menu", menu[0]));
            assertEquals(menu[0], items.size(), popup.getMenu().size());
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                // Item order in the inflated menu must match the list, with ids and titles checked
                // by position.
                assertEquals(id("id", "menu_" + items.get(i)), item.getItemId());
                assertEquals(res.getString(id("string", items.get(i))), item.getTitle().toString());
            }
        }
    }

    @Test
    public void preferencesJoinEachListToItsArrays() throws Exception {
        XmlResourceParser xml = res.getXml(id("xml", "preferences"));
        // Skips the start-of-document event and any leading events up to the root tag.
        while (xml.next() != XmlPullParser.START_TAG) { }
        assertEquals("PreferenceScreen", xml.getName());
        int lists = 0;
        // End tags and text are skipped, so every later start tag in the file must be a
        // ListPreference.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            assertEquals("ListPreference", xml.getName());
            String key = xml.getAttributeValue(ANDROID, "key");
            // The key must equal the entry name of the title string; a literal title makes the
            // lookup get 0 and fail.
            assertEquals(key, res.getResourceEntryName(xml.getAttributeResourceValue(ANDROID, "title", 0)));
            String entries = res.getResourceEntryName(xml.getAttributeResourceValue(ANDROID, "entries", 0));
            String values = res.getResourceEntryName(xml.getAttributeResourceValue(ANDROID, "entryValues", 0));
            // The entryValues array must be named after the entries array, as in the pairing test
            // above.
            assertEquals(key, entries.replace("_entries", "_entryvalues"), values);
            assertEquals(key, res.getStringArray(id("array", entries)).length, res.getStringArray(id("array", values)).length);
            lists++;
        }
        assertEquals(7, lists);
    }
}
