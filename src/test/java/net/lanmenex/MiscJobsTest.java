/*
 * Drives the app's expense, document, pay stub, survey and evaluation screens under Robolectric
 * against a backend replacement that the whole class shares; it is started once, stopped at the
 * end, and has its data reset before each test. Each test signs in first, then walks from screen
 * to screen: it opens an activity, reads the intent that activity launched and opens that intent's
 * target itself. Results go back by hand through returnResult or receiveResult. The assertions
 * check what the screens show and also what the backend's store holds or which requests it served,
 * so a screen that looks right but sent nothing still fails.
 */
package net.lanmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.ui2.MenuEntry;
import app.ui2.MenuItemType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/**
 * Expenses, documents, pay stubs, surveys and evaluations (E1, D1, D2, V1, V2), from the home menu
 * and the main menu's banners, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshData() {
        // Reset before every test so that expenses added or deleted and surveys or evaluations
        // completed by one test don't change the counts another test asserts, such as the two
        // starting expenses.
        server.reset();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the screen; screens started before are forgotten (the host keeps one list for all). */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Clearing here means the next intent read from this screen is one started after setup,
        // not one started while the screen was being created.
        Shadows.shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Signs alice in on the login screen; returns the next screen's intent (the biometric offer). */
    private static Intent signIn() throws InterruptedException {
        Host.startProcess();
        LoginActivity login = open(LoginActivity.class, new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("Secret123");
        login.findViewById(R.id.login).performClick();
        // Callers that only need to be signed in ignore the returned intent.
        return Host.nextStarted(login);
    }

    /** Signs in, skips the biometric offer and opens the main menu it starts. */
    private static D23MainMenuActivity mainMenu() throws Exception {
        BiometricSignActivationActivity offer = open(BiometricSignActivationActivity.class, signIn());
        // Skipping is the way past the offer; the main menu is the screen the offer starts after
        // the skip.
        offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        return open(D23MainMenuActivity.class, Host.nextStarted(offer));
    }

    /** Signs in, opens the home menu as the main menu's Home tab does and taps one of its rows. */
    private static Activity fromHome(MenuItemType item) throws Exception {
        signIn();
        HomeMenuActivity home = open(HomeMenuActivity.class, new Intent(app(), HomeMenuActivity.class));
        ListView menu = home.findViewById(R.id.main_listview_menu);
        // The home menu's list gets its adapter later, so the rows are counted only once an
        // adapter is there.
        Host.waitFor(() -> menu.getAdapter());
        // Every row of the wanted type is clicked, through the card_item view of a freshly built
        // row view rather than through performItemClick; if no row matches, nothing is started.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuEntry) menu.getAdapter().getItem(i)).getType() == item) {
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.card_item).performClick();
            }
        }
        Intent next = Host.nextStarted(home);
        // The launched class is loaded by name so that one helper serves every row; callers cast
        // the result to the screen they expect, and a different screen fails that cast.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The intent the activity launched through its ActivityResultRegistry. */
    private static Intent nextForResult(Activity activity) throws InterruptedException {
        // The shadow hands back a wrapper around the launched intent; its intent field is taken
        // once a launch has been recorded.
        return Host.waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    private static ListAdapter rows(ListView list) throws InterruptedException {
        // An empty adapter counts as not loaded yet, so this returns only once the list shows at
        // least one row.
        return Host.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty() ? list.getAdapter() : null);
    }

    private static void tapRow(ListView list, int position) throws InterruptedException {
        // The position is also passed as the row id.
        list.performItemClick(rows(list).getView(position, null, list), position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] resource(String name) throws Exception {
        // Fixtures come from the test classpath under /backend/files/, so a downloaded file can be
        // compared byte for byte with its fixture.
        return MiscJobsTest.class.getResourceAsStream("/backend/files/" + name).readAllBytes();
    }

    /** Hands the finished screen's result back to the screen that launched it. */
    private static void returnResult(Activity caller, Intent launched, Activity finished) {
        // Replays the result code and data that the finished screen set into the caller, matched
        // to the intent that launched it; call it only after the finished screen has set its
        // result.
        Shadows.shadowOf(caller).receiveResult(launched, Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /** Taps "add", then the source at this position of the chooser; returns what it launched. */
    private static Intent chooseSource(ExpensesFilesActivity files, int position) throws InterruptedException {
        files.findViewById(R.id.add_file_expenses).performClick();
        // The chooser is the latest dialog, and its list rows are the sources in the order the two
        // helpers below rely on: 0 for the gallery, 1 for the camera.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        return nextForResult(files);
    }

    /** Chooses the gallery (the first source); the picker gives back lunch_receipt.pdf. */
    private static void pickFromGallery(ExpensesFilesActivity files) throws Exception {
        Intent gallery = chooseSource(files, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File receipt = new File(app().getExternalFilesDir("Download"), "lunch_receipt.pdf");
        // The file is named lunch_receipt.pdf but holds the taxi receipt fixture, so the name
        // shown in the attached list comes from the picked URI while the content is still a real
        // PDF.
        Files.write(receipt.toPath(), resource("taxi_receipt.pdf"));
        // The URI goes through the app's FileProvider authority, so the screen reads a content URI
        // just as it would after a real pick.
        Shadows.shadowOf(files).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app(), "net.lanmenex.provider", receipt)));
    }

    /** Chooses the camera (the second source), which writes a PNG where the app asked. */
    private static void takePhoto(ExpensesFilesActivity files) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE in the package manager so that the
        // capture intent has a handler.
        Shadows.shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent photo = chooseSource(files, 1);
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the file behind the provider's URI (external-files-path "external_files")
        try (OutputStream out = new FileOutputStream(new File(app().getExternalFilesDir(null),
                output.getPath().substring("/external_files/".length())))) {
            // A 40 by 30 bitmap compressed to PNG makes a real image file, which the store later
            // records as image/png.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, because the photo is read from the EXTRA_OUTPUT file written
        // above.
        Shadows.shadowOf(files).receiveResult(photo, Activity.RESULT_OK, null);
    }

    /** Waits for the main menu's banner, taps it and returns the intent it launched. */
    private static Intent tapBanner(D23MainMenuActivity menu, View banner) throws InterruptedException {
        // Banners depend on backend data that arrives later, so the click waits until the banner
        // is shown.
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        return nextForResult(menu);
    }

    /** Taps the check box or radio button with this label among the pages the pager holds. */
    private static boolean tick(View view, String label) {
        // Searches the view tree depth first; the first CompoundButton whose text equals the label
        // is clicked and the search stops, so a label repeated on two pages only ticks the first
        // one in child order.
        if (view instanceof CompoundButton && label.equals(((CompoundButton) view).getText().toString())) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tick(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shows the next page, ticks these answers on it. */
    private static void nextPage(Button next, ViewPager pager, String... answers) {
        next.performClick();
        // Idling the main looper lets the pager settle on the new page and build its views before
        // they are searched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (String answer : answers) {
            // The label is the assertion message, so a missing answer names itself.
            assertTrue(answer, tick(pager, answer));
        }
    }

    @Test
    public void e1ExpenseWithTypeAndFilesIsSavedReadBackAndDeleted() throws Exception {
        ExpensesListActivity list = (ExpensesListActivity) fromHome(MenuItemType.ExpensesElement);
        ListView expenses = list.findViewById(R.id.expense_list);
        // The list starts with the two expenses of the reset data; row 1 is one whose details show
        // a single attachment.
        assertEquals(2, rows(expenses).getCount());
        tapRow(expenses, 1);
        ExpensesDetailsDisplayActivity approved = open(ExpensesDetailsDisplayActivity.class, nextForResult(list));
        Host.waitFor(() -> approved.findViewById(R.id.expense_attachments_layout).getVisibility() == View.VISIBLE);
        assertEquals("Attachments: 1 file(s)", text(approved, R.id.attachments));

        list.findViewById(R.id.add_expense).performClick();
        Intent formIntent = nextForResult(list);
        ExpensesReturnRequestActivity form = open(ExpensesReturnRequestActivity.class, formIntent);
        ((EditText) form.findViewById(R.id.new_events_fields_description)).setText("Lunch with a client");
        ((EditText) form.findViewById(R.id.new_events_fields_quantity)).setText("18.75");
        form.findViewById(R.id.new_events_fields_type).performClick();
        Intent typesIntent = nextForResult(form);
        ExpensesTypesActivity types = open(ExpensesTypesActivity.class, typesIntent);
        // Row 2 of the types list is Meal, as the form shows afterwards; Menu.FIRST, which is 1,
        // takes the choice from the options menu.
        tapRow(types.findViewById(R.id.account_list), 2);
        Shadows.shadowOf(types).clickMenuItem(Menu.FIRST);
        returnResult(form, typesIntent, types);
        assertEquals("Meal", text(form, R.id.new_events_fields_type));

        form.findViewById(R.id.new_events_files).performClick();
        Intent filesIntent = nextForResult(form);
        ExpensesFilesActivity files = open(ExpensesFilesActivity.class, filesIntent);
        ListView attached = files.findViewById(R.id.expense_file_attached);
        pickFromGallery(files);
        // Each source adds one row, and each wait keeps the order, so the PDF is row 0 and the
        // photo row 1.
        Host.waitFor(() -> attached.getAdapter() != null && attached.getAdapter().getCount() == 1);
        takePhoto(files);
        Host.waitFor(() -> attached.getAdapter().getCount() == 2);
        assertEquals("lunch_receipt.pdf", ((TextView) attached.getAdapter().getView(0, null, attached)
                .findViewById(R.id.parent_itemLabel)).getText().toString());
        // The back press is what finishes the files screen with its result, which the next line
        // hands to the form.
        files.onBackPressed();
        returnResult(form, filesIntent, files);
        assertEquals("Attached files (2)", text(form, R.id.new_expenses_filesTextView));

        form.findViewById(R.id.new_events_submit).performClick();
        Host.waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.msg_dialog_save_success), ShadowToast.getTextOfLatestToast());
        Store.User alice = server.store().user("alice");
        // Index 2 is the new expense, placed after the two from the reset data.
        JsonObject saved = alice.getExpenses().get(2);
        assertEquals(18.75, saved.get("amount").getAsDouble(), 0);
        List<String> savedFiles = new ArrayList<>();
        // Files are matched to the expense by id and collected in store order, which must be the
        // PDF, then the PNG.
        alice.getExpenseFiles().stream().filter(f -> f.get("expenseId").equals(saved.get("id")))
                .forEach(f -> savedFiles.add(f.get("mimeType").getAsString()));
        assertEquals(List.of("application/pdf", "image/png"), savedFiles);

        // Returning the form's result makes the list reload with three rows; row 0 is then the new
        // expense, which opens for editing with its two files.
        returnResult(list, formIntent, form);
        Host.waitFor(() -> expenses.getAdapter().getCount() == 3);
        tapRow(expenses, 0);
        ExpensesReturnRequestActivity edit = open(ExpensesReturnRequestActivity.class, nextForResult(list));
        Host.waitFor(() -> text(edit, R.id.new_expenses_filesTextView).equals("Attached files (2)"));
        // Menu item 1 on the edit form deletes the expense; the store is back to two expenses and
        // one file, so both new files went with it.
        Shadows.shadowOf(edit).clickMenuItem(1);
        Host.waitFor(edit::isFinishing);
        assertEquals(2, alice.getExpenses().size());
        assertEquals(1, alice.getExpenseFiles().size());
    }

    @Test
    public void d1DocumentIsDownloadedOpenedThenOpenedFromTheDevice() throws Exception {
        DocumentsActivity documents = (DocumentsActivity) fromHome(MenuItemType.DocumentsElement);
        ListView list = documents.findViewById(R.id.listDocuments);
        assertEquals(2, rows(list).getCount());
        // Row 1 is the handbook; tapping it downloads the file into the app's Documents folder and
        // launches a PDF viewer for it.
        tapRow(list, 1);

        Intent view = nextForResult(documents);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File saved = new File(documents.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "handbook.pdf");
        assertArrayEquals(resource("handbook.pdf"), Files.readAllBytes(saved.toPath()));

        // Tapping the same row again, with the file now on the device, shows a dialog; its
        // negative button opens the saved copy under the same URI as before.
        tapRow(list, 1);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(view.getData(), nextForResult(documents).getData());
        // Only one content request reached the server, so the second open did not download the
        // file again.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("getEmployeeDocumentContent")).count());
    }

    @Test
    public void d2PayStubsOfTheYearAreListedAndOneIsDownloadedAsPdf() throws Exception {
        PayStubsListActivity payStubs = (PayStubsListActivity) fromHome(MenuItemType.PaystubElement);
        ListView list = payStubs.findViewById(R.id.paystubs_list);
        // The expected count is built from today's date in the America/Toronto zone. Stubs fall on
        // the 1st and the 15th, so the newest is the 15th from that day of the month on, and the
        // 1st before it. On 10 March that gives the 1st and 2*3-1 = 5 rows; on 20 March it gives
        // 6.
        LocalDate today = LocalDate.now(ZoneId.of("America/Toronto"));
        LocalDate newest = today.withDayOfMonth(today.getDayOfMonth() >= 15 ? 15 : 1);
        assertEquals(2 * today.getMonthValue() - (newest.getDayOfMonth() == 1 ? 1 : 0), rows(list).getCount());
        // Row 0 is the newest stub; it is saved under paystubs/ in the external files folder with
        // its date in yyyyMMdd form, and it must match both the fixture and the request the server
        // served for that date.
        tapRow(list, 0);

        Intent view = nextForResult(payStubs);
        assertEquals("application/pdf", view.getType());
        File saved = new File(payStubs.getExternalFilesDir(null),
                "paystubs/MartinA" + newest.format(DateTimeFormatter.BASIC_ISO_DATE) + ".pdf");
        assertArrayEquals(resource("paystub.pdf"), Files.readAllBytes(saved.toPath()));
        assertTrue(server.served(BackendServer.APP,
                "getPayStubPDFContent/E1001-" + newest.format(DateTimeFormatter.BASIC_ISO_DATE)));

        AutoCompleteTextView years = payStubs.findViewById(R.id.year_combobox);
        years.showDropDown();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Selection 1 of the year dropdown is the previous year, whose full list has 24 stubs, the
        // first being 15 December.
        years.setListSelection(1);
        years.performCompletion();
        String lastOfPreviousYear = "15 December " + (today.getYear() - 1);
        Host.waitFor(() -> lastOfPreviousYear.equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.date_text)).getText().toString()));
        assertEquals(24, list.getAdapter().getCount());
    }

    @Test
    public void v1SurveyIsAnsweredPageByPageAndItsBannerClears() throws Exception {
        D23MainMenuActivity menu = mainMenu();
        View banner = menu.findViewById(R.id.d23Main_surveyLabel);
        Intent surveyIntent = tapBanner(menu, banner);
        SurveyContainerActivity survey = open(SurveyContainerActivity.class, surveyIntent);
        Button next = survey.findViewById(R.id.next_button);
        ViewPager pager = survey.findViewById(R.id.pager);
        // Two pages are answered, Yes and then Evening; after the second the button reads finish,
        // and clicking it submits.
        nextPage(next, pager, "Yes");
        nextPage(next, pager, "Evening");
        assertEquals(survey.getString(R.string.finish_button), next.getText().toString());
        next.performClick();

        Host.waitFor(survey::isFinishing);
        assertEquals(survey.getString(R.string.survey_success_msg), ShadowToast.getTextOfLatestToast());
        // Handing the result back is what makes the main menu hide the survey banner.
        returnResult(menu, surveyIntent, survey);
        assertEquals(View.GONE, banner.getVisibility());
        Store.User alice = server.store().user("alice");
        JsonArray answers = alice.getSurveyAnswers(1);
        // Answers are stored in question order with the values the store records, and the survey's
        // first progress entry must be marked completed.
        assertEquals("YES", answers.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("122", answers.get(1).getAsJsonObject().get("value").getAsString());
        JsonObject progress = server.store().surveys(alice).get(0).getAsJsonObject()
                .getAsJsonArray("progresses").get(0).getAsJsonObject();
        assertTrue(progress.get("completed").getAsBoolean());
    }

    @Test
    public void v2EvaluationIsAnsweredPageByPageAndItsBannerClears() throws Exception {
        D23MainMenuActivity menu = mainMenu();
        View banner = menu.findViewById(R.id.d23Main_evaluationLabel);
        Intent evaluationIntent = tapBanner(menu, banner);
        EvaluationContainerActivity evaluation = open(EvaluationContainerActivity.class, evaluationIntent);
        Button next = evaluation.findViewById(R.id.btn_next);
        ViewPager pager = evaluation.findViewById(R.id.viewPager);
        // The pager's adapter is set later, so pages are turned only once it exists.
        Host.waitFor(() -> pager.getAdapter());
        nextPage(next, pager, "Yes");
        // The second page takes two answers, both stored under the same question, which is why the
        // store holds four entries for three pages.
        nextPage(next, pager, "Safety", "Customer service");
        nextPage(next, pager, "4");
        next.performClick();

        Host.waitFor(evaluation::isFinishing);
        assertEquals(evaluation.getString(R.string.evaluation_submmited), ShadowToast.getTextOfLatestToast());
        returnResult(menu, evaluationIntent, evaluation);
        assertEquals(View.GONE, banner.getVisibility());
        Store.User alice = server.store().user("alice");
        // Submitting leaves alice with no pending evaluations.
        assertEquals(0, alice.getPendingEvaluations());
        List<String> answered = new ArrayList<>();
        alice.getEvaluationAnswers(501).forEach(a -> answered.add(a.getAsJsonObject().get("evaluationQuestionId")
                + "=" + a.getAsJsonObject().get("value").getAsString()));
        assertEquals(List.of("21=YES", "22=221", "22=223", "23=4"), answered);
    }

    @Test
    public void expenseFormChecksDescriptionDateAndQuantityBeforeSaving() throws Exception {
        ExpensesListActivity list = (ExpensesListActivity) fromHome(MenuItemType.ExpensesElement);
        // Called only to wait until the expense list has loaded before adding.
        rows(list.findViewById(R.id.expense_list));
        list.findViewById(R.id.add_expense).performClick();
        ExpensesReturnRequestActivity form = open(ExpensesReturnRequestActivity.class, nextForResult(list));
        Button submit = form.findViewById(R.id.new_events_submit);

        // Each submit shows the toast of the first check that fails, in the order description,
        // quantity, date; the form is filled step by step to reach each one.
        submit.performClick();
        assertEquals(form.getString(R.string.new_event_description_request), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.new_events_fields_description)).setText("Parking");
        submit.performClick();
        assertEquals(form.getString(R.string.new_expnse_quantity_request), ShadowToast.getTextOfLatestToast());
        // the first type, Mileage at 0.61/km: 57 km is 34.77, and a lone "." is no quantity
        EditText quantity = form.findViewById(R.id.new_events_fields_quantity);
        quantity.setText("57");
        assertEquals("34.77", text(form, R.id.new_events_fields_amount));
        quantity.setText(".");
        submit.performClick();
        assertEquals(form.getString(R.string.new_expnse_quantity_request), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.new_events_fields_date)).setText("32 Smarch 2024");
        submit.performClick();
        assertEquals(form.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        // After each failed check the button stays enabled and no save request reached the server.
        assertTrue(submit.isEnabled());
        assertFalse(server.served(BackendServer.APP, "saveExpenses"));
    }

    @Test
    public void surveyPagesEndWithFinishAndUnansweredQuestionsAreNotSent() throws Exception {
        D23MainMenuActivity menu = mainMenu();
        SurveyContainerActivity survey = open(SurveyContainerActivity.class,
                tapBanner(menu, menu.findViewById(R.id.d23Main_surveyLabel)));
        Button next = survey.findViewById(R.id.next_button);
        ViewPager pager = survey.findViewById(R.id.pager);
        // The first page is turned without ticking anything, which leaves its question unanswered
        // while the button still reads next.
        nextPage(next, pager);
        assertEquals(survey.getString(R.string.next_button), next.getText().toString());
        nextPage(next, pager, "Evening");
        assertEquals(survey.getString(R.string.finish_button), next.getText().toString());

        // Finishing with an unanswered question shows a dialog naming that question instead of
        // sending; idling lets the dialog appear.
        next.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(survey.getString(R.string.unanswered_question, "Do you feel safe at work?"),
                ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
        assertFalse(server.served(BackendServer.APP, "saveSurveyAnswersFromEmployeeOnDevice"));
    }
}
