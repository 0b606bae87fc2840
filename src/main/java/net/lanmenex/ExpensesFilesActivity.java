/*
 * Shows and edits the attachments of an expense. The caller passes, under "element", Uris of
 * stored ExpenseFile objects. startProcessing and processFiles load each one through
 * FlagFileManager, write its decoded content into the "expenses" document folder and build the
 * FileEntry list that displayFileList binds to the ListView. Adding a file goes from the source
 * dialog to the camera or the gallery, then into an ExpenseFile with base64 content that is passed
 * to onFilesLoaded. Its ImportCallback appends the new Uris and calls startProcessing again, which
 * reloads every entry. contentChanged decides whether leaving returns RESULT_OK with the updated
 * list or RESULT_CANCELED.
 */
package net.lanmenex;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import dialog.DialogBuilder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.bean.expenses.ExpenseFile;
import net.lanmenex.common.util.Utils;

public class ExpensesFilesActivity extends ExpenseBaseActivity {

    /**
     * Uris of the stored ExpenseFile objects, which are handed back to the caller under "element".
     * ImportCallback appends to this list and deleteEntry removes from it, so it always reflects
     * the current attachment set.
     */
    ArrayList<Uri> expenseFiles;
    /**
     * Rebuilt from scratch by every startProcessing call, with one entry per Uri whose object
     * loaded. It stays null until the first load, and it is the list the adapter displays.
     */
    private List<FileEntry> fileEntries;
    final String logTag = this.getClass().getName();

    /**
     * photoPath, photoBaseName and photoExtension are set in openCameraCapture and read back in
     * onCameraResult, so they carry state across the camera round trip.
     */
    private String photoPath;
    private String photoBaseName;
    private String photoExtension;

    /**
     * Read from the "modificationsAllowed" extra. When it is false, the add button and every row's
     * delete button are hidden.
     */
    private boolean modificationsAllowed = true;
    /**
     * Set on every add or delete and never cleared, so any edit during the visit makes the result
     * RESULT_OK.
     */
    private final AtomicBoolean contentChanged = new AtomicBoolean(false);

