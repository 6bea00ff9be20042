/*
 * Shows the files named in the starting intent, as an image gallery or a document list, and opens
 * an external viewer for any entry whose file exists. In image edit mode, the menu lets the user
 * take a photo, pick an image, or delete the selected one. A new image is first given a
 * timestamped name in capturedImageName, then filled in by the camera or by copying the picked
 * content. It is halved in size when too large and added to the gallery. Pressing back returns the
 * gallery's file names to the caller joined by CRLF.
 */
package si.calvovan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

public class ViewerActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell a camera result from a picker result.
     */
    static int CameraActivityID = 22383; 
    static int PickImageID = 22536; 
    MenuItem miPhoto;
    MenuItem miPick;
    MenuItem miDelete;
    /**
     * Target path for the next new image; it is chosen before the camera or picker starts and read
     * back when the result arrives.
     */
    String capturedImageName;
    ListView documents;
    Gallery gallery;
    boolean isImage;
    boolean isEdit;
    boolean isMulti;
    String documentUrl;
    String path;
    String files;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel is the default, so only onBackPressed in image edit mode reports RESULT_OK.
        this.setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        documentUrl = intent.getStringExtra("url");
        path = intent.getStringExtra("path");
        files = intent.getStringExtra("files");
        isImage = intent.getBooleanExtra("image", false);
        isEdit = intent.getBooleanExtra("edit", false);
        isMulti = intent.getBooleanExtra("multi", false);
        // the camera or picker may outlive this instance; its target comes back with the state
        if (savedInstanceState != null)
            capturedImageName = savedInstanceState.getString("capturedImageName");
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(lp(MP, MP));
        layout.setOrientation(LinearLayout.VERTICAL);
        ArrayList<Object> infos = new ArrayList<Object>();
        // The files extra must be present; empty pieces, such as one after a trailing CRLF, are
        // skipped.
        for (String wfn : files.split("\r\n"))
            if (!wfn.isEmpty()) {
                // Each listed name maps to a file in the cache folder given by path; ImageInfo
                // keeps the listed name, the URL and that cache path.
                String ffn = extCacheFileName(path, BaseActivity.getWindowsFileName(wfn));
                ImageInfo ii = new ImageInfo(this, this.documentUrl, wfn, ffn);
                infos.add(ii);
            }
        if (isImage) {
            gallery = new Gallery(this);
            gallery.setSpacing(0);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ImageInfo ii = (ImageInfo) parent.getItemAtPosition(position);
                    // Taps on entries whose file is not there are ignored.
                    if (ii.fileExists)
                        openExternalViewer(ii.ffn);
                }
            });
            gallery.setAdapter(new ImageInfoAdapter(this, infos));
            // The gallery exists only in image mode; setMenuItems, onBackPressed and
            // onActivityResult read its adapter, so they rely on that mode.
            layout.addView(gallery, lp(MP, FW));
        } else {
            documents = new ListView(this);
            documents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ImageInfo ii = (ImageInfo) parent.getItemAtPosition(position);
                    if (ii.fileExists)
                        openExternalViewer(ii.ffn);
                }
            });
            documents.setAdapter(new DocumentsAdapter(this, infos));
            layout.addView(documents, lp(MP, FW));
        }
        setContentView(layout);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturedImageName", capturedImageName);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The result lists names in gallery order, for example "a.jpg\r\nb.jpg". It is set before
        // super.onBackPressed so it is in place when the activity finishes.
        if (isImage && isEdit) {
            String result = "";
            ImageInfoAdapter adapter = (ImageInfoAdapter)gallery.getAdapter();
            for (int i=0; i<adapter.getCount(); i++) {
                ImageInfo ii = (ImageInfo)adapter.getItem(i);
                if (i > 0)             
                    result += "\r\n";
                result += ii.wfn;
            }
            intent.putExtra("result", result);
            this.setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isImage) {
            // Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
            miPhoto = menu.add(0, 1, 0, getString(R.string.takeImage));
            setMenuItem(miPhoto, android.R.drawable.ic_menu_camera, true);
            miPick = menu.add(0, 2, 0, getString(R.string.pickImage));
            setMenuItem(miPick, android.R.drawable.ic_menu_gallery, true);
            miDelete = menu.add(0, 3, 0, getString(R.string.deleteImage));
            setMenuItem(miDelete, android.R.drawable.ic_menu_delete, true);
            setMenuItems();            
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * In multi mode, photo and pick stay enabled; otherwise they are enabled only while the
     * gallery is empty. Delete needs at least one image. For example, single mode with one image
     * enables only delete, and outside edit mode all three are disabled.
     */
    public void setMenuItems() {
        if (isEdit) {
            ImageInfoAdapter adapter = (ImageInfoAdapter)gallery.getAdapter();
            if (isMulti) {
                miPhoto.setEnabled(true);
                miPick.setEnabled(true);
                miDelete.setEnabled(adapter.getCount() > 0);
            } else {
                miPhoto.setEnabled(adapter.getCount() == 0);
                miPick.setEnabled(adapter.getCount() == 0);
                miDelete.setEnabled(adapter.getCount() > 0);                
            }
        } else {
            miPhoto.setEnabled(false);
            miPick.setEnabled(false);
            miDelete.setEnabled(false);
        }
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case 1:
                // A timestamp names the file, and its folder is created first because the camera
                // writes straight to this path.
                capturedImageName = this.extCacheFileName(path, convertTimeStamp(new Date().getTime()) + ".jpg");
                File folder = new File(getFilePath(capturedImageName));
                folder.mkdirs();
                Intent intentCapture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The file URI makes the camera save the photo at capturedImageName itself, so no
                // data comes back in the result intent.
                intentCapture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + capturedImageName));
                startActivityForResult(intentCapture, CameraActivityID);
                break;
            case 2:
                // The picker only returns content; onActivityResult copies it to this name.
                capturedImageName = this.extCacheFileName(path, convertTimeStamp(new Date().getTime()) + ".jpg");
                File folder1 = new File(getFilePath(capturedImageName));
                folder1.mkdirs();
                Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
                intentPick.setType("image/jpeg");
                this.startActivityForResult(Intent.createChooser(intentPick, "Select Picture"), PickImageID);
                break;
            case 3:
                // -1 means nothing is selected, so no dialog opens.
                int i = gallery.getSelectedItemPosition();
                if (i >=0 ) {
                    ImageInfoAdapter adapter = (ImageInfoAdapter)gallery.getAdapter();
                    ImageInfo ii = (ImageInfo)adapter.getItem(i);
                    confirmation(this, ii.fn, getString(R.string.doYouWish) + " " + 
                            getString(R.string.toDelete) + " " + getString(R.string.selectedImage) + "?", new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The position is read again when the user confirms, and the delete is
                            // skipped if nothing is selected by then.
                            int i = gallery.getSelectedItemPosition();
                            if (i >= 0) {
                                ImageInfoAdapter adapter = (ImageInfoAdapter)gallery.getAdapter();
                                ImageInfo ii = (ImageInfo)adapter.getItem(i);
                                // The cache file is deleted only if it exists, but the entry is
                                // always removed and the menu refreshed, so delete turns off when
                                // the last image goes.
                                if(ii.fileExists) {
                                    File f = new File(ii.ffn);
                                    f.delete();
                                }
                                adapter.myDelete(i);
                                setMenuItems();
                            }
                            return null;
                        }
                    });
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean savePhoto = false;
        if (requestCode == CameraActivityID)
            if (resultCode == RESULT_OK)
                savePhoto = true;
        // An IOException while copying leaves savePhoto false, so the picked image is not added.
        if (requestCode == PickImageID)
            if (resultCode == RESULT_OK)
                if (data != null) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream outputStream = getFileOutputStream(capturedImageName);
                        HttpRequest.copyStream(inputStream, outputStream);
                        outputStream.close();
                        inputStream.close();
                        savePhoto = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        if (savePhoto) {
            // read only the image size to decide whether to downscale it
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(capturedImageName, options);
            int scaleOrigBitmap = 1;
            // Either side above 3072 pixels halves the image; for example, 4000 by 3000 becomes
            // about 2000 by 1500. No other factor is used.
            if (options.outWidth > 3072)
                scaleOrigBitmap = 2;
            if (options.outHeight > 3072)
                scaleOrigBitmap = 2;
            if (scaleOrigBitmap > 1) {
                try {
                    // The tags are read before the file is rewritten, so saveAttributes writes the
                    // original tags back with the new width and height.
                    ExifInterface exif = new ExifInterface(capturedImageName);
                    options.inSampleSize = scaleOrigBitmap;
                    options.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeFile(capturedImageName, options);
                    HttpRequest.saveBitmapJPG(bmp, getFileOutputStream(capturedImageName));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bmp.getWidth()));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bmp.getHeight()));
                    exif.saveAttributes();
                    bmp.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Images small enough to skip scaling are added as written; the listed name is just
            // the file name part of the path, and the new entry is selected.
            String ffn = capturedImageName;
            String wfn = BaseActivity.getFileName(ffn);
            ImageInfoAdapter adapter = (ImageInfoAdapter)gallery.getAdapter();
            adapter.myAdd(new ImageInfo(this, documentUrl, wfn, ffn));
            gallery.setSelection(adapter.getCount() - 1, false);
            setMenuItems();
        }
    }
    
     @Override
    public void onNetworkState() {
        
    }
}
