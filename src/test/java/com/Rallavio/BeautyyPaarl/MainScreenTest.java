/*
 * Runs MainActivity under Robolectric against a local app-list server started as a Python process,
 * checking the list and its same-day cache, store links, update prompts, the buttons and the ad
 * banner. The server is given a temp catalogue file that is rewritten before each test from the
 * text saved at start, then changed per test through editThisApp. Before each launch
 * MainActivity.apiUrl points at that server and isFirstRun is stored false, so the main screen
 * opens instead of finishing. launch() waits, driving the main looper, until the loader is gone,
 * so assertions run after the answer has been handled.
 */
package com.Rallavio.BeautyyPaarl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen against the app-list server stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Package name: it names the preferences file read by prefs() and is the id in this app's
     * store link.
     */
    private static final String APP = "com.Rallavio.BeautyyPaarl";
    /**
     * One server process serves every test in the class, so it is started and stopped once, in the
     * class-level hooks.
     */
    private static Process server;
    private static File catalogue;
    /**
     * Catalogue text read once from the repository file, written back before each test so every
     * edit starts from the same three entries.
     */
    private static String original;
    private static String api;

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalogue is read before the copy is made, so the repository file itself is never
        // written.
        original = new String(Files.readAllBytes(new File("stubs/server/catalogue.json").toPath()));
        catalogue = File.createTempFile("catalogue", ".json");
        // The script gets "0" and the temp catalogue path. Its error output is discarded because
        // nothing reads it.
        server = new ProcessBuilder("python3", "stubs/server/app_list_server.py", "0",
                catalogue.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the script prints its first line, which is taken as the port it listens on.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        api = "http://127.0.0.1:" + port + "/admin/api/getAllApplications/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        // Removes the temp catalogue once no test needs it.
        catalogue.delete();
    }

    @Before
    public void accepted() throws Exception {
        // Undoes any earlier test's edit to the catalogue.
        Files.write(catalogue.toPath(), original.getBytes());
        // A static field, so it applies to every activity built after this.
        MainActivity.apiUrl = api;
        // commit writes synchronously, so the flag is stored before the activity reads it at
        // creation.
        prefs().edit().putBoolean("isFirstRun", false).commit();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is private mode, the same file the app opens by its package name.
        return RuntimeEnvironment.getApplication().getSharedPreferences(APP, 0);
    }

    // The catalogue's first entry is this app.
    private static void editThisApp(String from, String to) throws Exception {
        // from is a regular expression, and only its first match is replaced.
        Files.write(catalogue.toPath(), original.replaceFirst(from, to).getBytes());
    }

    private static MainActivity launch() throws Exception {
        // setup() runs create, start and resume, which starts the list request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loader = main.findViewById(R.id.app_loader);
        waitFor(() -> loader.getVisibility() == View.GONE);
        return main;
    }

    // Runs the main looper, its clock too (image answers are batched with a delay), until done.
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Ten seconds at most. After that the final assert fails the test instead of asserting on
        // a half-loaded screen.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock on 10 ms so delayed posts run, and the sleep gives
            // the network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void signalServer(String signal) throws Exception {
        // Sends the signal through the shell's kill to the server's pid. Waiting makes sure it is
        // delivered before the next step.
        new ProcessBuilder("sh", "-c", "kill -" + signal + " " + server.pid()).start().waitFor();
    }

    private static GridView grid(MainActivity main) {
        return main.findViewById(R.id.app_list);
    }

    private static void click(MainActivity main, int position) {
        // No view is passed. The position also serves as the item id.
        grid(main).performItemClick(null, position, position);
    }

    private static String started(MainActivity main) {
        // Each call takes the next started intent off the queue. A null result means nothing was
        // opened.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void listArrivesIsCachedAndReadTheSameDay() throws Exception {
        MainActivity main = launch();
        GridView grid = grid(main);
        // The catalogue holds three entries, and each one becomes a tile.
        assertEquals(3, grid.getAdapter().getCount());
        View tile = grid.getChildAt(1);
        assertEquals("Nail Art", ((TextView) tile.findViewById(R.id.title)).getText().toString());
        // The tile's NetworkImageView fetches its icon from the server.
        ImageView icon = tile.findViewById(R.id.thumbnail);
        waitFor(() -> icon.getDrawable() != null);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // The cache is stamped with today's date in the default format. A later launch compares
        // against this stamp.
        assertEquals(DateFormat.getDateInstance().format(new Date()), prefs().getString("date", null));
        assertTrue(prefs().getString("appData", "").contains("Glow Tips"));
        assertNull(ShadowDialog.getLatestDialog()); // current_version_code 1: no prompt

        MainActivity.apiUrl = "http://127.0.0.1:1/"; // a server that answers nothing
        // The date still matches today, so the cached list fills the grid without the server.
        assertEquals(3, grid(launch()).getAdapter().getCount());
    }

    @Test
    public void failAnswerAndUnreachableServerHideTheLoader() throws Exception {
        // With this text changed the server answers with a failure, so no tile is shown and
        // nothing is cached.
        editThisApp("bp-7f3a9c21", "a-wrong-key");
        assertEquals(0, grid(launch()).getAdapter().getCount());
        assertNull(prefs().getString("appData", null));

        MainActivity.apiUrl = "http://127.0.0.1:1/";
        // Nothing is cached, so an unreachable server leaves the grid empty, yet launch() still
        // sees the loader hidden.
        assertEquals(0, grid(launch()).getAdapter().getCount());
    }

    @Test
    public void tilesOpenTheirStorePage() throws Exception {
        MainActivity main = launch();
        click(main, 0);
        assertEquals("market://details?id=com.Rallavio.GlowTips", started(main));
        click(main, 2); // empty package name
        assertNull(started(main));

        String web = "http://play.google.com/store/apps/details?id=com.Rallavio.NailArt";
        // With activity checks on, only the web page registered below can be started. The market:
        // link fails, so the tile falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        click(main, 1);
        assertEquals(web, started(main));
    }

    @Test
    public void updatePromptOpensTheStore() throws Exception {
        // Each case holds the text to find, its replacement, the expected positive button label,
        // and the package the store link should name. A higher current_version_code asks to update
        // this app, while a non-empty alternative_package asks to install that package.
        String[][] cases = {
                {"\"current_version_code\": \"1\"", "\"current_version_code\": \"2\"", "Update", APP},
                {"\"alternative_package\": \"\"", "\"alternative_package\": \"com.Rallavio.NailArt\"",
                        "Install", "com.Rallavio.NailArt"}};
        for (String[] c : cases) {
            editThisApp(c[0], c[1]);
            // Clearing the date forces a fresh fetch instead of the list cached by the previous
            // launch.
            prefs().edit().remove("date").commit();
            MainActivity main = launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[2], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the button click posted before its started intent is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=" + c[3], started(main));
        }
    }

    @Test
    public void noPromptForANullPackageTheInstalledVersionOrAClosedScreen() throws Exception {
        // A null alternative package must not prompt.
        editThisApp("\"alternative_package\": \"\"", "\"alternative_package\": null");
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        editThisApp("\"current_version_code\": \"1\"", "\"current_version_code\": \"2\"");
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(APP);
        // The installed version now equals the server's version 2, so no update is asked for.
        installed.versionCode = 2;
        prefs().edit().remove("date").commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // The screen is closed before the answer that asks for an update arrives: the server is
        // held still until then.
        installed.versionCode = 1;
        prefs().edit().remove("date").commit();
        // STOP freezes the server, so the request sent at setup gets no answer until the screen is
        // destroyed.
        signalServer("STOP");
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The loader is taken before the destroy, so the wait can still watch it hide once the
        // answer arrives.
        View loader = closed.get().findViewById(R.id.app_loader);
        closed.pause().stop().destroy();
        signalServer("CONT");
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buttonsAndBannerAd() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.start).performClick();
        assertEquals(SecondActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + APP, started(main));

        LinearLayout ad = main.findViewById(R.id.native1);
        // The banner area holds a single rendered view reading "Ad".
        assertEquals(1, ad.getChildCount());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }
}
