/*
 * Drives the app under Robolectric from launch to the main screen, waits for the store grid to
 * fill, then prints the tabs and issue cells and renders the window into a PNG. KioskAppDriver
 * owns the app's lifecycle: launchToMainScreen comes first, and stop sits in finally so a failed
 * wait still tears the app down. shownButton and isShown walk each cell's view tree to report
 * which action button a reader would see.
 */
package com.ralvavan.dp.template.kiosk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.bibliotecanacional.ebooks.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Running the app"): runs the app from its launcher activity to the
 * main screen, prints what that screen shows and saves a picture of it in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        KioskAppDriver driver = new KioskAppDriver();
        try {
            KioskMainTabActivity main = driver.launchToMainScreen();
            GridView grid = KioskAppDriver.findAll(main.getWindow().getDecorView(), GridView.class).get(0);
            // The adapter fills after launch, so reading the count right away could print an empty
            // list; get(0) above already assumes a GridView exists.
            KioskAppDriver.waitUntil("the store's issues", () -> grid.getAdapter().getCount() > 0);
            // Lets the covers load
            long end = System.currentTimeMillis() + 3000;
            // The condition ignores the covers and only checks the clock, so this is a fixed
            // three-second pause through the driver's polling.
            KioskAppDriver.waitUntil("the covers", () -> System.currentTimeMillis() > end);

            StringBuilder out = new StringBuilder("\n== Main screen ==\nTabs:");
            ActionBar actionBar = main.getSupportActionBar();
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                // The selected tab is wrapped in brackets: tabs A and B with B selected print " A
                // [B]".
                out.append(i == actionBar.getSelectedNavigationIndex() ? " [" : " ").append(actionBar.getTabAt(i).getText())
                        .append(i == actionBar.getSelectedNavigationIndex() ? "]" : "");
            }
            out.append("\nStore issues:\n");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each cell is built fresh from the adapter with no convertView instead of read
                // from the grid's children; the cast assumes the adapter yields only IssueView.
                IssueView cell = (IssueView) grid.getAdapter().getView(i, null, grid);
                IssueKiosk issue = cell.getIssue();
                TextView price = cell.findViewById(R.id.AF_issuePrice);
                // The name is padded to 28 characters and the price to 10, and the price is blank
                // when its view is missing or not VISIBLE.
                out.append(String.format("  %-28s %-10s %s%n", issue.getName(), price == null || price.getVisibility() != View.VISIBLE ? "" : price.getText(),
                        shownButton(cell)));
            }
            System.out.println(out);

            View root = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap is transparent, so white fills whatever the views leave
            // undrawn.
            picture.eraseColor(Color.WHITE);
            root.draw(new Canvas(picture));
            File file = new File("target/main-screen.png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Picture of the main screen: " + file.getAbsolutePath());
        } finally {
            driver.stop();
        }
    }

    /**
     * @return the label of the cell's shown action button
     */
    static String shownButton(View cell) {
        // Returns the first visible button in this fixed order, so if two were shown only the
        // earlier would be reported; returns "" when none is.
        for (int id : new int[] { R.id.AF_issueBuyButton, R.id.AF_issueDownloadButton, R.id.AF_issueCancelDownloadButton, R.id.AF_issueReadButton }) {
            TextView button = cell.findViewById(id);
            if (button != null && isShown(button, cell)) {
                return "[" + button.getText() + "]";
            }
        }
        return "";
    }

    private static boolean isShown(View view, View root) {
        // Climbs from the view through its parents and fails on the first one not VISIBLE, so a
        // button inside a hidden container counts as hidden; the cast assumes every parent up to
        // root is a View.
        for (View v = view; v != null; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (v == root) {
                return true;
            }
        }
        // Reached only when the parent chain ends without meeting root, so then only the ancestors
        // walked were checked.
        return true;
    }
}
