/*
 * Shows an editable record form as a list with one row per field from database.getEditorFields,
 * and finishes with the label of a pressed bottom button or with a command from an HTML or
 * button-row field. EditorListViewAdapter builds each row and opens a text, date or choice dialog
 * for editable fields; each edit writes the value through database.updateEditorfield and calls
 * notifyDataSetChanged so rows and markers redraw. Image and document fields open one file
 * directly or start ViewerActivity, whose result onActivityResult stores. Rows, markers and
 * buttons carry the field's position as their id, which is how handlers find their field again.
 */
package si.calvovan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditorActivity extends BaseActivitySql {

    /**
     * Draws a small triangle in the top-left corner of a row: green while an editable field still
     * equals its initial value, red once it differs, gray when the field is read-only. It finds
     * its field by its own id, so getView must set that id to the row position.
     */
    private class EditorFieldMarker extends View {
     
		final static int gray=0xFFbfbfbf; 
		final static int red=0xFFff0000; 
		final static int green=0xFF3fbf3f; 

    	public EditorFieldMarker(Context context) {
    		super(context);
    	}
    	
    	
    	@SuppressLint("DrawAllocation")
        protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);

    		EditorField field=fields.get(getId());
    		
    		// Corner triangle
    		Paint p=new Paint();
    		if (field.fEditable) {
        		if (field.fInitial.equals(field.fValue))
        			p.setColor(green);
        		else
        			p.setColor(red);
    		} else {
    			p.setColor(gray);
    		}
    		
    		p.setStyle(Paint.Style.FILL_AND_STROKE);
    		p.setAntiAlias(true);

    		// The triangle's two legs are sp8 long, running from the corner along the top and left
    		// edges.
    		int x=sp8;
    		
    		Path path = new Path();
    		
    		path.moveTo(0, 0);
    		path.lineTo(x, 0);
    		path.lineTo(0, x);
    		path.close();
    		
    		canvas.drawPath(path, p);
        }
    }

    
    /**
     * Builds one horizontal row per field and owns the edit dialogs; dialog holds whichever dialog
     * was opened last, so the Done action in editText can close it.
     */
    private class EditorListViewAdapter extends BaseAdapter {
    	 
    	AlertDialog dialog;
    	
		@Override
		public int getCount() {
			return fields.size();
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data of their own; the position serves as both item and id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get new item
			final BaseActivity activity=EditorActivity.this;	
    		final EditorField field=fields.get(position);
    		
    		
    		// Process scaled resources
    		final int shp=ssHP;
    		// Lists with more than eight fields get the smaller padding and text size so more rows
    		// fit on screen.
    		final int svp=fields.size()<=8 ? ssVP : ssVPXS;
    		final int sts=fields.size()<=8 ? ssText : ssTextS;
    		
    		// Create linear layout to distribute items horizontaly
    		LinearLayout view=new LinearLayout(activity);
    		// This id is the position the click handler below uses to look up its field.
    		view.setId(position);

    		// Set handler
    		view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditorField field=fields.get(v.getId());
					// Only editable fields open an editor: types TEXT through NUMBER (1 to 5) use
					// the text dialog, DATE and DATETIME the date picker, LOOKUP and LOOKUPS the
					// choice list; the other types act through their own widgets.
					if (field.fEditable) {
						if (field.fType<=EditorField.NUMBER) 
							adapter.editText(field);
						if (field.fType==EditorField.DATE)
			    			adapter.editDate(field,false);
						if (field.fType==EditorField.DATETIME)
				    		adapter.editDate(field,true);
						if (field.fType==EditorField.LOOKUP) 
			    			adapter.editLookup(field);
						if (field.fType==EditorField.LOOKUPS) 
							adapter.editLookup(field);
					}
				}
    		});
    		
    		// Add marker
    		EditorFieldMarker marker=new EditorFieldMarker(activity);
    		marker.setId(position);
    		// The marker gets a fixed width of shp and the full row height.
    		view.addView(marker,shp,ViewGroup.LayoutParams.MATCH_PARENT);
    		
    		// Add label
    		if (field.fType<=EditorField.LOOKUPS) {
    			TextView label=new TextView(activity);
    			label.setPadding(0,svp,0,svp);
    			label.setTextSize(TypedValue.COMPLEX_UNIT_PX,sts);
    			label.setTextColor(clDark);
    			label.setText(field.fCaption+": ");
    			Paint labelPaint=label.getPaint();
    			// The label is sized to exactly its measured text width, so the value added next
    			// takes the remaining space.
    			int labelWidth=(int) labelPaint.measureText((String) label.getText()); 
    			view.addView(label,labelWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
    		}
    		
    		// Add text
    		if (field.fType<=EditorField.LOOKUPS) {
    			TextView value=new TextView(activity);
    			value.setPadding(0,svp,0,svp);
    			value.setTextSize(TypedValue.COMPLEX_UNIT_PX,sts);
    			value.setText(field.fValue);
    			// Passwords show one asterisk per character, so "abc" appears as "***".
    			if (field.fType==EditorField.TEXT_PASSWORD) {
    				int n=field.fValue.length();
    				String s="";
    				for (int i=0; i<n; i++)
    					s+="*";
    				value.setText(s);
    			}
    			// Lookup fields store a key; the row shows the matching display text instead, or
    			// an empty string when no key matches.
    			if (field.fType==EditorField.LOOKUP) 
    				value.setText(field.getLookupSelectedValue());
    			if (field.fType==EditorField.LOOKUPS) 
    				value.setText(field.getLookupSelectedValue());
    			view.addView(value,lp(FW,WC));
    		}
    		
    		// Add checkbox
			if (field.fType==EditorField.CHECK) {
				CheckBox value=new CheckBox(activity);
				value.setId(position);
				value.setPadding(value.getPaddingLeft(),svp,0,svp);
				value.setTextSize(TypedValue.COMPLEX_UNIT_PX,sts);
				value.setText(field.fCaption);
 				value.setEnabled(field.fEditable);
 				// The checkbox state is stored as the strings "yes" and "no"; any other stored
 				// value shows unchecked.
 				value.setChecked(field.fValue.equals("yes"));
 				
 				value.setOnClickListener(new OnClickListener() {
					@SuppressLint("UseValueOf")
					@Override
					public void onClick(View v) {
						EditorField field=fields.get(v.getId());
						// A checkbox click saves at once, without a dialog.
						field.fValue=((CheckBox) v).isChecked() ? "yes" : "no";
						database.updateEditorfield(field.fName,field.fValue);
						adapter.notifyDataSetChanged();
					}
	    		});
				
				view.addView(value,lp(FW,WC));
			}
			if (field.fType==EditorField.IMAGE || 
				field.fType==EditorField.IMAGES || 
				field.fType==EditorField.DOCUMENT || 
				field.fType==EditorField.DOCUMENTS) {
    				
				// Add button
    			Button value=new Button(activity);
    			value.setId(position);
    			// fValue holds file names separated by CRLF. An empty value still splits into one
    			// empty string, so n is forced to 0; "a.jpg\r\nb.jpg" gives n=2 and a label such
    			// as "Photos (2)".
    			String[] s=field.fValue.split("\r\n");
    			int n=field.fValue.isEmpty() ? 0 : s.length;

    			value.setPadding(value.getPaddingLeft(),svp,value.getPaddingRight(),svp);
    			value.setTextSize(TypedValue.COMPLEX_UNIT_PX,sts);
    			value.setText(field.fCaption+" ("+n+")");
    			
    			// Read-only with no files: the button is disabled. Read-only with one file: that
    			// file opens directly. Every other case goes to ViewerActivity.
    			if (n==0 && !field.fEditable) 
    				value.setEnabled(false);
    			else if (n==1 && !field.fEditable) {
	    			// Special handling for viewing single document
   	    			final String[] ss=s; 
	    			value.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						EditorField field=fields.get(v.getId());
						String s=ss[0];
						// The file is looked for in the external cache under recordPath plus the
						// field name; if present it opens without a download, otherwise it is
						// fetched with GET_AS_FILE_IMAGE into that same file name and opened when
						// the request succeeds.
						String fu=documentUrl+urlEncode(s);
						String fn=extCacheFileName(recordPath+field.fName,getWindowsFileName(s));

						File f=new File(fn);
						if (f.exists())
							openExternalViewer(fn);
						else {
							HttpRequestData rp=new HttpRequestData(EditorActivity.this,HttpRequest.GET_AS_FILE_IMAGE,fu);
							rp.filename=fn;
							new HttpRequest(EditorActivity.this,rp) {
								@Override
								public void onResponse(BaseActivity ctx,HttpResponseData result) {
									if (result.success) 
										ctx.openExternalViewer(result.result);
								}
							}.execute();
						}
	    				}
	    			});
    			} else {
    				value.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							EditorField field=fields.get(v.getId());
							Intent intent=new Intent(EditorActivity.this,ViewerActivity.class);
			                // The row position goes out as "index" and comes back in the result,
			                // letting onActivityResult find the field to update.
			                intent.putExtra("index",v.getId());
			                intent.putExtra("title",recordTitle);
			                intent.putExtra("url",documentUrl);
			                intent.putExtra("path",recordPath+field.fName);
			                intent.putExtra("files",field.fValue);
			                // "image" is true for IMAGE and IMAGES; "multi" is true for IMAGES and
			                // DOCUMENTS.
			                intent.putExtra("image",field.fType==EditorField.IMAGE || field.fType==EditorField.IMAGES);
			                intent.putExtra("edit",field.fEditable);
			                intent.putExtra("multi",field.fType==EditorField.IMAGES || field.fType==EditorField.DOCUMENTS);
			                startActivityForResult(intent,ViewerActivityID);
						}
	    			});				
    			}
    			
    			view.addView(value,lp(WC,WC));
    		}
    		
    		if (field.fType==EditorField.HTML) {
    			WebView value=new WebView(activity);
    			value.getSettings().setJavaScriptEnabled(true);
    			
    			// Page script can call Sdms.execute(param); that finishes this activity with
    			// RESULT_OK, "result" set to "COMMAND" and "command" set to param.
    			value.addJavascriptInterface(new Object() {
    				    @android.webkit.JavascriptInterface
    				    public void execute(final String param) {
    				        Intent intent=getIntent();
    				        intent.putExtra("result","COMMAND");
    				        intent.putExtra("command",param);
    				        setResult(RESULT_OK,intent);
    				        finish();
    				    }
    			},"Sdms");
    			
    			// fValue is placed into the HTML body as is.
    			String s="<html><head><meta http-equiv='Content-Type' content='text/html' charset='UTF-8'/></head><body>"+field.fValue+"</body></html>";
    			value.loadDataWithBaseURL(null,s,"text/html","utf-8",null);
    			
    			view.addView(value,lp(FW,WC,1,0,svp,0,svp));
    		}

    		if (field.fType==EditorField.BUTTONS) {
    			FlowLayout value=new FlowLayout(activity);
    			
    			// Each CRLF-separated line of the form caption=command becomes a button. Lines
    			// that split into other than two parts are skipped, for example "a=b=c", or
    			// "Save=" because split drops the trailing empty part.
    			String[] ss=field.fValue.split("\r\n");
        		for (int i=0;i<ss.length;i++) {
        			String s=ss[i];
        			String[] sss=s.split("=");
        			if (sss.length==2) {
        				Button b=new Button(activity);
        				b.setTextSize(TypedValue.COMPLEX_UNIT_PX,sts);
        				b.setText(sss[0]);
        				b.setTag(sss[1]);
        				
        				b.setOnClickListener(new OnClickListener() {
    						@Override
    						public void onClick(View v) {
    					        Intent intent=getIntent();
    					        intent.putExtra("result","COMMAND");
    					        // The command is the tag set when the button was built.
    					        intent.putExtra("command",(String) v.getTag());
    					        setResult(RESULT_OK,intent);
    					        finish();
    						}
    	    			});
        				value.addView(b,lp(WC,WC));
        			}
        		}
        		view.addView(value,lp(FW,WC));
    		}
    		
    		// Add dummy
    		View filler=new View(activity);
   			// A spacer as wide as the marker keeps the right margin equal to the left.
   			view.addView(filler,shp,ViewGroup.LayoutParams.MATCH_PARENT);
    		
    		// Return linear layout
			return view;
		}
		
		/**
		 * Text dialog for types TEXT through NUMBER. The new value is saved both from the
		 * keyboard's Done action and from the confirm button; the cancel button and touches
		 * outside the dialog save nothing.
		 */
		private void editText(final EditorField field) {
            AlertDialog.Builder builder=newAlertDialogBuilder(EditorActivity.this,field.fCaption,"");
            
            // Set text and options
            final EditText input=new EditText(EditorActivity.this);
            input.setSingleLine();
            input.setText(field.fValue);
            input.setPadding(sp24,sp24,sp24,sp24);
            // NUMBER allows a sign and decimals, TEXT_PASSWORD hides characters, and TEXT_URL and
            // TEXT_CAPWORDS choose matching keyboards.
            if (field.fType==EditorField.TEXT)
            	input.setInputType(InputType.TYPE_CLASS_TEXT);
            if (field.fType==EditorField.TEXT_URL)
            	input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
            if (field.fType==EditorField.TEXT_CAPWORDS)
            	input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            if (field.fType==EditorField.TEXT_PASSWORD)
            	input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (field.fType==EditorField.NUMBER)
            	input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Places the cursor after the existing text.
            input.setSelection(input.getText().length());
         
        	final EditorListViewAdapter listAdapter=this;
 
        	input.setImeOptions(EditorInfo.IME_ACTION_DONE);
           	input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           		@Override
				public boolean onEditorAction(TextView view,int actionId,KeyEvent event) {
           			boolean retval=false;
           			if (actionId==EditorInfo.IME_ACTION_DONE) {
           				// Save value to database
       		        	field.fValue=input.getText().toString();
       		   	        database.updateEditorfield(field.fName,field.fValue);
       		        	listAdapter.notifyDataSetChanged();
           				// dialog is the adapter field, assigned below before the dialog is shown,
           				// so by the time Done can be pressed it refers to this dialog.
           				dialog.cancel();
           				retval=true;
           			} 
           			return retval;
           		}
            });
            
            builder.setView(input);
            
            // Build confirm button
            builder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int whichButton) {
	            	// Save value to database
		        	field.fValue=input.getText().toString();
		   	        database.updateEditorfield(field.fName,field.fValue);
		        	listAdapter.notifyDataSetChanged();
	            	dialog.cancel();
	            }
            });

            // Build exit button
            builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog,int whichButton) {
    	            dialog.cancel();
    	        }
            });

            // Create dialog
            dialog=builder.create();

        	// Show digital keyboard on dialog show
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
            		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            		// SHOW_FORCED opens the keyboard as soon as the dialog appears, without a tap
            		// on the field.
            		imm.showSoftInput(input,InputMethodManager.SHOW_FORCED);
				}
         	});

            // Hide digital keyboard on dialog hide
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	        @Override
    	        public void onDismiss(DialogInterface dialog) {
    	            InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	            // The keyboard is hidden only when some view has focus to supply a window
    	            // token.
    	            if (getCurrentFocus()!=null)
    	            	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
    	        }
            });
            
            // Show dialog
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
		}

		/**
		 * Opens a date picker and, when withtime is set, a 24-hour time picker after it; the value
		 * is saved only once the last picker is set, so canceling either saves nothing.
		 */
		private void editDate(final EditorField field,final boolean withtime) {
			// Values are stored as day.month.year without leading zeros, with hour:minute after a
			// space when time is wanted. An empty or unparsable value starts the picker at the
			// current date.
			final SimpleDateFormat sdf=new SimpleDateFormat(withtime?"d.M.y H:mm":"d.M.y",Locale.US);
			Date d;
			try {
				d=sdf.parse(field.fValue);
			} catch (ParseException e) {
				// a date-time value stored without its time keeps its date
				d=new SimpleDateFormat("d.M.y",Locale.US).parse(field.fValue,new ParsePosition(0));
				if (d==null)
					d=new Date();
			}
			
			final Calendar c=Calendar.getInstance();
			c.setTime(d);
        	// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so mMonth
        	// is passed in unchanged.
        	final int mYear=c.get(Calendar.YEAR);
        	final int mMonth=c.get(Calendar.MONTH);
        	final int mDay=c.get(Calendar.DAY_OF_MONTH);
        	final int mHour=c.get(Calendar.HOUR_OF_DAY);
        	final int mMinute=c.get(Calendar.MINUTE);
        	
        	final EditorListViewAdapter listAdapter=this;
        	
			dialog=new DatePickerDialog(EditorActivity.this,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view,final int year,final int monthOfYear,final int dayOfMonth) {
					
					if (withtime) {
						TimePickerDialog timePickerDialog=new TimePickerDialog(EditorActivity.this,
							new TimePickerDialog.OnTimeSetListener()  {
								public void onTimeSet(TimePicker view,int hourOfDay,int minute) {
									// c still holds the parsed date; set overwrites year through
									// minute, and the format then keeps only the parts its pattern
									// names.
									c.set(year,monthOfYear,dayOfMonth,hourOfDay,minute);
									Date d=c.getTime();
									field.fValue=sdf.format(d);
			        		        database.updateEditorfield(field.fName,field.fValue);
			        		        listAdapter.notifyDataSetChanged();
								}
							},mHour,mMinute,true);
						timePickerDialog.setCanceledOnTouchOutside(true);
						timePickerDialog.show();
				    } else {
				    	c.set(year,monthOfYear,dayOfMonth);
						Date d=c.getTime();
						field.fValue=sdf.format(d);
    			        database.updateEditorfield(field.fName,field.fValue);
    			        listAdapter.notifyDataSetChanged();
					}
				}
			},mYear,mMonth,mDay);
			
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		
		/**
		 * Choice dialog for LOOKUP and LOOKUPS. The list and its checked item come from
		 * getLookupValues and getLookupSelectedIndex, both in sorted order, so the tapped index
		 * maps back to the stored key through getLookupName; an index of -1 checks nothing.
		 * Picking an item saves and closes at once.
		 */
		private void editLookup(final EditorField field) {
            AlertDialog.Builder builder=newAlertDialogBuilder(EditorActivity.this,field.fCaption,"");
			 
        	final EditorListViewAdapter listAdapter=this;
 
        	// Set handler for negative button
            builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog,int which) {
    	                dialog.cancel();
    	        }
            });
            
            // Build choices list
            builder.setSingleChoiceItems(field.getLookupValues(),field.getLookupSelectedIndex(),new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog,int which) {
   		        	field.fValue=field.getLookupName(which);
	        		database.updateEditorfield(field.fName,field.fValue);
	        		listAdapter.notifyDataSetChanged();
	    	        dialog.cancel();
	        	}
            });        

	        dialog=builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
		}
    }
    
    
    /**
     * Sets the activity's adapter field when constructed, so the adapter exists as soon as the
     * list does.
     */
    private class EditorListView extends ListView {

		private EditorListView(Context context) {
	        super(context);
	        adapter=new EditorListViewAdapter();
	        setAdapter(adapter);
		}
	}
    
	/**
	 * Request code that marks results coming back from ViewerActivity.
	 */
	static int ViewerActivityID=23456;
	String recordTitle;
	String documentUrl;
	/**
	 * Base path for cached document files; each field appends its own name.
	 */
	String recordPath;
	EditorFields fields;
	EditorListViewAdapter adapter;
	
	/**
	 * Reads the title, document url, path and a comma-separated "buttons" list from the starting
	 * intent, loads the fields, and builds a vertical layout with the field list above a button
	 * bar.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        Log.d("TIME","editor activity: create");
		super.onCreate(savedInstanceState);
		// Leaving without pressing a bar button, for example by Back, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

        // Get data from intent
        Intent 		intent=getIntent();
        recordTitle=intent.getStringExtra("title");
        setTitle(recordTitle);
        documentUrl=intent.getStringExtra("url");
        recordPath=intent.getStringExtra("path");
        
        String[] ss=intent.getStringExtra("buttons").split(",");
		
		// Build list of fields
		fields=database.getEditorFields();
		
        // Normal mode
        LinearLayout ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Create editor list view
        final EditorListView lv=new EditorListView(this);
        lv.setBackgroundColor(clLight75);
        // In landscape the list is inset by an eighth of the screen width on each side.
        if (landscape)
        	ll.addView(lv,lp(MP,FW,1,screen.x/8,sp4,screen.x/8,0));
        else
        	ll.addView(lv,lp(MP,FW,1,0,sp4,0,0));
        // Create button bar
        LinearLayout bb=addButtonBar(this,ll);
        // Add buttons interactively
        for (String b : ss) {
        	final String bid=b;
        	// Empty names, such as from "Save,,Close" or a trailing comma, add no button.
        	if (!bid.isEmpty()) {
        		addButton(this,bb,b,new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				Intent intent=getIntent();
        				// The caller receives the pressed button's text as "result".
        				intent.putExtra("result",((Button) v).getText());
        				setResult(RESULT_OK,intent);
        				finish();
        			}
        		});
        	}
        }
        
        setContentView(ll);
        
        Log.d("TIME","editor activity: create done");
	}
	

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
	    // Only successful ViewerActivity results are applied; the returned "result" replaces the
	    // field's file list, and database.open is called before the write.
	    if (requestCode==ViewerActivityID && resultCode==RESULT_OK) {
	    	database.open();
	    	EditorField field=fields.get(data.getIntExtra("index",0));
	    	field.fValue=data.getStringExtra("result");
        	database.updateEditorfield(field.fName,field.fValue);
	        adapter.notifyDataSetChanged();
	    }
	}


	@Override
	public void onNetworkState() {		
	}
}