    @Override
    protected int getScreenThemeResId() {
        return net.lanmenex.R.style.AppTheme_NoActionBar_NoClipping;
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        Intent resultIntent = new Intent();
        if (contentChanged.get()) {
            setResult(Activity.RESULT_OK, resultIntent);
            resultIntent.putParcelableArrayListExtra("element", expenseFiles);
        } else {
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(net.lanmenex.R.layout.expenses_file_activity_layout);

        setupToolbar(true, false);

        Bundle extras = getIntent().getExtras();

        // A missing extra gives an empty list. A present extra can still yield null, which the
        // checks below treat the same as empty.
        if (extras != null && extras.containsKey("element")) {
            expenseFiles = extras.getParcelableArrayList("element");
            Log.d(logTag, "expensesFiles are" + (expenseFiles == null ? "NULL" : "" + expenseFiles.size()));
        } else {
            expenseFiles = new ArrayList<>(0);
        }
        if (extras != null && extras.containsKey("modificationsAllowed")) {
            modificationsAllowed = extras.getBoolean("modificationsAllowed");
            Log.d(logTag, "modificationsAllowed ?" + modificationsAllowed);
        }

        View addBtn = findViewById(net.lanmenex.R.id.add_file_expenses);
        if (modificationsAllowed) {
            addBtn.setVisibility(View.VISIBLE);
            addBtn.setOnClickListener(this::onAddClicked);
        } else {
            addBtn.setVisibility(View.GONE);

        }
        ListView expenseFileListView = findViewById(net.lanmenex.R.id.expense_file_attached);
        View noAttachementView = findViewById(net.lanmenex.R.id.no_attachments);
        // With nothing to load, processing is skipped, so fileEntries stays null until a file is
        // added.
        if ((expenseFiles == null) || expenseFiles.isEmpty()) {
            expenseFileListView.setVisibility(View.GONE);
            noAttachementView.setVisibility(View.VISIBLE);
        } else {
            expenseFileListView.setVisibility(View.VISIBLE);
            noAttachementView.setVisibility(View.GONE);
            startProcessing();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
        Intent resultIntent = new Intent();
        if (contentChanged.get()) {
            setResult(Activity.RESULT_OK, resultIntent);
            resultIntent.putParcelableArrayListExtra("element", expenseFiles);
        } else {
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a new adapter and binder on every call. It runs after each load and after each
     * deletion, so the rows always mirror fileEntries.
     */
    private void displayFileList() {

        ListView expenseFileListView = findViewById(net.lanmenex.R.id.expense_file_attached);
        View noAttachementView = findViewById(net.lanmenex.R.id.no_attachments);
        if ((fileEntries == null) || fileEntries.isEmpty()) {
            Log.d(logTag, "in displayFileList : expenseFiles is null or empty");
            expenseFileListView.setVisibility(View.GONE);
            noAttachementView.setVisibility(View.VISIBLE);
        } else {
            View addBtn = findViewById(net.lanmenex.R.id.add_file_expenses);
            // no more files can be added once five are attached
            if (expenseFiles != null && expenseFiles.size() == 5) {
                addBtn.setVisibility(View.GONE);
            } else if (modificationsAllowed) {
                addBtn.setVisibility(View.VISIBLE);
            }

            expenseFileListView.setVisibility(View.VISIBLE);
            noAttachementView.setVisibility(View.GONE);
            expenseFileListView.setVisibility(View.VISIBLE);
            expenseFileListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            Map<Integer, ViewBinder> vBinders = new HashMap<>();
            vBinders.put(net.lanmenex.R.id.expense_file_row, new ViewBinder() {
                // Removes the Uri from expenseFiles by equality and the entry from fileEntries,
                // marks the content as changed and redraws the list. The decoded copy on disk is
                // left in place.
                private void deleteEntry(FileEntry entry, View v) {
                    Log.e(logTag, " before delete uri size: " + expenseFiles.size() + " files size: " + fileEntries.size());
                    expenseFiles.remove(entry.getFileUri());
                    fileEntries.remove(entry);
                    contentChanged.set(true);
                    Log.e(logTag, " after  delete uri size: " + expenseFiles.size() + " files size: " + fileEntries.size());
                    displayFileList();
                }

                @Override
                public void bind(View view, Object item) {
                    FileEntry entry = (FileEntry) item;
                    bindEntry(view, entry);
                }

                public void bindEntry(View view, FileEntry entry) {


                    ImageButton btn = (ImageButton) view.findViewById(net.lanmenex.R.id.parent_delete_btn);
                    if (modificationsAllowed) {
                        btn.setVisibility(View.VISIBLE);
                        // A focusable child inside a ListView row takes the row's clicks. Making
                        // the button non-focusable keeps onItemClicked working for the rest of the
                        // row.
                        btn.setFocusable(false);
                        btn.setFocusableInTouchMode(false);
                        btn.setOnClickListener(v -> deleteEntry(entry, v));
                    } else {
                        btn.setVisibility(View.GONE);
                    }

                    TextView fileNameTextView = view.findViewById(R.id.parent_itemLabel);
                    // processFiles adds an entry even when loadObjectStored returned null. Such an
                    // entry has no ExpenseFile, so the name lookup throws and a toast is shown
                    // instead.
                    try {
                        fileNameTextView.setText(entry.getExpenseFile().getOrigFileName());
                    } catch (NullPointerException ex) {
                        Toast.makeText(getApplicationContext(), R.string.expenses_error_reading_file, Toast.LENGTH_LONG).show();
                    }

                    ImageView thumbnail = view.findViewById(net.lanmenex.R.id.parent_item_icon);
                    try {
                        // PDFs are drawn from the content Uri that saveContentDocument wrote,
                        // while images are decoded straight from the stored base64. Any failure
                        // only leaves the layout's default icon.
                        if (isPdf(entry.getExpenseFile())) {
                            Bitmap pdfThumb = getPdfThumb(entry);
                            if (pdfThumb != null) {
                                thumbnail.setImageBitmap(pdfThumb);
                            }

                        } else {
                            thumbnail.setImageBitmap(Utils.getBitmapFromBase64(entry.getExpenseFile().getBase64FileData(), Base64.NO_WRAP));
                        }
                    } catch (Exception ex) {
                        Log.e(logTag, "error on creating thumb view");
                    }
                }


            });
            FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, fileEntries, net.lanmenex.R.layout.expense_files_item_layout, vBinders);
            expenseFileListView.setAdapter(adapter);
            expenseFileListView.setOnItemClickListener(this::onItemClicked);
        }
    }

    /**
     * Each import gets a fresh callback that holds this activity, so its result can reach
     * expenseFiles and startProcessing.
     */
    private ExpenseBaseActivity.OnExpenseFilesReceived newImportCallback() {
        return new ImportCallback(this);
    }

    private Bitmap getPdfThumb(FileEntry fileEntry) {
        return Utils.getPdfThumb(getContentResolver(), fileEntry.getContentUri());
    }

    /**
     * Returns true when the MIME type contains "pdf" in any case. The file name is checked only if
     * reading the MIME type throws, for example when it is null, and that check is case-sensitive:
     * "a.pdf" matches but "a.PDF" does not.
     */
    private boolean isPdf(ExpenseFile expenseFile) {
        try {
            if (expenseFile.getMimeType().toLowerCase().contains("pdf")) {
                return true;
            }
        } catch (Exception ex) {
            if (expenseFile.getOrigFileName().endsWith("pdf")) {
                return true;
            }
        }
        return false;
    }

    private void createExpenseFromBitmap(String fileName, String mimeType, Bitmap image) {
        Log.e(logTag, " createFileExpenseWithContent for file" + fileName);
        final ExpenseFile expenseFile = new ExpenseFile();
        // The id is the current time in milliseconds, negated, so a fresh local file always
        // carries a negative id.
        expenseFile.setId(Calendar.getInstance().getTimeInMillis() * -1);
        expenseFile.setOrigFileName(fileName);
        expenseFile.setMimeType(mimeType);
        expenseFile.setBase64FileData(Utils.getBase64FromBitmap(image, Base64.NO_WRAP));
        contentChanged.set(true);
        // Processing continues in the base activity. ImportCallback then receives the resulting
        // Uris and reloads the list.
        onFilesLoaded(Collections.singletonList(expenseFile), newImportCallback(), null);
    }

    /**
     * Reads the display name and MIME type through the content resolver helpers. It then reads the
     * whole content into base64 on the calling thread before handing the object to onFilesLoaded.
     */
    private void createExpenseFromUri(Uri receivedAPK) {
        Log.d(logTag, " in createFileExpenseWithContent " + receivedAPK);


        String fileName = Utils.getFileNameFromCursor(getApplicationContext(), receivedAPK);
        Log.d(logTag, "file name" + fileName);
        String mimeType = Utils.getMimeType(getApplicationContext(), receivedAPK);
        Log.d(logTag, "file mime type" + mimeType);

        final ExpenseFile expenseFile = new ExpenseFile();
        expenseFile.setId(Calendar.getInstance().getTimeInMillis() * -1);
        expenseFile.setOrigFileName(fileName);
        expenseFile.setMimeType(mimeType);

        Log.d(logTag, "getting content ... ");
        expenseFile.setBase64FileData(Utils.getBase64FromUri(getApplicationContext(), receivedAPK));
        Log.d(logTag, " content base 64 set ");

        contentChanged.set(true);

        onFilesLoaded(Collections.singletonList(expenseFile), newImportCallback(), null);
    }

    /**
     * The choice is matched by label text rather than by index, so reordering items in
     * showSourceDialog does not change the behaviour. An exception while starting the camera
     * becomes a toast.
     */
    private void onSourceChosen(CharSequence[] items, String cameraItem, String galleryItem, String cancel, DialogInterface dialog, int item) {
        if (items[item].equals(cameraItem)) {
            dialog.dismiss();
            try {
                openCameraCapture();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Camera Permission error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else if (items[item].equals(galleryItem)) {
            dialog.dismiss();
            openGalleryPicker();
        } else if (items[item].equals(cancel)) {
            dialog.dismiss();
        }
    }

    private void showSourceDialog() {
        final String cancel = getString(R.string.part_cancel);

        final String galleryItem = getString(R.string.expenses_from_gallery);
        final String cameraItem = getString(R.string.expenses_from_camera);

        // Labels appear in this order: gallery first, then camera, then cancel.
        final CharSequence[] items = {
                galleryItem, cameraItem, cancel
        };

        DialogBuilder builder = new DialogBuilder(this);
        builder.setItems(items, (dialog, which) -> onSourceChosen(items, cameraItem, galleryItem, cancel, dialog, which));
        builder.show();
    }

    /**
     * A file is opened through the content Uri written during loading. Entries whose content could
     * not be saved have none, so they show an error toast instead.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        final FileEntry event = (FileEntry) parent.getItemAtPosition(position);
        Log.d(logTag, " clicked on " + (event.getExpenseFile() == null ? "NULL" : event.getExpenseFile().getOrigFileName()));


        Uri uriFile = event.getContentUri();
        if (uriFile != null) {
            openFile(uriFile, event.getExpenseFile());
        } else {
            Toast.makeText(getApplicationContext(), R.string.expenses_error_cannot_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void onAddClicked(View v) {
        showSourceDialog();
    }

    public void openGalleryPicker() {
        // The key-based register overload is not tied to a lifecycle owner, which is why it can be
        // called here, at click time, instead of in onCreate.
        ActivityResultLauncher<Intent> holder = this.getActivityResultRegistry().register("ACTIVITY_REQUEST_PICK_IMAGE_GALLERY", new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picker is limited to PDF, JPEG and PNG, with a single selection, so onGalleryResult
        // reads only the one Uri in getData.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png", "image/jpg"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        holder.launch(intent);
    }

    private static void ignoreResult(ActivityResult res) {
    }

    private void onGalleryResult(ActivityResult res) {
        if (res.getResultCode() == Activity.RESULT_OK) {
            try {
                final Intent data = res.getData();
                Uri receivedAPK = data.getData();
                // Creation is deferred to a later message on the main looper instead of running
                // inside the result callback.
                postUriCreation(receivedAPK);

            } catch (Exception ex) {
                Log.e(logTag, "on selecting a pic from gallery:", ex);
            }
        }
    }

    public void openCameraCapture() {
        ActivityResultLauncher<Intent> holder = this.getActivityResultRegistry().register("ACTIVITY_REQUEST_IMAGE_CAPTURE", new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
        Intent picTakenIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Calendar now = Calendar.getInstance();
        // The base name is the current time in milliseconds. createTempFile inserts random
        // characters between prefix and suffix, so the file on disk differs from the photoBaseName
        // plus photoExtension later used as the original name.
        photoBaseName = String.valueOf(now.getTimeInMillis());
        photoExtension = ".png";

        // If no camera app resolves or the file cannot be created, the intent goes out without
        // EXTRA_OUTPUT and photoPath keeps its previous value.
        if (picTakenIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile;
            try {
                photoFile = File.createTempFile(photoBaseName, photoExtension, Utils.getDocumentDir("expenses", getApplicationContext()));
                Log.d(logTag, "created file: " + photoFile.getAbsolutePath());
                Uri photoURI = Utils.getUri(photoFile, this);
                // EXTRA_OUTPUT tells the camera app where to write the full-size image, which
                // onCameraResult then reads from photoPath.
                picTakenIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                Log.d(logTag, "created  uri: " + photoURI);
                photoPath = photoFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e(logTag, " on creating template for avatar shot " + e);
            }
        }

        try {
            // When no activity handles the capture intent, the launch throws and is only logged.
            holder.launch(picTakenIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(logTag, " no camera app for expense shot " + ex);
        }
    }

    private void onCameraResult(ActivityResult res) {
        if (res.getResultCode() == Activity.RESULT_OK) {
            try {
                // photoPath is a plain filesystem path. Parsing it gives a Uri whose getPath
                // returns that same path for decodeFile.
                Uri photoURI = Uri.parse(photoPath);
                Log.d(logTag, " in photo taken uri  " + photoURI);
                Log.d(logTag, " uri from path " + photoURI.getAuthority());

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of the width and height, which is 1/64
                // of the pixels. For example, a 4000x3000 photo becomes 500x375.
                options.inSampleSize = 8;
                Bitmap bitmap = BitmapFactory.decodeFile(photoURI.getPath(), options);
                bitmap = Utils.imageOrientationValidator(bitmap, photoURI.getPath());

                // substring(1) drops the leading dot, so ".png" becomes "png", which maps to
                // "image/png".
                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(photoExtension.substring(1));
                postBitmapCreation(bitmap, photoBaseName.concat(photoExtension), mimeType);
            } catch (Exception ex) {
                Log.e(logTag, "taken pic:", ex);
            }
        }
    }


    private void postUriCreation(Uri receivedAPK) {
        // new Handler() binds to the current thread's looper. Called from a result callback, the
        // work still runs on the main thread, just after the callback returns.
        new Handler().post(() -> createExpenseFromUri(receivedAPK));
    }

    private void postBitmapCreation(Bitmap bitmap, String photoName, String mimeType) {
        new Handler().post(() -> this.createExpenseFromBitmap(photoName, mimeType, bitmap));
    }

    /**
     * The MIME type comes from the resolver and falls back to the stored, lowercased type. The
     * read-permission flag lets the viewing app open this app's Uri.
     */
    private void openFile(Uri file, ExpenseFile expenseFile) {
        Log.d(logTag, "in openFile : " + file.toString());
        Intent dataIntent = new Intent(Intent.ACTION_VIEW);

        dataIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String mimeType = Utils.getMimeType(getApplicationContext(), file);
        Log.d(logTag, "MIME type on opening " + mimeType);
        if ((mimeType == null) && (expenseFile.getMimeType() != null)) {
            mimeType = expenseFile.getMimeType().toLowerCase();
            Log.d(logTag, "MIME type set in the expense file " + mimeType);
        }
        dataIntent.setDataAndType(file, mimeType);
        dataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The viewer's result is not needed, so it goes to the empty ignoreResult.
            getActivityResultRegistry().register("ACTIVITY_EXTERNAL_GENERIC_FILE_DISPLAY_CODE", new ActivityResultContracts.StartActivityForResult(), ExpensesFilesActivity::ignoreResult)
                    .launch(dataIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No application found which can open the file",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main looper. Each Uri is handled independently: failing to load the object drops
     * that entry, while failing to decode or save its content keeps the entry without a content
     * Uri. The finally block makes sure the dialog is dismissed and the list is drawn even if an
     * unexpected exception escapes.
     */
    private void processFiles(androidx.appcompat.app.AlertDialog alert) {
        Log.e(logTag, "in processFiles : Handler" + (expenseFiles == null ? 0 : expenseFiles.size()));
        try {
            if (expenseFiles != null) {
                FlagFileManager flagFileManager = new FlagFileManager();

                for (Uri uriFile : expenseFiles) {


                    try {
                        ExpenseFile expensesFile = flagFileManager.loadObjectStored(ExpenseFile.class, ExpenseFile.class.getName(),
                                uriFile,
                                getApplicationContext());
                        Log.d(logTag, "expensesFile from json" + (expensesFile == null ? "NULL" : "" + expensesFile.getOrigFileName()));


                        FileEntry entry = new FileEntry();
                        entry.setExpenseFile(expensesFile);
                        entry.setFileUri(uriFile);
                        // The entry is added before decoding, so a file with unreadable content is
                        // still listed and can still be deleted.
                        fileEntries.add(entry);
                        try {
                            Log.d(logTag, "reading Base64 line...");
                            // The stored content is base64 without line breaks, which matches how
                            // the add paths encode it.
                            byte[] output = Base64.decode(expensesFile.getBase64FileData(), Base64.NO_WRAP);
                            Log.d(logTag, "finished reading Base64 line");
                            Uri uri = saveContentDocument(output, expensesFile);
                            Log.d(logTag, "****** expensesFile content uri" + uri);
                            Log.d(logTag, "****** expensesFile   file  uri" + uriFile);
                            if (uri != null) {
                                entry.setContentUri(uri);
                            }
                        } catch (Exception ex) {
                            Log.e(logTag, "cannot process content of file with name" + uriFile.getPath());
                        }
                    } catch (Exception ex) {
                        Log.e(logTag, "cannot process file with name" + uriFile.getPath());
                    }

                }
            }
        } finally {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise.
            runOnUiThread(() -> {
                dismissDialog(alert);
                displayFileList();
            });
        }
    }

    /**
     * Resets fileEntries, so every call reloads all Uris, including those already shown.
     * Processing is posted rather than called directly, so this method returns before any file is
     * read.
     */
    final void startProcessing() {
        Log.d(logTag, "in processFiles");
        fileEntries = new ArrayList<>((expenseFiles == null ? 0 : expenseFiles.size()));
        final androidx.appcompat.app.AlertDialog alert = createProgressDialog(R.string.loading_expenses);
        new Handler().post(() -> processFiles(alert));
    }

    /**
     * Pairs the stored-object Uri (fileUri, used for deletion and the result) with the
     * decoded-content Uri (contentUri, used for thumbnails and opening).
     */
    class FileEntry {
        public Uri getContentUri() {
            return contentUri;
        }

        private ExpenseFile expenseFile;
        private Uri fileUri;

        public ExpenseFile getExpenseFile() {
            return expenseFile;
        }

        public Uri getFileUri() {
            return fileUri;
        }

        public void setContentUri(Uri contentUri) {
            this.contentUri = contentUri;
        }

        private Uri contentUri;

        public void setExpenseFile(ExpenseFile expenseFile) {
            this.expenseFile = expenseFile;
        }

        public void setFileUri(Uri fileUri) {
            this.fileUri = fileUri;
        }
    }

    /**
     * Writes the bytes into the document folder under the original file name, replacing any file
     * with that name. On any failure it reports to Crashlytics and returns null, which leaves the
     * entry without a content Uri.
     */
    private Uri saveContentDocument(byte[] output, ExpenseFile expensesFile) {
        File documentDir = Utils.getDocumentDir("expenses", getApplicationContext());
        File file = new File(documentDir, expensesFile.getOrigFileName());
        Log.d(logTag, "in saveContentDocument:" + file.getPath());
        FileOutputStream out = null;
        try {
            // Names such as "../x" resolve outside the folder and are rejected before anything is
            // written.
            if (!isInsideDir(documentDir, file)) {
                throw new IOException("file name points outside of the document folder: " + file.getPath());
            }
            out = new FileOutputStream(file);
            out.write(output);
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("error on saving expense file: " + expensesFile.getId() + "with name" + expensesFile.getOrigFileName());
            crashlytics.recordException(e);
            Log.e(logTag, "saveContentDocument : Exception: " + e);
            return null;
        } finally {
            try {
                // If the path check fails, the stream was never opened and out is still null. The
                // exception from close is caught and logged here.
                out.close();
            } catch (Exception e) {
                Log.e(logTag, "error closing output " + e);
            }
        }
        return Utils.getUri(file, this);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding a trailing
     * separator stops a sibling folder from matching: with base "/d/expenses", the path
     * "/d/expenses2/a" is rejected while "/d/expenses/a" is accepted.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
}
