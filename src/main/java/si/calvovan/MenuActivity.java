/*
 * Builds the server picker screen: a drawer with a list of servers beside a view pager that shows
 * one logo page per server, with a play button and a status text laid over it. The drawer list
 * adapter and the pager adapter both read the same srv list, so adding or deleting a server
 * changes that list in place and then resets the pager adapter. Whenever the page, the network
 * state or a login result changes, update() sets the visible menu items, starts a settings
 * download for a server that is not loaded, and lets setButton choose between the play button and
 * the status text. Editing goes through EditorActivity and comes back in onActivityResult, and
 * starting a server opens MainActivity with the server code.
 */
package si.calvovan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

public class MenuActivity  extends BaseActivitySql {

	MenuActivity activity = this;
	/**
	 * Set by the first measured pager page in MenuPagerAdapter; until then it is null and pages
	 * are built without a logo.
	 */
	Point window = null;

	List<Server> srv = null;
	ViewPager vp = null;
	MenuPagerAdapter pa = null;
	/**
	 * State read by setButton(): butPaging while the pager is dragged or settling, butConnected
	 * when the current server's settings are loaded, butEmpty when the status text is empty.
	 */
	boolean butPaging = false, butConnected = false, butEmpty = true;

	ImageButton bs = null;
	TextView tv = null;
	MenuActivityListView menuView = null;

	MenuItem miAppend, miUpdate, miDelete;
	private ActionBarDrawerToggle toggle;

	/**
	 * Page to restore; 0 means nothing to restore, which is fine because the pager starts on page
	 * 0 anyway.
	 */
	private int selectedTab = 0;
	/**
	 * Set as soon as any server is started and kept across recreation, so a delayed auto start
	 * from downloadServerSettings does not fire afterwards.
	 */
	public boolean preventAutoStart = false;

	@Override
	@SuppressLint("RtlHardcoded")
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("SDMS", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Log.d("SDMS", "MenuActivity.onCreate");

		super.onCreate(savedInstanceState);
		srv = database.getServers();

		// create base drawer
		DrawerLayout drawerView = new DrawerLayout(this);

		{	// create main view and insert in drawer
			RelativeLayout mainView = new RelativeLayout(this);

			// insert view pager in main view
			vp = new ViewPager(this);

			// set page transformer
			DepthPageTransformer pt = new DepthPageTransformer();
			vp.setPageTransformer(true, pt);

			// replace the view pager's scroller
			try {
				// Swaps the pager's private scroller for FixedSpeedScroller through reflection; if
				// the field is missing or not accessible, the exception is ignored and the default
				// scroller stays.
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);

				FixedSpeedScroller scroller = new FixedSpeedScroller(vp.getContext());
				mScroller.set(vp, scroller);
			} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}

			mainView.addView(vp);
			// insert button and text in main view
			bs = button(android.R.drawable.ic_media_play, new View.OnClickListener() {
				@Override
				public void onClick(View view) { startSelectedServer(); }
			});
			mainView.addView(bs, rl(2*sp48, 2*sp48, 1, 1, sp8, sp8, sp8 + sp48, sp8 + sp48));
			tv = new TextView(this);
			tv.setBackgroundColor(clWhite75); tv.setTextColor(clBlack); tv.setPadding(sp8, sp8, sp8, sp8);
			tv.setGravity(Gravity.CENTER);
			mainView.addView(tv, rl(MP, WC, 0, 1, 0, 0, 0, sp8 + sp48));

