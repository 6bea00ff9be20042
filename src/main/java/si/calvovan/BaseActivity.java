/*
 * Base activity for the app's screens. At creation it measures the display, derives pixel sizes
 * scaled up for larger screens, loads theme colors and hides the status bar. It tracks
 * connectivity through a receiver registered in onResume and removed in onPause. Subclasses
 * implement onNetworkState, which the receiver calls after updating the internet flag. The other
 * helpers build layouts, pressable drawables, buttons and dialogs, store per-activity preferences,
 * split path strings, open files, format timestamps and encode strings. The view and drawable
 * helpers rely on the sizes and colors set in onCreate, so they only give correct results after it
 * has run.
 */
package si.calvovan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * True when the activity was created without saved state; onPause clears it, so subclasses can
     * tell a fresh start from a later pass.
     */
    public boolean firstRun = true;
    public Point screen;
    public boolean landscape;
    /**
     * Pixel sizes for the named dp values, already multiplied by the screen-size scale; for
     * example 16 dp at density 2.0 on a screen with a diagonal over 9 inches gives
     * round(2.0*16*1.4)=45.
     */
    public int sp48, sp24, sp16, sp14, sp12, sp8, sp6, sp4;
    /**
     * Text sizes and paddings copied from the sp fields in onCreate, so they grow with the same
     * scale.
     */
    public int ssText, ssTextS, ssTextXL, ssHP, ssVP, ssVPS, ssVPXS;
    /**
     * Connectivity flag written by the receiver; it is false before the first broadcast and again
     * after each onPause.
     */
    public boolean internet;

    /**
     * dpifac is the display density factor; scale is 1, 1.2 or 1.4 depending on the physical
     * diagonal.
     */
    private float dpifac, scale;
    public float dpi;

    /**
     * Theme colors read from resources in onCreate; they stay 0, fully transparent, until then.
     */
    int clBlack = 0, clDark = 0, clNormal = 0, clLight = 0, clWhite = 0;
    int clBlack50 = 0, clLight75 = 0, clWhite75 = 0;
    int clAccent = 0;
    ColorDrawable divider = null;


    /**
     * FW, being 0, is the size that lp treats as "share by weight"; MP and WC alias the
     * LinearLayout match-parent and wrap-content values.
     */
    public int TL = 1, FW = 0, MP = LinearLayout.LayoutParams.MATCH_PARENT, WC = LinearLayout.LayoutParams.WRAP_CONTENT;

    //NETWORK

    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            internet = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            onNetworkState();
        }
    };

    /**
     * Runs after each connectivity broadcast, with internet already updated.
     */
    public abstract void onNetworkState();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start rather than a recreation from saved state.
        firstRun = savedInstanceState == null;
        internet = false;
        //SCREEN DIMENSIONS
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screen = new Point(dm.widthPixels, dm.heightPixels);
        dpi = dm.densityDpi;
        dpifac = dm.density;

        //TABLET (screen diagonal > 6")
        double d = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        scale = 1f;
        // The checks run in ascending order so the larger threshold overrides the smaller one.
        if (d > 6) scale = 1.2f;
        if (d > 9) scale = 1.4f;
        landscape = screen.x > screen.y;

        //SP
        sp48 = dp2px_s(48);
        sp24 = dp2px_s(24);
        sp16 = dp2px_s(16);
        sp14 = dp2px_s(14);
        sp12 = dp2px_s(12);
        sp8 = dp2px_s(8);
        sp6 = dp2px_s(6);
        sp4 = dp2px_s(4);

        //TEXT SIZE
        ssText = sp16;
        ssTextS = sp14;
        ssTextXL = sp24;

        ssHP = sp16;
        ssVP = sp16;
        ssVPS = sp12;
        ssVPXS = sp8;


        //COLORS
        clBlack = color(R.color.black);
        clDark = color(R.color.dark);
        clNormal = color(R.color.normal);
        clLight = color(R.color.light);
        clWhite = color(R.color.white);
        clAccent = color(R.color.accent);

        //alpha
        clBlack50 = clBlack & 0x7fffffff;
        clLight75 = clLight & 0xbfffffff;
        clWhite75 = clWhite & 0xbfffffff;

        //DivIDER
        divider = new ColorDrawable(0x3f7f7f7f);

        //kill system bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Weight is 1 when either dimension is FW (0), so a zero-size side is filled by weight;
     * siblings added with lp(FW, WC) get equal widths, while lp(MP, MP) gets weight 0.
     */
    public LinearLayout.LayoutParams lp(int w, int h) {
        int i = 0;
        if (w == FW || h == FW) i = 1;
        return new LinearLayout.LayoutParams(w, h, i);
    }

    /**
     * Weight and margins are passed through unchanged, margins in pixels.
     */
    public LinearLayout.LayoutParams lp(int w, int h, int wt, int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, wt);
        lp.setMargins(l, t, r, b);
        return lp;
    }

    /**
     * ha and va must be -1, 0 or 1, picking left/top, center or right/bottom; for example ha=1,
     * va=-1 aligns to the top-right corner, and any other value indexes outside the three-entry
     * arrays and throws.
     */
    public RelativeLayout.LayoutParams rl(int w, int h, int ha, int va, int ml, int mt, int mr, int mb) {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.addRule(new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT}[ha + 1]);
        rlp.addRule(new int[]{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_BOTTOM}[va + 1]);
        rlp.setMargins(ml, mt, mr, mb);
        return rlp;
    }

    //MENU

    public void setMenuItem(MenuItem mi, int icon, boolean visible) {
        mi.setIcon(icon);
        if (visible)
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS); else
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Clearing internet here means the flag reads false until the first broadcast after
        // resuming.
        unregisterReceiver(networkStateReceiver);
        internet = false;
        firstRun = false;
        super.onPause();
    }

    //DP PX CONVERSION

    private int dp2px_s(float dips) {
        return Math.round(dpifac * dips * scale);
    }

    //COLOR

    public int color(int resid) {
        return this.getResources().getColor(resid);
    }

    /**
     * The pressed state is added before the wildcard because a StateListDrawable uses the first
     * entry that matches, and the wildcard matches every state; in the other order the accent
     * color would never appear.
     */
    public StateListDrawable pressable(int color) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(clAccent));
        sld.addState(StateSet.WILD_CARD, new ColorDrawable(color));
        return sld;
    }

    /**
     * Same pressed-first ordering as pressable, but with ovals: the normal color at rest and the
     * accent color while pressed.
     */
    public StateListDrawable roundButton() {
        ShapeDrawable sdn = new ShapeDrawable(new OvalShape());
        sdn.getPaint().setColor(clNormal);
        ShapeDrawable sda = new ShapeDrawable(new OvalShape());
        sda.getPaint().setColor(clAccent);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, sda);
        sld.addState(StateSet.WILD_CARD, sdn);
        return sld;
    }


    //ACTIVITY

    public ImageButton button(int resid, View.OnClickListener ocl) {
        ImageButton ib = new ImageButton(this);
        ib.setBackgroundDrawable(roundButton());
        ib.setPadding(sp8, sp8, sp8, sp8);
        ib.setImageResource(resid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ib.setElevation(4 * dpifac);
        ib.setOnClickListener(ocl);
        return ib;
    }

    /**
     * Short toast; the dialogs below also use it to show exceptions thrown by their actions.
     */
    public void hint(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * One-button dialog whose only button closes it; an empty title or message is left out.
     */
    public void message(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = newAlertDialogBuilder(this, title, message);
        // set dialog message
        alertDialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Title and message must not be null; an empty string skips setting that part.
     */
    public AlertDialog.Builder newAlertDialogBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        if (!title.isEmpty()) builder.setTitle(title);
        if (!message.isEmpty()) builder.setMessage(message);
        return builder;
    }

    /**
     * The action runs only from the positive button; the negative button just closes the dialog.
     */
    public void confirmation(Context context, String title, String message, final Callable<Void> action) {
        AlertDialog.Builder builder = newAlertDialogBuilder(context, title, message);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An exception from the action is shown, and the dialog closes either way.
                try {
                    action.call();
                } catch (Exception e) {
                    hint(e.toString());
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // create dialog
        AlertDialog dialog = builder.create();
        // show it
        dialog.show();
    }

    /**
     * Shows a masked text field; the action runs only when the typed text equals password exactly,
     * case included, and a mismatch closes the dialog without any message.
     */
    public void promptPassword(String prompt, final String password, final Callable<Void> action) {
        AlertDialog.Builder builder = newAlertDialogBuilder(this, getString(R.string.warning), prompt);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().equals(password))
                    try {
                        action.call();
                    } catch (Exception e) {
                        hint(e.toString());
                    }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // create dialog
        AlertDialog dialog = builder.create();
        // show it
        dialog.show();
    }


    /**
     * Vertical container that fills its parent; its weight is 0 since neither dimension is FW.
     */
    public LinearLayout getFullView(Context c) {
        LinearLayout ll = new LinearLayout(c);
        ll.setLayoutParams(lp(MP, MP));
        ll.setOrientation(LinearLayout.VERTICAL);
        return ll;
    }

    /**
     * Adds a centered horizontal row spanning the width of l and returns it, so addButton can fill
     * it.
     */
    public LinearLayout addButtonBar(Context c, LinearLayout l) {
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);
        l.addView(ll, lp(MP, WC));
        return ll;
    }

    /**
     * Each button is added with width FW, so buttons in one row share its width equally.
     */
    public Button addButton(Context c, LinearLayout l, String s, View.OnClickListener e) {
        Button b = new Button(c);
        b.setText(s);
        b.setOnClickListener(e);
        l.addView(b, lp(FW, WC));
        return b;
    }

    /**
     * getPreferences uses a file named after the activity class, so each subclass has its own
     * store; a key saved with the int overload must be read with the int overload, since
     * SharedPreferences throws ClassCastException on a type mismatch.
     */
    public String loadGeneralSettings(String key, String defValue) {
        //get SharedPreferences object
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public int loadGeneralSettings(String key, int defValue) {
        //get SharedPreferences object
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    /**
     * commit writes synchronously on the calling thread, and its result is ignored.
     */
    public void saveGeneralSettings(String key, String value) {
        //get SharedPreferences object
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = settings.edit();
        pe.putString(key, value);
        pe.commit();
    }

    public void saveGeneralSettings(String key, int value) {
        //get SharedPreferences object
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = settings.edit();
        pe.putInt(key, value);
        pe.commit();
    }

    //FILES
    public static String getFilePath(String filename) {
        int i = filename.lastIndexOf("/");
        return filename.substring(0, i);
    }

    /**
     * With no slash the start index becomes 0 and the whole string is returned.
     */
    public static String getFileName(String filename) {
        int i = filename.lastIndexOf("/") + 1;
        return filename.substring(i);
    }

    /**
     * Returns the lowercased text after the last dot, e.g. "x/Plan.DWG" gives "dwg"; a name
     * without a dot comes back whole, lowercased.
     */
    public static String getFileExt(String filename) {
        int i = filename.lastIndexOf(".") + 1;
        return filename.substring(i).toLowerCase(Locale.US);
    }

    /**
     * Same split as getFileName but on backslashes.
     */
    public static String getWindowsFileName(String filename) {
        int i = filename.lastIndexOf("\\") + 1;
        return filename.substring(i);
    }

    /**
     * Joins the external storage root, a folder and a file name with slashes; an empty folder
     * yields a double slash, which java.io.File collapses.
     */
    public String extStorageFileName(String filename, String filex) {
        return Environment.getExternalStorageDirectory().getPath() + "/" + filename + "/" + filex;
    }

    /**
     * Same layout as extStorageFileName, rooted in the app's external cache directory.
     */
    public String extCacheFileName(String filename, String filex) {
        return getExternalCacheDir().getPath() + "/" + filename + "/" + filex;
    }

    public String intFilesFileName(String filename) {
        return getFilesDir().getPath() + "/" + filename;
    }

    /**
     * Creates the directory named by filename and any missing parents as a side effect, then
     * returns the file inside it without creating that file.
     */
    public File getFile(String filename, String filex) {
        File path = new File(filename);
        path.mkdirs();
        return new File(path, filex);
    }

    /**
     * Creates the parent directories of the full path, then opens the file for writing, replacing
     * any content; it returns null if the file cannot be opened, so callers must check.
     */
    public static FileOutputStream getFileOutputStream(String filename) {
        String path = getFilePath(filename);
        File file1 = new File(path);
        file1.mkdirs();
        File file = new File(filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }
        return fos;
    }

    /**
     * Here filename is the directory and filex the file inside it; the same null-on-failure rule
     * applies.
     */
    public FileOutputStream getFileOutputStream(String filename, String filex) {
        File path = new File(filename);
        path.mkdirs();
        File file = new File(path, filex);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }
        return fos;
    }

    /**
     * Parses in the default time zone into epoch milliseconds; DateFormat.parse reads only a
     * leading match, so a suffix such as ".png" is accepted, and unparseable input gives 0.
     */
    public long convertTimeStamp(String filename) {
        //yyyyMMdd-HHmmss
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        Date dd;
        long l = 0;
        try {
            dd = df.parse(filename);
            l = dd.getTime();
        } catch (ParseException e) {
        }
        return l;
    }

    /**
     * Inverse of the parser above; milliseconds are dropped, so a round trip rounds down to the
     * second.
     */
    public String convertTimeStamp(long filename) {
        //yyyyMMdd-HHmmss
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        Date dd = new Date(filename);
        return df.format(dd);
    }

    /**
     * Formats the last-modified time with the same pattern as convertTimeStamp, so the results can
     * be compared as strings.
     */
    public String getFileDate(File file) {
        Date d = new Date();
        d.setTime(file.lastModified());
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        return df.format(d);
    }

    /**
     * The comparison works at one-second resolution, since both sides are formatted stamps.
     */
    public boolean equalFileDate(File file, String stampDate) {
        String s = getFileDate(file);
        return (s.equals(stampDate));
    }

    //ENCODING
    public static String urlEncode(String data) {
        String d = "";
        try {
            d = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return d;
    }

    /**
     * Decodes the form-style encoding, turning "+" back into a space; a malformed percent escape
     * makes URLDecoder throw IllegalArgumentException.
     */
    public static String urlDecode(String data) {
        String d = "";
        try {
            d = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return d;
    }

    /**
     * Encodes the UTF-8 bytes with the URL-safe alphabet, where '-' and '_' replace '+' and '/'.
     */
    public static String base64Encode(String data) {
        byte[] data1 = null;
        try {
            data1 = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data1, Base64.URL_SAFE);
    }

    /**
     * Must use the same URL-safe flag as base64Encode; input that is not valid Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    public static String base64Decode(String data) {
        byte[] data1 = Base64.decode(data, Base64.URL_SAFE);
        String text = "";
        try {
            text = new String(data1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    public void openExternalViewer(String fullpath) {
        String fileExt = getFileExt(fullpath);
        String mimeType;
        if (fileExt.equals("dwg")) mimeType = "image/*";
        else
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
        if (mimeType == null)
            message(getString(R.string.warning), getString(R.string.noViewer) + " " + fileExt);
        else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + fullpath), mimeType);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No Activity found to handle Intent
                message(getString(R.string.warning), getString(R.string.noViewer) + " " + mimeType);
            }
        }
    }

}
