/*
 * Opens the app's Database when created and on each resume, and closes it on pause. On a fresh
 * start with no stored servers it imports server entries from older storage: first from preference
 * files whose codes come from png file names in internal storage, then from a comma-separated
 * sdms.txt at the external storage root, and failing both it adds a demo entry. initServers runs
 * after this check on every fresh start.
 */
package si.calvovan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

abstract class BaseActivitySql extends  BaseActivity {
    public Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here because subclass onCreate code runs after this call and before onResume.
        database = new Database(this);
        database.open();

        if (firstRun) {
            // Each later source is tried only while the server count is still 0, so the first
            // source that yields a server wins.
            if (database.getServerCount() == 0) {
                //read all obsolete shared preferences from internal storage
                File root = getFilesDir();
                File[] list = root.listFiles();
                for (int i = 0; i < list.length; i++) {
                    String code = list[i].getName();
                    // A 12-character name ending in ".png" is an 8-character code plus the
                    // extension; that code names the preferences file read below.
                    if (code.length() == 12 && code.endsWith(".png")) {
                        code = code.substring(0, 8);
                        if (!code.equals("00000000")) {
                            SharedPreferences prefs = getSharedPreferences(code, Context.MODE_PRIVATE);
                            String s1 = prefs.getString("ServerName", "");
                            String s2 = prefs.getString("ServerAddress", "");
                            String s3 = prefs.getString("ServerPort", "");
                            String s4 = prefs.getString("UserName", "");
                            String s5 = prefs.getString("Password", "");
                            // The two booleans become "1" or an empty string, matching the
                            // all-text field array createServer receives.
                            String s6 = prefs.getBoolean("AutoConnect", false) ? "1" : "";
                            String s7 = prefs.getBoolean("RequirePassword", false) ? "1" : "";
                            database.createServer(new String[]{s1, s2, s3, s4, s5, s6, s7});
                            //delete preferences file
                            SharedPreferences.Editor pe = prefs.edit();
                            pe.clear();
                            pe.commit();
                        }
                        //delete png file
                        deleteFile(code + ".png");
                    }
                }
            }
            if (database.getServerCount() == 0) {
                //read obsolete CSV file from external storage
                File f = new File(extStorageFileName("", "sdms.txt"));
                // A missing file raises an IOException that is silently skipped; lines with fewer
                // than two comma-separated fields are ignored.
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    for (; ; ) {
                        String s = br.readLine();
                        if (s == null) break;
                        String[] fields = s.split(",");
                        if (fields.length > 1) database.createServer(fields);
                    }
                } catch (IOException e) {
                }
            }
            if (database.getServerCount() == 0) {
                //insert demo server
                String[] s = {"Demo", "showcase.example", "", "demo", "demo"};
                database.createServer(s);
            }
            database.initServers();
        }

    }

    @Override
    protected void onResume() {
        //connect database
        super.onResume();
        database.open();
    }

    /**
     * Activity results arrive before onResume, so the connection closed in onPause is reopened
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //connect database
        database.open();
    }

    @Override
    protected void onPause() {
        //disconnect database
        database.close();
        super.onPause();
    }

}
