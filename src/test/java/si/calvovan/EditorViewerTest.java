/*
 * Drives the record editor and the image and document viewer as a user would, starting from the
 * map or menu screen. Each test opens an editor on a record held by the stub server and reaches
 * its rows by index through the editor's ListView. It then checks the dialogs the app opens and
 * the values written at once to main.database. It also checks marker pixels, the viewer's gallery
 * and list, and the requests and records the stub keeps after an update. NATIVE graphics mode
 * makes drawing into a bitmap give real pixels, which the marker and image size checks read.
 */
package si.calvovan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import si.calvovan.stub.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewerTest extends AppTest {

    static View row(EditorActivity editor, int i) {
        return editorRow(editor, i);
    }

    /**
     * Draws the row's first child into an ARGB bitmap and returns the pixel at (1, 1). The height
     * is raised to at least 1 because createBitmap rejects a zero size.
     */
    static int marker(EditorActivity editor, int i) {
        View m = ((android.view.ViewGroup) row(editor, i)).getChildAt(0);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), Math.max(1, m.getHeight()), Bitmap.Config.ARGB_8888);
        m.draw(new Canvas(b));
        return b.getPixel(1, 1);
    }

    /**
     * Reads the row's third child as the text the editor shows for the field's value.
     */
    static String value(EditorActivity editor, int i) {
        return ((TextView) ((android.view.ViewGroup) row(editor, i)).getChildAt(2)).getText().toString();
    }

    @Test
    public void fieldsEditByTypeAndAreWrittenAtOnce() {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2600, 1300);
        // Rows 2 and 1 start with different marker colours. Row 2's marker changes after its value
        // is edited further down.
        assertEquals(0xFF3FBF3F, marker(editor, 2));
        assertEquals(0xFFBFBFBF, marker(editor, 1));
        // Row 1 opens no dialog when clicked, so the latest dialog is still null.
        row(editor, 1).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // number through the text dialog, with no view focused, as in touch mode
        shadowOf(editor).setCurrentFocus(null);
        row(editor, 2).performClick();
        android.widget.EditText input = find(dialog().getWindow().getDecorView(), android.widget.EditText.class, null);
        // Masking with TYPE_MASK_CLASS compares only the input class, so any flags set on the
        // number field do not matter.
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType() & InputType.TYPE_MASK_CLASS);
        typeAndConfirm("15");
        // Confirming the dialog alone writes the value into the database's editor fields, without
        // any bar button being pressed.
        assertEquals("15", main.database.getEditorFields().get(2).fValue);
        assertEquals(0xFFFF0000, marker(editor, 2));
        // date picker, starting at the stored date
        row(editor, 3).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 8 is the ninth month. Likewise updateDate(2024, 2,
        // 5) shows as 5.3.2024, day.month.year without leading zeros.
        assertEquals(2021, date.getDatePicker().getYear());
        assertEquals(8, date.getDatePicker().getMonth());
        date.updateDate(2024, 2, 5);
        press(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5.3.2024", value(editor, 3));
        // date and time
        row(editor, 4).performClick();
        DatePickerDialog date2 = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date2.updateDate(2025, 0, 31);
        press(date2, DialogInterface.BUTTON_POSITIVE);
        // Confirming the date opens a time dialog right after it. Both parts are stored together
        // in one value.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 45);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("31.1.2025 13:45", main.database.getEditorFields().get(4).fValue);
        // lookup in the server's order, sorted lookup by name; the key is stored
        row(editor, 5).performClick();
        // Row 5's list keeps the server's order and checks the current value at position 2.
        // Picking position 1 stores the key "2" while the row shows the name.
        assertEquals("Vodnjak", dialog().getListView().getAdapter().getItem(0));
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("2", main.database.getEditorFields().get(5).fValue);
        assertEquals("Klop", value(editor, 5));
        row(editor, 6).performClick();
        // Row 6's list is sorted by name, so positions and keys differ: picking position 2 stores
        // the key "3".
        assertEquals("Horvat", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Zupan", dialog().getListView().getAdapter().getItem(3));
        assertEquals(3, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("3", main.database.getEditorFields().get(6).fValue);
        // checkbox
        CheckBox check = find(row(editor, 7), CheckBox.class, null);
        assertTrue(check.isChecked());
        check.performClick();
        // Unchecking the box stores the text "no" straight away.
        assertEquals("no", main.database.getEditorFields().get(7).fValue);
        // a bar button returns its caption
        button(editor, "Prekliči").performClick();
        // A bar button finishes the editor with RESULT_OK and puts its own caption in the "result"
        // extra.
        assertEquals("Prekliči", shadowOf(editor).getResultIntent().getStringExtra("result"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void serverEditorMasksThePassword() {
        MenuActivity menu = startMenu();
        menu.vp.setCurrentItem(1);
        // On the menu's second pager page, menu item 2 opens the server editor for that entry.
        shadowOf(menu).clickMenuItem(2);
        EditorActivity editor = start(menu, EditorActivity.class);
        assertEquals("****", value(editor, 4));
        row(editor, 1).performClick();
        android.widget.EditText input = find(dialog().getWindow().getDecorView(), android.widget.EditText.class, null);
        // TYPE_MASK_VARIATION isolates the variation bits, so this checks that row 1's field takes
        // a URI.
        assertEquals(InputType.TYPE_TEXT_VARIATION_URI, input.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    /**
     * A read-only document field with a single file opens that file directly in another app,
     * without going through the viewer.
     */
    @Test
    public void readOnlySingleDocumentIsDownloadedAndOpenedOutside() throws Exception {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2000, 2200);
        Button nacrt = find(row(editor, 2), Button.class, null);
        assertEquals("Načrt (1)", nacrt.getText().toString());
        nacrt.performClick();
        // The download runs off the main thread, so the test waits until an activity has been
        // asked for before reading it.
        Host.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The intent's data is a local file holding the downloaded bytes, which are compared as
        // UTF-8 text with their CRLF endings.
        File f = new File(view.getData().getPath());
        assertEquals("Poročilo o pregledu\r\nStanje: dobro\r\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // The server path travels URL-encoded, with ':' sent as %3A and each backslash sent as
        // %5C.
        assertTrue(stub.requests("/document.dll").get(0).contains("&document=C%3A%5Csdms%5Cdokumenti%5Cporocilo.txt"));
    }

    @Test
    public void imagesAreShownTakenPickedDeletedAndUploaded() throws Exception {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2000, 2000);
        Button slike = find(row(editor, 9), Button.class, null);
        assertEquals("Slike (2)", slike.getText().toString());
        assertEquals("Dokument (0)", find(row(editor, 10), Button.class, null).getText().toString());
        slike.performClick();
        ViewerActivity viewer = start(editor, ViewerActivity.class);
        Gallery gallery = viewer.gallery;
        // Both images download in the background, and each ImageInfo reports fileExists once its
        // file is on disk.
        Host.waitFor(() -> ((ImageInfo) gallery.getAdapter().getItem(0)).fileExists && ((ImageInfo) gallery.getAdapter().getItem(1)).fileExists);
        Host.settle();
        // the gallery shows them, the first turned by its EXIF orientation
        ImageInfo first = (ImageInfo) gallery.getAdapter().getItem(0);
        // getView is called directly so that the first image's bitmap gets decoded before its size
        // is read.
        gallery.getAdapter().getView(0, null, gallery);
        assertEquals(48, first.bitmap.getWidth());
        assertEquals(64, first.bitmap.getHeight());
        // Clicking a gallery item starts a viewer activity for the file with type image/jpeg.
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        assertEquals("image/jpeg", shadowOf(viewer).getNextStartedActivity().getType());
        // take a photo: the camera writes the file it was given
        Host.mediaProvider();
        shadowOf(viewer).clickMenuItem(1);
        Intent camera = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Copying the fixture to the EXTRA_OUTPUT path plays the camera's part. The result then
        // carries no data intent, since the file is already in place.
        Files.copy(new File("stubs/data/files/trg.jpg").toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(3, gallery.getAdapter().getCount());
        // pick one: the content comes through the content resolver
        Thread.sleep(1100);
        shadowOf(viewer).clickMenuItem(2);
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        Uri content = Uri.parse("content://media/external/images/1");
        // The content resolver serves the fixture's bytes for the content URI, so the picked image
        // is read through it.
        shadowOf(viewer.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(Files.readAllBytes(new File("stubs/data/files/trg.jpg").toPath())));
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(4, gallery.getAdapter().getCount());
        // delete the first after confirmation
        gallery.setSelection(0);
        shadowOf(viewer).clickMenuItem(3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, gallery.getAdapter().getCount());
        viewer.onBackPressed();
        // Back returns the remaining names joined with CRLF. The kept server path comes first,
        // followed by the two names created for the new photos.
        String list = shadowOf(viewer).getResultIntent().getStringExtra("result");
        String[] names = list.split("\r\n");
        assertEquals(3, names.length);
        assertEquals("C:\\sdms\\slike\\trg.jpg", names[0]);
        // Passing the viewer's result back to the editor updates the button's count.
        returnResult(viewer, editor);
        assertEquals("Slike (3)", find(row(editor, 9), Button.class, null).getText().toString());
        // the update uploads the new files
        button(editor, "Posodobi").performClick();
        // The update reaches the server only after the main screen's confirmation dialog is
        // accepted. The new files are then stored under upload\ followed by their local names.
        returnResult(editor, main);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> stub.requests("/update.dll").size() == 1);
        Host.settle();
        assertEquals("Sprememba je uspela", toast());
        assertEquals("C:\\sdms\\slike\\trg.jpg\r\nupload\\" + names[1] + "\r\nupload\\" + names[2], stub.record("T1").values.get("slike"));
    }

    /**
     * The EXTRA_OUTPUT path chosen before the camera starts survives recreation of the viewer. The
     * photo therefore lands in the new instance's gallery under that same path.
     */
    @Test
    public void aPhotoTakenWhileTheViewerIsRecreatedIsKept() throws Exception {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2000, 2000);
        find(row(editor, 9), Button.class, null).performClick();
        org.robolectric.android.controller.ActivityController<ViewerActivity> controller =
                Robolectric.buildActivity(ViewerActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        Host.mediaProvider();
        shadowOf(controller.get()).clickMenuItem(1);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Files.copy(new File("stubs/data/files/trg.jpg").toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ViewerActivity viewer = controller.recreate().get();
        shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(3, viewer.gallery.getAdapter().getCount());
        // The added item is last, at index 2, after the two images already held.
        assertEquals(out.getPath(), ((ImageInfo) viewer.gallery.getAdapter().getItem(2)).ffn);
    }

    @Test
    public void documentsAreListedDownloadedAndOpened() {
        MainActivity main = openMap();
        EditorActivity editor = openRecord(main, 2000, 2000);
        // Row 11's button opens the viewer in document mode, which shows a ListView instead of the
        // gallery.
        find(row(editor, 11), Button.class, null).performClick();
        ViewerActivity viewer = start(editor, ViewerActivity.class);
        ListView docs = viewer.documents;
        assertEquals(2, docs.getCount());
        Host.waitFor(() -> ((ImageInfo) docs.getItemAtPosition(0)).fileExists && ((ImageInfo) docs.getItemAtPosition(1)).fileExists);
        Host.settle();
        // Each document row is a TextView that shows the file's name.
        assertEquals("porocilo.txt", ((TextView) docs.getAdapter().getView(0, null, docs)).getText().toString());
        docs.performItemClick(null, 0, 0);
        assertEquals("text/plain", shadowOf(viewer).getNextStartedActivity().getType());
        // For the second document no activity starts, and a message dialog with the given text
        // appears instead.
        docs.performItemClick(null, 1, 1);
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("Ni pregledovalnika za sdm", shadowOf(dialog()).getMessage().toString());
    }
}
