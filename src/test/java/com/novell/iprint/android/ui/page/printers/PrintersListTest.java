/*
 * Opens PrintersActivity from the home drawer against one PrintServerStandIn, or two in the
 * spinner test. It checks the list the adapter holds: the server's four printers, search
 * filtering, and a refresh after the server is restarted on the same port with more printers. It
 * also covers the server spinner and the display-name rules of the printer details page. Counts
 * are polled with waitUntil because printers load asynchronously, and a restarted server is
 * trusted again before the refresh.
 */
package com.novell.iprint.android.ui.page.printers;

import static com.novell.iprint.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.novell.iprint.android.AppTestSupport;
import com.novell.iprint.android.IPrintHomeActivity;
import com.novell.iprint.android.R;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.model.printer.PrinterItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printserver.PrintServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintersListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PrintServerStandIn server;
    private PrintServerStandIn second;

    @Before
    public void setUp() throws Exception {
        // Clears in-memory credentials, then adds a fresh server for each test.
        IPrintAccount.resetInMemoryCredentials();
        AppTestSupport.pastFirstRun();
        server = AppTestSupport.startServer();
        AppTestSupport.addServer(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // Only the spinner test starts a second server.
        if (second != null) {
            second.stop();
        }
    }

    /** The drawer's Printers item: the list, search, and a swipe that fetches the server's list again. */
    @Test
    public void listsSearchesAndRefreshesPrintersOfTheServer() throws Exception {
        PrintersActivity activity = openFromDrawer();
        RecyclerView list = activity.findViewById(R.id.printerListRecylerView);
        // The default server offers four printers.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("lob");
        // "lob" leaves one printer; the search is then cleared, so the refresh works on the full
        // list.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("");

        // Restarts on the same port, so the app's saved server entry still reaches it; the new
        // server adds Annex, making five.
        int port = server.port();
        server.stop();
        server = AppTestSupport.startServer("port=" + port, "printer.Annex.location=Annex");
        AppTestSupport.trust(server);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshContainer);
        PrintersListFragment fragment = (PrintersListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.masterFragment);
        // Calls the fragment's refresh directly and also waits for the swipe indicator to stop.
        fragment.onRefresh();
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && !swipe.isRefreshing());
    }

    /** A search with '_' keeps matching it literally when a refresh reloads the list. */
    @Test
    public void searchWithAnUnderscoreStillMatchesAfterARefresh() throws Exception {
        PrintersActivity activity = openFromDrawer();
        RecyclerView list = activity.findViewById(R.id.printerListRecylerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("lab_");

        int port = server.port();
        server.stop();
        // Lab12 would match "lab_" if '_' were a one-character wildcard, as in SQL LIKE, so only
        // Lab_1 may remain; the match also ignores case.
        server = AppTestSupport.startServer("port=" + port, "printer.Lab_1.location=Annex", "printer.Lab12.location=Annex");
        AppTestSupport.trust(server);
        PrintersListFragment fragment = (PrintersListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.masterFragment);
        fragment.onRefresh();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // Lays out the list so its first row view exists.
        list.layout(0, 0, 480, 800);
        assertEquals("Lab_1", ((TextView) list.getChildAt(0).findViewById(R.id.printerNameView)).getText().toString());
    }

    @Test
    public void spinnerPicksOneOfTwoServers() throws Exception {
        second = AppTestSupport.startServer("printer.Annex.location=Annex");
        AppTestSupport.addServer(second);
        PrintersActivity activity = openFromDrawer();
        RecyclerView list = activity.findViewById(R.id.printerListRecylerView);
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Before any choice the list holds both servers' printers, 4 + 5 = 9; position 2 then
        // shows the second server's 5 and position 1 the first server's 4.
        waitUntil(() -> list.getAdapter().getItemCount() == 9);

        spinner.setSelection(2);
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        spinner.setSelection(1);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    /** A row opens the printer's details, where its display name is changed; a used name is refused. */
    @Test
    public void detailsSaveADisplayNameAndRefuseOneInUse() {
        PrintersActivity activity = openFromDrawer();
        RecyclerView list = activity.findViewById(R.id.printerListRecylerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Laying out first makes the view holder for position 0 available to click.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The details page is chosen by the selected_printer_id extra.
        int printerId = details.getIntExtra("selected_printer_id", -1);
        String name = PrinterItem.getPrinterItemById(context, printerId).getName();

        PrinterInformationActivity info = Robolectric.buildActivity(PrinterInformationActivity.class, details).setup().get();
        assertEquals(name, ((TextView) info.findViewById(R.id.printerNameView)).getText().toString());
        EditText displayName = info.findViewById(R.id.printerDisplayEditText);
        displayName.setText("Front desk");
        // The Done action saves the display name straight to the database.
        displayName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Front desk", PrinterItem.getPrinterItemById(context, printerId).getDisplayName());

        // other is the printer now called Front desk. A different printer, id 2 or 1 (whichever
        // the first was not), then tries the same name and must get already_exists while the name
        // stays with the first printer.
        PrinterItem other = PrinterItem.getPrinterItemByDisplayName(context, "Front desk");
        PrinterInformationActivity otherInfo = Robolectric.buildActivity(PrinterInformationActivity.class,
                new Intent(context, PrinterInformationActivity.class).putExtra("selected_printer_id",
                        printerId == 1 ? 2 : 1)).setup().get();
        EditText otherName = otherInfo.findViewById(R.id.printerDisplayEditText);
        otherName.setText("Front desk");
        otherName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(context.getString(R.string.already_exists),
                ((TextInputLayout) otherInfo.findViewById(R.id.printerDisplayLayout)).getError().toString());
        assertEquals(other.getName(), PrinterItem.getPrinterItemByDisplayName(context, "Front desk").getName());
    }

    private PrintersActivity openFromDrawer() {
        IPrintHomeActivity home = Robolectric.buildActivity(IPrintHomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Fires the drawer's Printers item as a tap would; home must then start PrintersActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_printers, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PrintersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrintersActivity.class, intent).setup().get();
    }
}