			// set drawer layout
			drawerView.addView(mainView, lp(MP, FW));
		}

		// The drawer takes 80% of the screen width in portrait and 40% in landscape; for example,
		// 1080 pixels gives 8*1080/10 = 864, or 432 in landscape.
		int x = screen.x, dw = 8*x/10; if (landscape) dw = 4*x/10;
		menuView = new MenuActivityListView(this, srv);
		// List positions match page positions because both adapters index the same srv list, so a
		// tapped row selects its page directly.
		menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				vp.setCurrentItem(position);
				drawerView.closeDrawers();
			}
		});
		DrawerLayout.LayoutParams menulp = new DrawerLayout.LayoutParams(dw, MP, Gravity.LEFT);
		drawerView.addView(menuView, menulp);

		// create drawer toggle
		toggle = new ActionBarDrawerToggle(this, drawerView, R.string.abc_action_bar_home_description, R.string.abc_action_bar_up_description)
		{
			@Override public void onDrawerClosed(View view) { super.onDrawerClosed(view); }
			@Override public void onDrawerOpened(View drawerView) { super.onDrawerOpened(drawerView); }
		};
		// The toggle listens to the drawer and the home button is enabled, so
		// onOptionsItemSelected can hand home presses to the toggle.
		drawerView.setDrawerListener(toggle);
		ActionBar ab = getSupportActionBar(); ab.setDisplayHomeAsUpEnabled(true); ab.setHomeButtonEnabled(true);

		// set adapters
		pa = new MenuPagerAdapter(activity);
		vp.setAdapter(pa);

		// Selecting a page refreshes the title, menu and status, and both button and text are
		// hidden while a scroll is in progress.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int position) { update(false); }
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { butPaging = (state != ViewPager.SCROLL_STATE_IDLE); setButton(); }
		});


		setContentView(drawerView);
		Log.d("SDMS", "MenuActivity.onCreate - done");
		// Only on the first run does it call Logo's Sdms download routine.
		if (firstRun)
		{
			Logo.downloadCheckRebuildUpdateSdms(this);
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		// Synced after the restore so the toggle icon matches the drawer's actual state.
		super.onPostCreate(savedInstanceState); toggle.syncState();
	}

	// restore and save important instance values
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("SDMS", "MenuActivity.onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		// Read back here and acted on in onResume.
		selectedTab = savedInstanceState.getInt("selectedTab");
		preventAutoStart = savedInstanceState.getBoolean("preventAutoStart");
		Log.d("SDMS", "MenuActivity.onRestoreInstanceState - done");
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		Log.d("SDMS", "MenuActivity.onSaveInstanceState");
		// Saves the pager's live page rather than the field, so the page the user is on survives
		// recreation.
		outState.putInt("selectedTab", vp.getCurrentItem());
		outState.putBoolean("preventAutoStart", preventAutoStart);
		super.onSaveInstanceState(outState);
		Log.d("SDMS", "MenuActivity.onSaveInstanceState - done");
	}

	// restore and defer select tab
	@Override protected void onResume() {
		Log.d("SDMS", "MenuActivity.onResume");
		super.onResume();
		// The delay is chosen before falling back to settings. A page from the instance state is
		// selected after 100 ms, and a page from the saved settings after 2000 ms. If both are 0,
		// nothing is posted. The posted runnable only moves the pager while it is still on page 0,
		// so a page the user has already picked is not overridden.
		int delay = (selectedTab != 0) ? 100 : 2000;
		if (selectedTab == 0) selectedTab = loadGeneralSettings("selectedTab", 0);
		if (selectedTab != 0)
		{
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{ if (vp.getCurrentItem() == 0) vp.setCurrentItem(selectedTab); }
			}, delay);
		}
		Log.d("SDMS", "MenuActivity.onResume - done");
	}
	// save current selectedTab
	@Override protected void onPause() {
		Log.d("SDMS", "MenuActivity.onPause");
		// Persisted to the general settings so a fresh start can return to this page in onResume.
		saveGeneralSettings("selectedTab", vp.getCurrentItem());
		super.onPause();
		Log.d("SDMS", "MenuActivity.onPause - done");
	}

	// network state changed
	@Override public void onNetworkState()
	{ update(false); }
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1, 2 and 3 are matched in onOptionsItemSelected; update(false) right after sets
		// their visibility for the current server.
		miAppend = menu.add(0, 1, 0, getString(R.string.addServer)); setMenuItem(miAppend, android.R.drawable.ic_input_add, false);
		miUpdate = menu.add(0, 2, 0, getString(R.string.editServer)); setMenuItem(miUpdate, android.R.drawable.ic_menu_edit, false);
		miDelete = menu.add(0, 3, 0, getString(R.string.deleteServer)); setMenuItem(miDelete, android.R.drawable.ic_delete, false);
		update(false);
		return super.onCreateOptionsMenu(menu);
	}
	// handle drawer toggle and menu buttons
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle gets the first chance, so the home button opens the drawer instead of
		// reaching the switch.
		if (toggle.onOptionsItemSelected(item)) return true;
		switch (item.getItemId())
		{
			case 1: addOrEditServer(true); break;
			case 2: addOrEditServer(false); break;
			case 3: deleteSelectedServer(); break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/**
	 * With loadFailed true no new download is started, so a failed or pending load shows its
	 * reason instead of retrying in a loop; downloadServerSettings calls update(true), and its
	 * callback passes !s.load.
	 */
	public void update(boolean loadFailed)
	{
		Log.d("SDMS", "MenuActivity.update internet=" + Boolean.toString(internet));
		int cpi = vp.getCurrentItem();
		if (cpi >= 0)
		{
			Server server = srv.get(cpi); setTitle(server.getDisplayName());
			Log.d("SDMS", "MenuActivity.update " + server.getDisplayName());
			{
				// The built-in default entry only offers adding, while other servers also offer
				// edit and delete; miAppend is null until the options menu exists, and the three
				// items are created together.
				if (server.isSdmsMobile()) { if (miAppend != null) {miAppend.setVisible(true); miUpdate.setVisible(false); miDelete.setVisible(false);} }
				else { if (miAppend != null) {miAppend.setVisible(true); miUpdate.setVisible(true); miDelete.setVisible(true);} }
			}

			// No internet shows a message. The default entry gets an empty text, which hides
			// button and text. A loaded server shows the play button. A server neither loaded nor
			// loading starts a download. A loading or failed one shows its reason.
			if (internet)
			{
				if (server.isSdmsMobile())
				{ setButton(""); }
				else
				{
					if (!server.loading && !loadFailed)
					{
						if (server.load)
						{
							setButton(server);
						}
						else
						{
							downloadServerSettings(server);
						}
					}
					else
					{
						setButton(server);
					}
				}
			}
			else
			{
				setButton(getString(R.string.noInternetConnection) + "!");
			}
		}
	}
	/**
	 * Priority order: paging hides both, connected shows only the play button, empty hides both,
	 * and otherwise only the status text is shown.
	 */
	public void setButton()
	{
		if (butPaging)	{ bs.setVisibility(View.INVISIBLE); tv.setVisibility(View.INVISIBLE); }
		else if (butConnected)	{ bs.setVisibility(View.VISIBLE); tv.setVisibility(View.INVISIBLE); }
		else if (butEmpty)	{ bs.setVisibility(View.INVISIBLE); tv.setVisibility(View.INVISIBLE); }
		else	{ bs.setVisibility(View.INVISIBLE); tv.setVisibility(View.VISIBLE); }
	}
	/**
	 * A plain message never counts as connected; an empty string hides the text view through
	 * butEmpty.
	 */
	public void setButton(String t)
	{ butConnected = false; butEmpty = t.isEmpty(); tv.setText(t); setButton(); }
	/**
	 * The play button appears only when the server's settings are loaded; otherwise the server's
	 * reason is shown as text.
	 */
	public void setButton(Server server)
	{ butConnected = server.load; butEmpty = false; tv.setText(server.reason); setButton(); }

	public void downloadServerSettings(final Server s)
	{
		// Clears the stored server data before the attempt. The login URL carries the user and the
		// base64 form of the password, each URL-encoded.
		database.updateServerData(s, "");

		String loginUrl = (s.getBaseUrl("login.dll") + "&username=" + urlEncode(s.user) + "&password=" + urlEncode(base64Encode(s.pass)));
		// With no base URL, only a fixed reason is set, no request is made and loading stays
		// false.
		if (s.getBaseUrl("login.dll").isEmpty()) s.reason = "Strežnik ni določen";
		else
		{
			// The loading flag keeps update() from starting a second download until the callback
			// clears it.
			s.reason = getString(R.string.connecting) + "..."; s.loading = true;
			Log.d("SDMS", "downloadSettings");
			HttpRequestData rp = new HttpRequestData(this, HttpRequest.GET_AS_STRING_SETTINGS, loginUrl);
			new HttpRequest(this, rp) { public void onResponse(BaseActivity activity, HttpResponseData result)
			{
				Log.d("SDMS", "downloadSettings callback");
				MenuActivity ma = ((MenuActivity)activity);
				s.loading = false;
				if (result.success)
				{
					// An empty body is replaced by a failure object carrying the no-response text,
					// so parse sets a reason instead of leaving one unset.
					if (result.result.length() == 0) result.result = "{\"success\": false; \"reason\": \"" + MenuActivity.this.getString(R.string.noServerResponse) + "\" }";
					ma.database.updateServerData(s, result.result);

					// The server counts as loaded only when parse succeeds; the response is then
					// stored again and the logo check runs with the code parsed as a long.
					s.load = s.parse(ma);
					if (s.load)
					{
						ma.database.updateServerData(s, result.result);
						Logo.checkRebuildUpdateLogo(ma, Long.parseLong(s.code), s.getRootUrl(""), s.logo10);

						// The auto start fires 3 seconds later, and preventAutoStart is checked
						// again at that moment, so a manual start in between cancels it.
						if (s.auto && !ma.preventAutoStart)
							new Handler().postDelayed(new Runnable()
							{ public void run()
								{ if (!ma.preventAutoStart) ma.startServer(s); }
							}, 3000);
					}
				}
				else
					s.reason = result.error.substring(7);

				// Passing !s.load means a failed load shows its reason instead of immediately
				// downloading again.
				ma.update(!s.load);
			}}.execute();
		}

		update(true);
	}
	public Server getServer(String code)
	{
		// Linear search by code; returns null when no server matches.
		for(int i=0; i<srv.size(); i++) if (srv.get(i).code.equals(code)) return srv.get(i);
		return null;
	}
	public int getServerPosition(String code)
	{
		// Falls back to position 0, the first page, when the code is not found.
		for(int i=0; i<srv.size(); i++) if (srv.get(i).code.equals(code)) return i;
		return 0;
	}
	public Server getSelectedServer()
	{
		// Assumes srv is not empty and that the pager position indexes it.
		return srv.get(vp.getCurrentItem());
	}

	// on add/update server
	public void addOrEditServer(boolean addnew)
	{
		Server server = getSelectedServer();
		if (addnew)
		{
			// Creates a blank server record; its returned code is how the new page is found after
			// reloading.
			String code = database.createServer(new String[]{});
			// refilled in place, so the drawer list's adapter shows the new server too
			srv.clear(); srv.addAll(database.getServers());
			((ArrayAdapter<?>) menuView.getAdapter()).notifyDataSetChanged();
			int position = getServerPosition(code);
			// Detaching and reattaching the adapter makes the pager rebuild every page for the new
			// count before the new position is selected.
			vp.setAdapter(null);
			vp.setAdapter(pa);
			vp.setCurrentItem(position);
			server = getSelectedServer();
		}
		// A locked server with a password needs that password before the editor opens; the
		// callback runs only after a correct entry.
		if (server.lock && !server.pass.isEmpty())
		{
			promptPassword(getString(R.string.passwordForEditing) + ":", server.pass, new Callable<Void>() { public Void call() throws Exception {
				startServerEditorActivity();
				return null;
			}});
		}
		else
			startServerEditorActivity();
	}
	void startServerEditorActivity()
	{
		// Fields are written in a fixed order, and onActivityResult reads them back by index 0 to
		// 6, so the order here must match there.
		Server server = getSelectedServer();
		database.deleteEditorFields();
		database.beginUpdate();
		database.appendEditorfield("name", getString(R.string.serverName), EditorField.TEXT, "", true, server.name);
		database.appendEditorfield("host", getString(R.string.serverAddress), EditorField.TEXT_URL, "", true, server.host);
		database.appendEditorfield("port", getString(R.string.serverPort), EditorField.NUMBER, "", true, server.port);
		database.appendEditorfield("user", getString(R.string.serverUserName), EditorField.TEXT_CAPWORDS, "", true, server.user);
		database.appendEditorfield("pass", getString(R.string.serverPassword), EditorField.TEXT_PASSWORD, "", true, server.pass);
		database.appendEditorfield("auto", getString(R.string.serverAutoLogon), EditorField.CHECK, "", true, server.auto ? "yes" : "no");
		database.appendEditorfield("lock", getString(R.string.serverLockLogon), EditorField.CHECK, "", true, server.lock ? "yes" : "no");
		database.succesfullUpdate();
		database.endUpdate();

		Intent intent = new Intent(this, EditorActivity.class);
		intent.putExtra("title", getString(R.string.serverSettings));
		intent.putExtra("buttons", getString(R.string.cancel) + "," + getString(R.string.confirm));
		intent.putExtra("url", "");
		intent.putExtra("path", "");
		intent.putExtra("code", server.code);
		startActivityForResult(intent, ServerEditorActivityID);
	}
	/**
	 * Request code that ties the editor result to this activity.
	 */
	static int ServerEditorActivityID = 12382;
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("SDMS", "MenuActivity.onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ServerEditorActivityID && resultCode == RESULT_OK)
		{
			String button = data.getStringExtra("result");
			// Only the confirm button applies changes, compared against the localized label;
			// cancel and other results are ignored.
			if (button.equals(getString(R.string.confirm)))
			{
				// read edited fields
				database.open(); EditorFields fields = database.getEditorFields();
				// Nothing is written unless a field changed; the server is found again by the code
				// sent through the intent.
				if (fields.isChanged())
				{
					String servercode = data.getStringExtra("code");
					Server server = getServer(servercode);
					server.name = fields.get(0).fValue;
					server.host = fields.get(1).fValue;
					server.port = fields.get(2).fValue;
					server.user = fields.get(3).fValue;
					server.pass = fields.get(4).fValue;
					server.auto = fields.get(5).fValue.equals("yes");
					server.lock = fields.get(6).fValue.equals("yes");
					database.updateServerDefinition(server);
					// Clearing load makes the next update() download settings for the edited
					// definition.
					server.load = false;
					((ArrayAdapter<?>) menuView.getAdapter()).notifyDataSetChanged();

					int c = getServerPosition(server.code);
					// Resetting the adapter rebuilds the pages, then the edited server's page is
					// reselected.
					vp.setAdapter(pa); vp.setCurrentItem(c);
				}
			}
		}
		Log.d("SDMS", "MenuActivity.onActivityResult - done");
	}

	// start selected server
	public void startSelectedServer()
	{
		Server server = getSelectedServer();
		// The default entry has nothing to start.
		if (server.isSdmsMobile()) return; // default application
		startServer(server);
	}
	public void startServer(final Server server)
	{
		// Set before any check, so even a failed start attempt cancels a pending auto start.
		preventAutoStart = true;
		// Not loaded shows a hint with the reason; loaded and locked asks for the password first;
		// loaded and unlocked opens MainActivity with the code at once.
		if (server.load)
			if (server.lock)
			{
				final BaseActivity ba = this;
				promptPassword(getString(R.string.passwordForLogin) + ":", server.pass, new Callable<Void>() { public Void call() throws Exception {
					Intent intent = new Intent(ba, MainActivity.class);
					intent.putExtra("parameter", server.code);
					ba.startActivity(intent);
					return null;
				}});
			}
			else
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("parameter", server.code);
				startActivity(intent);
			}
		else
			hint(getString(R.string.cannotConnect) + "\n\n" + server.reason);
	}
	// delete files belonging to the server
	public void deleteServerFiles(String code)
	{
		File root = getFilesDir();
		File[] files = root.listFiles();
		// Deletes each app file whose name starts with the server code, comparing the first eight
		// characters of the name.
		for (int i = 0; i < files.length; i++)
			if (files[i].getName().substring(0,8).equals(code))
				deleteFile(files[i].getName());
	}
	public void deleteSelectedServer()
	{
		final Server server = getSelectedServer();
		// The default entry cannot be deleted.
		if (server.isSdmsMobile()) return;
		confirmation(this, server.getDisplayName(), getString(R.string.canDeleteServer) + "?", new Callable<Void>() {
			public Void call() {
				// The page and server are read again when the user confirms, not when the dialog
				// opened.
				int c = vp.getCurrentItem();
				Server server = getSelectedServer();
				// The adapter is detached before the entry is removed, so the pager does not query
				// a list that has changed under it.
				vp.setAdapter(null);
				deleteServerFiles(server.code);
				database.deleteServer(server.code);
				// Deleting the last page steps the position back by one; with 3 servers, removing
				// index 2 leaves size 2, so c becomes 1.
				srv.remove(c); if (c == srv.size()) c--;
				((ArrayAdapter<?>) menuView.getAdapter()).notifyDataSetChanged();
				vp.setAdapter(pa);
				vp.setCurrentItem(c);
				return null;
			}
		});
	}
}
