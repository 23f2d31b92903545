/*
 * Shows a log of rows from DBAdapter.CONTENT_URI in one ListView and lets the user switch between
 * three tabs: the full log newest first, rows that have a date2 ordered by date2 ascending, and a
 * list of contexts from DBAdapter.CONTEXT_URI whose rows expand into their own log sub-lists. The
 * tabs share the cursor c, the contexts cursor cont, the filter text whereString built from
 * pref_showInLog, and the flags alarm_view, context_view and rebuildList. A ContentObserver calls
 * refreshLog on every change to the log, which requeries c and rebuilds the list when the
 * rebuildList flag allows it. Dialogs built in onCreate and on demand handle deleting, renaming,
 * filtering, the paged help screen and the per-row long-click actions, and LogViewBinder maps
 * cursor columns to icons, dates and visibility.
 */
package com.zaltadex.smallbrother.lite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActionLogger extends Activity {
	
	/**
	 * Cursor bound to the log list by initC. Tab and filter changes close it and replace it,
	 * refreshLog requeries it, and onDestroy closes it.
	 */
	Cursor c;
	/**
	 * Cursor over CONTEXT_URI ordered by _id. It backs the contexts list and alert3, and code
	 * elsewhere reads its column 0 as the id and column 1 as the name.
	 */
	Cursor cont;
	ListView list;
	ListView list2;
	
	ListView contlist;
	SimpleCursorAdapter adapter1;
	SimpleCursorAdapter adapter2;
	
	/**
	 * Scratch holder for the blob in column 6 while LogViewBinder decodes it. It is set back to
	 * null after each successful decode.
	 */
	byte[] b = null;
	
	SimpleContentObserver observer;
	ContentResolver cr;
	ContentResolver cr2;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_DELETE_ID = 1;
	final static int DIALOG_DELETE_CONT_ID = 2;
	final static int DIALOG_ABOUT_ID = 3;
	/**
	 * Current page, 0 to 2, of the help dialog. The back and next buttons change it, and closing
	 * or cancelling resets it to 0.
	 */
	int dialog_screen_counter;
	
	
	AlertDialog alert2;
	AlertDialog alert3;
	AlertDialog alertlite;
	
	/**
	 * Which tab is shown. The tab buttons set at most one of these to true, and both false means
	 * the full log.
	 */
	boolean alarm_view;
	boolean context_view;
	
	/**
	 * Set when c had no rows to show, so the next refreshLog that finds rows binds a new adapter
	 * through initC.
	 */
	boolean rebuildList = false;
	
	/**
	 * SQL selection from makeWhereString, where null means no filter. Other selections wrap it in
	 * parentheses before joining it with AND.
	 */
	String whereString;
	
	Context context;
	
	/**
	 * One shared formatter. Each date binding re-applies datepattern to it before formatting.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat ();
	String datepattern = "dd MMM";
	String timepattern = "HH:mm";

	Button b0;
	
	/**
	 * Index, 0 to 5, of the entry chosen in the filter dialog. It drives both makeWhereString and
	 * the background of b0.
	 */
	int pref_showInLog = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.main);
		
		String title = getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.app_version);
		setTitle(title);
        
		
		// Starts Serv each time the activity is created.
		startService(new Intent(this, Serv.class));
		context = this;
		cr = getContentResolver();
		
		// Matches the device 12/24-hour setting. A 12-hour device gets "hh:mm a", for example
		// "03:15 PM".
		if (DateFormat.is24HourFormat(context)) {timepattern = "HH:mm";} else {timepattern="hh:mm a";}
		
		// Uses the system date format when one is set, otherwise the default "dd MMM". On a
		// 24-hour device with no system format the result is "dd MMM HH:mm".
		String temp_date = android.provider.Settings.System.getString(cr, Settings.System.DATE_FORMAT);
		if (temp_date == null || temp_date.equalsIgnoreCase("")){
			datepattern = datepattern +" "+ timepattern;
		} else {
			datepattern = temp_date +" "+ timepattern;
		}
		
		// The Handler binds to the main thread's looper, so onChange and therefore refreshLog run
		// on the UI thread. Passing true also reports changes to URIs below CONTENT_URI.
		observer = new SimpleContentObserver( new Handler() );
		cr.registerContentObserver(DBAdapter.CONTENT_URI, true, observer);
		
		// pref_showInLog starts at 0, so the first query is unfiltered.
		whereString = makeWhereString();
		if (whereString != null){
			c = cr.query(DBAdapter.CONTENT_URI , null, whereString , null, "date DESC");
		} else {
			c = cr.query(DBAdapter.CONTENT_URI , null, null , null, "date DESC");
		}
		
		// Dialog shown after the first-run message and when filter entries 3 to 5 are chosen. Its
		// neutral button opens R.string.app_pro_site.
		AlertDialog.Builder builderlite = new AlertDialog.Builder(this);
		builderlite.setMessage(getResources().getString(R.string.dialog_lite_version))
			   	.setCancelable(true)
			   	.setPositiveButton(getResources().getString(R.string.but_ok2), new DialogInterface.OnClickListener() {
			   		public void onClick(final DialogInterface dialog, final int id) {
			   			dialog.cancel();
			   			}
			   		})
			   		.setNeutralButton(getResources().getString(R.string.but_gopro), new DialogInterface.OnClickListener() {
			   			public void onClick(final DialogInterface dialog, final int id) {
			   				final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_pro_site)));
			   				// If no activity can handle the first URI, the same intent is retried
			   				// with the browser URI from R.string.app_pro_site_browser.
			   				try {
			   					startActivity(myIntent);
			   				} catch (ActivityNotFoundException e) {
			   					myIntent.setData(Uri.parse((getResources().getString(R.string.app_pro_site_browser))));
								startActivity(myIntent);
			   				}
			   			}
			   		});
		alertlite = builderlite.create();
		
		
		// An empty log sets the flag so that refreshLog builds the list once rows arrive.
		if (c.moveToFirst()){
			initC((ListView) findViewById(R.id.smsListView) );
		}else{
			rebuildList = true;
			// Unfiltered, unsorted check of the whole table. The first-run message appears only
			// when the table holds no rows at all.
			Cursor temp_check = cr.query(DBAdapter.CONTENT_URI , null, null , null, null);
			if (!temp_check.moveToFirst()){
				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
				builder4.setMessage(getResources().getString(R.string.dialog_new_user))
			       		.setCancelable(true)
			       		.setNegativeButton(getResources().getString(R.string.but_ok2), new DialogInterface.OnClickListener() {
			       			public void onClick(final DialogInterface dialog, final int id) {
			       				dialog.cancel();
			       				alertlite.show();
			       			}
			       		});
		        		AlertDialog alert4 = builder4.create();
		        		alert4.show();
			}
			temp_check.close();
		}
		
		alarm_view = false;
		context_view = false;
		

		// Six labels whose positions match the cases in makeWhereString and in the switch below.
		final CharSequence[] items = {getResources().getString(R.string.pref_log_show_0), getResources().getString(R.string.pref_log_show_1), 
									  getResources().getString(R.string.pref_log_show_2), getResources().getString(R.string.pref_log_show_3),
									  getResources().getString(R.string.pref_log_show_4), getResources().getString(R.string.pref_log_show_5)};
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(getResources().getString(R.string.pref_categ_log_show));
		builder1.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Stores the choice and swaps b0's background to the matching icon. Choices 3 to 5
		    	// also show alertlite.
		    	pref_showInLog = item;
				switch (pref_showInLog){
					case 0: b0.setBackgroundResource(R.drawable.ic_switch_but);
					break;
					case 1: b0.setBackgroundResource(R.drawable.ic_switch_but2);
					break;
					case 2: b0.setBackgroundResource(R.drawable.ic_switch_but3);
					break;
					case 3: b0.setBackgroundResource(R.drawable.ic_switch_but4);
							alertlite.show();
					break;
					case 4: b0.setBackgroundResource(R.drawable.ic_switch_but5);
							alertlite.show();
					break;
					case 5: b0.setBackgroundResource(R.drawable.ic_switch_but6);
							alertlite.show();
					break;
					default: break;
				}
				// The filter must be rebuilt before any requery below, because every branch uses
				// the new whereString.
				whereString = makeWhereString();
				
				// In the contexts tab c is not replaced below, so it is left open for refreshLog
				// and onDestroy.
				if (!context_view) c.close();
				if (whereString != null){
					if (alarm_view) {
						// Combined selection for the date2 tab. With choice 3 this is "(date2 IS
						// NOT NULL) AND (type = 5)".
						c = cr.query(DBAdapter.CONTENT_URI , null, "(date2 IS NOT NULL) AND ("+whereString+")" , null, "date2 ASC");
						showLog();
					} else if (context_view) {
							// Requerying cont and rebuilding the adapter makes ContextViewBinder
							// recount each context under the new filter.
							cont.requery();
							initCont();
					} else {
						c = cr.query(DBAdapter.CONTENT_URI , null, whereString , null, "date DESC");
						showLog();
					}
				} else {
					if (alarm_view) {
						c = cr.query(DBAdapter.CONTENT_URI , null, "date2 IS NOT NULL" , null, "date2 ASC");
						showLog();
					} else if (context_view) {
							cont.requery();
							initCont();
					} else {
						c = cr.query(DBAdapter.CONTENT_URI , null, null , null, "date DESC");
						showLog();
					}
				}
				
			}
		});
	   final AlertDialog chooseShown = builder1.create();
		
		// b0 is assigned here, after the chooser's listener was created. That listener only reads
		// b0 when it is clicked, so it runs after this line.
		b0 = (Button) findViewById(R.id.but0);
		b0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                	chooseShown.show();
                }
         }); 
		
		
		final Button b1 = (Button) findViewById(R.id.but1);
		final Button b2 = (Button) findViewById(R.id.but2);
        final Button b3 = (Button) findViewById(R.id.but3);
        
        // The first tab starts selected to match alarm_view and context_view both being false.
        b1.setSelected(true);
        b2.setSelected(false);
        b3.setSelected(false);
        
        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	// Clicking the tab that is already selected does nothing, so c is not closed and
            	// requeried without need.
            	if (!v.isSelected()) {	
            		alarm_view = false;
            		context_view = false;
            		v.setSelected(true);
            		b2.setSelected(false);
            		b3.setSelected(false);
                    
            		// The old cursor is closed before c is replaced. initC then binds the new one
            		// and clears rebuildList.
            		c.close();
            		if (whereString != null){
            			c = cr.query(DBAdapter.CONTENT_URI , null, whereString , null, "date DESC");
            		} else {
            			c = cr.query(DBAdapter.CONTENT_URI , null, null , null, "date DESC");
            		}
            		
            		
                    initC((ListView) findViewById(R.id.smsListView));
            	}
            }
         }); 
        
        b2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	// Date2 tab: keeps only rows with a date2, ordered ascending, and initC scrolls to
            	// the row reported by firstPending.
            	if (!v.isSelected()) {	
            		alarm_view = true;
            		context_view = false;
            		v.setSelected(true);
            		b1.setSelected(false);
            		b3.setSelected(false);
                    
            		c.close();
            		if (whereString != null){
            			c = cr.query(DBAdapter.CONTENT_URI , null, "(date2 IS NOT NULL) AND ("+whereString+")" , null, "date2 ASC");
            		} else {
            			c = cr.query(DBAdapter.CONTENT_URI , null, "date2 IS NOT NULL " , null, "date2 ASC");
            		}            		
                    initC((ListView) findViewById(R.id.smsListView));
            	}
            }
         }); 
      
        
        // cont has to exist before builder3.setCursor below uses it.
        cont = getContentResolver().query(DBAdapter.CONTEXT_URI, null, null, null, "_id");
        
        b3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	// Contexts tab: cont is closed and requeried, then initCont rebinds the shared
            	// ListView to the contexts adapter.
            	if (!v.isSelected()) {	
            		alarm_view = false;
                   	context_view = true;
            		v.setSelected(true);
            		b1.setSelected(false);
            		b2.setSelected(false);
            		cont.close();
            		cont = getContentResolver().query(DBAdapter.CONTEXT_URI, null, null, null, "_id");
                    initCont();

            	}
            }
         });       
        
        // Delete dialog with three choices: the positive button removes every log row, the neutral
        // button calls deleteunused, and the negative button only closes the dialog.
        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(getResources().getString(R.string.delete_alert))
        .setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.but_ok), new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		deleteall();
        	}
        })
        .setNeutralButton(getResources().getString(R.string.but_unused), new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		deleteunused();
        	}
        })
        .setNegativeButton(getResources().getString(R.string.but_no), new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int id) {
        		dialog.cancel();
        	}
        });
        alert2 = builder2.create();
        
        final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setTitle(getResources().getString(R.string.delete_alert_context)).setCancelable(true)
        .setCursor(cont, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, final int item) {
        		if (cont.moveToPosition(item)){
        			final long id_temp = cont.getLong(0);
        			final String name_temp = cont.getString(1);
        			dialog.cancel();
        			chooseAction(id_temp, name_temp);
        		}
        	}
        }, "context");
        alert3 = builder3.create();
        
        final Intent temp_intent = getIntent();
        // When this extra is present, the contexts tab opens at start. This runs after the button
        // listeners are set, so performClick finds them.
        if (temp_intent.hasExtra("com.zaltadex.smallbrother.lite.locationevent")){
        	b3.performClick();
        }
	}
	
    /**
     * Maps pref_showInLog to a selection on the type column, with 0 and unknown values giving null
     * (no filter). For example, 2 gives "type = 1 OR type = 4". Callers wrap it in parentheses so
     * the OR does not bind with their AND terms.
     */
    private String makeWhereString(){
    	String whereStr;
    	
    	switch (pref_showInLog){
			case 0: whereStr = null;		
			break;
			case 1: whereStr = "type = 2 OR type = 3";
			break;
			case 2: whereStr = "type = 1 OR type = 4";
			break;
			case 3: whereStr = "type = 5";
			break;
			case 4: whereStr = "type = 6";
			break;
			case 5: whereStr = "type = 7";
			break;
			default: whereStr = null;
					
		}
    	return whereStr;
    }

	/**
	 * Returning to the contexts tab requeries and rebuilds that list. Any other tab goes through
	 * refreshLog, which rebuilds only if rebuildList is set.
	 */
	protected void onResume() {
		super.onResume();
	
		// Returning to the context view requeries and rebuilds its list. The other views go
		// through refreshLog.
		if (context_view){
			cont.requery();
			initCont();
		} else {
			refreshLog();
		}
	}
	
    @Override
    protected AlertDialog onCreateDialog(final int id) {
    	AlertDialog dialog1 = null;
        switch(id) {
        case DIALOG_DELETE_ID:
            dialog1 = alert2;
            break;
        case DIALOG_DELETE_CONT_ID:
        	dialog1 = alert3;
        	break;
        case DIALOG_ABOUT_ID: 
 
        	final LayoutInflater inflater2 = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout2 = inflater2.inflate(R.layout.manualview, null);
            final AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
            builder4.setTitle("About")
       			.setView(layout2)
       			.setCancelable(true)
       			.setPositiveButton("back", new DialogInterface.OnClickListener() {
        			public void onClick(final DialogInterface dialog, final int which) {}
        		})
        		.setNeutralButton("next", new DialogInterface.OnClickListener() {
        			public void onClick(final DialogInterface dialog, final int which) {}
            	})
            	.setNegativeButton("close", new DialogInterface.OnClickListener() {
        			public void onClick(final DialogInterface dialog, final int which) {
        				dialog_screen_counter = 0;
        				dialog.cancel();
        			}
            	})
            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog_screen_counter = 0;
					}
				});
            // A newly built help dialog starts on page 0.
            dialog_screen_counter = 0;
            dialog1 = builder4.create();
        break;
            
    }
        
        return dialog1;
    }
    
    /**
     * Dismissing and then calling showDialog again makes onPrepareDialog run manageDialog, which
     * redraws the dialog for the new dialog_screen_counter.
     */
    private void refreshDialog(final DialogInterface dialog){
    	dialog.dismiss();
		showDialog(DIALOG_ABOUT_ID);
    }
    
    /**
     * Rewires the help dialog for the current page. On page 0 the positive button opens
     * R.string.app_pro_site; on later pages it acts as back. Neutral always moves forward, and the
     * text and title come from the manual strings for that page. The buttons and R.id.manmsg must
     * already exist when onPrepareDialog calls this.
     */
    private AlertDialog manageDialog(final AlertDialog d){
    	final Button b1 = d.getButton(DialogInterface.BUTTON_POSITIVE);
    	final Button b2 = d.getButton(DialogInterface.BUTTON_NEUTRAL);
    	
    	if (dialog_screen_counter==0) {
    		b1.setText(getResources().getString(R.string.but_gopro));
    		b1.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ActionLogger.this.getResources().getString(R.string.app_pro_site)));
           			startActivity(myIntent);
				}
    		});
    	} else {
    		b1.setText("back");
			b1.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dialog_screen_counter--;
					ActionLogger.this.refreshDialog(d);
				}
    		});
    	}
    
    	// Next increments the counter. Because next is hidden on page 2 and back only appears
    	// above page 0, the counter stays within 0 to 2. For example, next on page 1 gives 2, and
    	// the redraw then hides next.
    	b2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog_screen_counter++;
				ActionLogger.this.refreshDialog(d);
			}
		});
    	
    	if (dialog_screen_counter==2) {
    		b2.setVisibility(View.GONE);
    	} else {
    		b2.setVisibility(View.VISIBLE);
    	}
    	
    	final TextView msg = (TextView)d.getWindow().findViewById(R.id.manmsg); 
    	switch (dialog_screen_counter){
    		case 0: msg.setText(R.string.manual0);
    			d.setTitle(R.string.manual0t);
    			break;
    		case 1: msg.setText(R.string.manual1);
    			d.setTitle(R.string.manual1t);
    			break;
    		case 2: msg.setText(R.string.manual2);
    			d.setTitle(R.string.manual2t);
    			break;
    	}
    	
    	return d;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch(id) {
        case DIALOG_ABOUT_ID: 
        	final AlertDialog alertDialog = (AlertDialog) dialog;
        	manageDialog(alertDialog);
        	break;
        }
    }
    
    /**
     * Offers delete or rename for the context picked in alert3.
     */
    private void chooseAction(final long id_temp, final String name_temp){
    	final AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
    	builder4.setMessage(getResources().getString(R.string.delete_alert_context) + " "+ name_temp)
    			.setCancelable(true)
    			.setPositiveButton(R.string.but_del, new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					dialog.cancel();
    					deleteCont(id_temp);
    				}
    			}).setNeutralButton(R.string.but_rename, new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					dialog.cancel();
    					renameCont(id_temp, name_temp);
    				}
    			}).setNegativeButton(R.string.but_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					dialog.cancel();
    				}
    			});
    	
    	final AlertDialog alert4 = builder4.create();
		alert4.show();
    }
    
    /**
     * Writes the typed text into the "context" column of the row with this _id. Empty text is
     * stored as an empty name.
     */
    private void renameCont(final long _id, final String name_temp){
    	final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View tempdialog = inflater.inflate(R.layout.spin_new, null);
    	final EditText tt = (EditText) tempdialog.findViewById(R.id.spin_text);
    	
    	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setView(tt)
    		.setMessage(getResources().getString(R.string.but_rename)+" "+name_temp)
    		.setCancelable(true)
    		.setPositiveButton(getResources().getString(R.string.but_ok), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				final ContentValues cv = new ContentValues();
    				cv.put("context", tt.getText().toString());
    				getContentResolver().update(DBAdapter.CONTEXT_URI, cv, "_id = "+_id, null);
    				dialog.cancel();
    			}
    		})
    		.setNegativeButton(getResources().getString(R.string.but_no), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				dialog.cancel();
    			}
    		});
	        		
    	final AlertDialog alert4 = builder.create();
    		alert4.show();
    }
    
    
    /**
     * Counts the log rows whose type2 points at this context. If there are any, a confirmation
     * deletes those rows and then the context; if there are none, the context is deleted at once.
     * The count is read before the dialog shows, so entries can be closed straight away.
     */
    private void deleteCont(final long _id){
    	final Uri uri = DBAdapter.CONTEXT_URI;
    			
    	final Cursor entries = getContentResolver().query(DBAdapter.CONTENT_URI, null, "type2 = "+_id, null, null);
    	if (entries.getCount()>0){
    		final AlertDialog.Builder builder5 = new AlertDialog.Builder(context);
    		builder5.setMessage(getResources().getString(R.string.delete_alert_context_not_empty) )
    				.setCancelable(true)
	       			.setPositiveButton(R.string.but_del, new DialogInterface.OnClickListener() {
	       				public void onClick(final DialogInterface dialog, final int id) {
	       					cr.delete(DBAdapter.CONTENT_URI, "type2 = "+_id, null);
	       					cr.delete(DBAdapter.CONTEXT_URI, "_id = "+String.valueOf(_id), null);
	       				}
	       			}).setNegativeButton(R.string.but_cancel, new DialogInterface.OnClickListener() {
	       				public void onClick(final DialogInterface dialog, final int id) {
	       					dialog.cancel();
	       				}
	       			});
    		final AlertDialog alert5 = builder5.create();
	 		alert5.show();
    	} else {
    		cr.delete(uri, "_id = "+String.valueOf(_id), null);
    	}
    	entries.close();
    }
    
    /**
     * Removes rows whose mark is non-zero or null. Only rows with mark = 0 remain, the same set
     * getlast searches.
     */
    private void deleteunused(){
    	final Uri uri = DBAdapter.CONTENT_URI;
		cr.delete(uri, "mark != 0 OR mark IS NULL", null);
    }
    /**
     * A null selection deletes every row under CONTENT_URI.
     */
    private void deleteall(){
    	final Uri uri = DBAdapter.CONTENT_URI;
		cr.delete(uri, null, null);
    }
    
    /**
     * Every change under CONTENT_URI ends in refreshLog.
     */
    public class SimpleContentObserver extends ContentObserver {
        public SimpleContentObserver(final Handler handler) {
          super(handler);
        }

        /**
         * selfChange is ignored, so changes the activity makes itself also refresh the list.
         */
        public void onChange(final boolean selfChange) {
          refreshLog();
        }
    }
    
    
    /**
     * requery refreshes the rows of the current c in place, so an adapter already bound to c shows
     * the new data without a rebuild.
     */
    private void refreshLog(){
		c.requery();
		final ListView listView = (ListView) findViewById(R.id.smsListView);
		// The list is rebuilt only when rows exist, the flag is set and the contexts tab is not
		// shown; initC clears the flag. Otherwise only the flag is set, so the next change that
		// finds rows outside the contexts tab rebuilds the list.
		if (c.moveToFirst() && rebuildList && !context_view){
			initC(listView);
		} else{
			rebuildList = true;
		}
 	}
    
    /**
     * Used after the filter changes. An empty result hides the list and sets rebuildList so
     * refreshLog shows it once rows arrive; otherwise initC binds the new c.
     */
    private void showLog(){
    	final ListView listView = (ListView) findViewById(R.id.smsListView);
    	if (c.getCount() == 0 ){
    		listView.setVisibility(View.GONE);
    		rebuildList = true;
    	}else{
    		initC((ListView) findViewById(R.id.smsListView));
    	}
    }

    /**
     * Binds cont to the shared ListView. The _id column, read as column 0 elsewhere, goes to
     * cont_count, where ContextViewBinder turns it into a row count.
     */
    private void initCont(){
    	final String[] from = new String[] {"context", "_id"};
    	
    	adapter2 = new SimpleCursorAdapter(this, R.layout.contextlistitem, cont, from, new int[]{R.id.cont_name, R.id.cont_count});
    	adapter2.setViewBinder(new ContextViewBinder());
    	contlist = (ListView) findViewById(R.id.smsListView);
    	contlist.setAdapter(adapter2);
    
    	contlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(final AdapterView<?> parent, final View itemView, final int position,	final long id) {
    			onopen(itemView, position);
    		}
    	});
    }	
    
    /**
     * Open-state button and inner list of the context row that is currently expanded. Both are
     * null when no row is open.
     */
    ImageView openbutt;
    /**
     * Toggles the sub-list of a context row. Any open row is collapsed first; tapping the same row
     * again just clears the state. Otherwise the context id is read by moving an unsorted
     * CONTEXT_URI cursor to the tapped position, c is replaced with that context's log rows, and
     * initC binds them into the inner list.
     */
    private void onopen(final View itemView, final int position){
		if (openbutt != null && openbutt.isSelected()) {
			openbutt.setSelected(false);
			list2.setVisibility(View.GONE);
		}
		if (openbutt != null && openbutt.equals(itemView.findViewById(R.id.open_button)) ) {
			openbutt = null;
			list2 = null;
		} else {
			openbutt = (ImageView)itemView.findViewById(R.id.open_button);
			list2 = (ListView)itemView.findViewById(R.id.sms2ListView);
			openbutt.setSelected(true);
			
			list2.setVisibility(View.VISIBLE);
			
			final Cursor temp_cur = getContentResolver().query(DBAdapter.CONTEXT_URI, null, null, null, null);
			if (temp_cur.moveToPosition(position)){
				final int temp_id = temp_cur.getInt(0); 
				c.close();
				if (whereString!=null){
					c = cr.query(DBAdapter.CONTENT_URI , null, "(type2 = "+temp_id+") AND ("+whereString+")" , null, "date DESC");
				} else {
					c = cr.query(DBAdapter.CONTENT_URI , null, "type2 = "+temp_id , null, "date DESC");
				}
				
				initC(list2);
				
				// The inner list is sized to fit its rows. For example, 3 rows with a 60-pixel
				// panel gives 180 pixels.
				int panel = getResources().getDimensionPixelSize(R.dimen.panel_size);
				int height = c.getCount()*panel;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list2.getLayoutParams();
				params.height = height;
				list2.setLayoutParams(params);
			}
			temp_cur.close();
			
		}
		
		// Raises the row's context area above the inner list so that tapping it toggles the row
		// again.
		final RelativeLayout rl = (RelativeLayout)itemView.findViewById(R.id.context);
		rl.bringToFront();
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onopen(itemView, position);	
			}
		});
    }
      
    /**
     * Binds c to the given list, which is either the main list or an expanded context's inner
     * list. It also wires tap and long-tap and clears rebuildList.
     */
    private void initC(final ListView l){
    	
    	l.setVisibility(View.VISIBLE);
    	
    	// "date" is listed twice so that both R.id.date and R.id.log_pic receive its column.
    	// LogViewBinder tells them apart by view class.
    	final String[] from = new String[] {"type", "note", "date", "date2", "type2", "date"}; 
    	adapter1 = new SimpleCursorAdapter(this, R.layout.listitemlayout, c, from, 
    			new int[]{R.id.photo, R.id.name, R.id.date, R.id.date3, R.id.date4, R.id.log_pic});
    	adapter1.setViewBinder(new LogViewBinder());
        list = l;
    	list.setAdapter(adapter1);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
    		@Override
    		public void onItemClick(final AdapterView<?> parent, final View itemView, final int index, final long id) {
    			
    			// A tap sends the row's column 0 value to the SET_ALARM activity, both as the
    			// "_id" extra and inside the MIME type.
    			if (c.moveToPosition(index)){
    				final int in = c.getInt(0);
    				
    				final Intent i = new Intent("com.zaltadex.smallbrother.lite.alarm.SET_ALARM");
                	i.putExtra("_id", in);
                	i.setType("com.zaltadex.smallbrother.lite.al.type/"+in);
                	startActivity(i);
    			}
    		
    		}
    	});
    	
    	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
					final int index, final long id) {
				
				// In the contexts tab the index is looked up in cont and opens ContextEditor for
				// that id. Otherwise it opens the action menu for the row in c.
				if (context_view) {
					if (cont.moveToPosition(index)){
		        		final int in = cont.getInt(0);
		    			final Intent intent = new Intent(context, ContextEditor.class);
		    			intent.putExtra("_id", in);
		    			startActivity(intent);
		        	}
				} else{
					longClickDialog(index);
				}
				
				return true;
			}
		});
 

    	// The list now has an adapter, so refreshLog only requeries until the flag is set again.
    	rebuildList = false;
       	
    	if (alarm_view){
    		// In the alarm view the rows are sorted by date2 ascending, so this scrolls to the
    		// first row that firstPending reports.
    		final int position = firstPending(c);
    		list.setSelectionFromTop(position, 0);
    	}
    }
    
    
 
    /**
     * Chooses the binding by view class, column index and alarm_view. Returning true means the
     * view was filled here; false leaves it to SimpleCursorAdapter's default text binding.
     */
    private class LogViewBinder implements SimpleCursorAdapter.ViewBinder {
        public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
        	
      	  // The photo view receives the type column (index 1). Its image depends on that type and
      	  // on the blob in column 6.
      	  if ((view instanceof picView)&&(columnIndex==1)){
      		  
      		  final int _type = cursor.getInt(1);
      		  
      		  final Resources rr = getResources();
      		  final picView iv = (picView) view;
      		  
      		  // For types below 5 the blob is cropped to a square from the top-left corner. For
      		  // example, 120x90 becomes 90x90. A null blob falls through to the final else and
      		  // shows no_photo.
      		  if (_type < 5) {
      			  b = cursor.getBlob(6);
          		 
         		  if (b != null){
	         		  final Bitmap temp = BitmapFactory.decodeByteArray(b, 0, b.length);
	         		  final int	size = Math.min(temp.getHeight(), temp.getWidth());
	         		  final Bitmap cc = Bitmap.createBitmap(temp, 0, 0, size, size);
	         		     
	         		  final BitmapDrawable bd = new BitmapDrawable(rr, cc);
	         		  iv.setBackgroundDrawable(bd);
	         		  iv.type(_type);
	         		  // A non-null column 13 sets the file flag on the view.
	         		  if (!cursor.isNull(13)){
	         			  iv.file(true);
	         		  } else {
	         			  iv.file(false);
	         		  }
	         		  b = null;
	         		  return true;
         		  } 
      		  }
      		  // Type 5 shows the blob uncropped, or no_image when there is none.
      		  if (_type == 5) {
     			  	b = cursor.getBlob(6);
     			  
     		  		if (b != null){
     		 
     		  		
		     		  final Bitmap cc = BitmapFactory.decodeByteArray(b, 0, b.length);
		     		     
		     		  final BitmapDrawable bd = new BitmapDrawable(rr, cc);
		     		  iv.setBackgroundDrawable(bd);
		     		  iv.type(_type);
		     		  iv.file(false);
		     		  b = null;
		     		  return true;
     		  		} else {
		     		  final Drawable photo = rr.getDrawable(R.drawable.no_image);
		     		  iv.setBackgroundDrawable(photo);
		     		  iv.type(_type);
		     		  iv.file(false);
		     		  return true;
     		  		}
      		  } else if (_type == 6){
      			  	final Drawable photo = rr.getDrawable(R.drawable.ic_audio);
		   		  	iv.setBackgroundDrawable(photo);
		   		  	iv.type(_type);
		   		  	iv.file(false);
		   		  return true;
      		  } else if (_type == 7){
      			 	final Drawable photo = rr.getDrawable(R.drawable.ic_video);
		   			iv.setBackgroundDrawable(photo);
		   			iv.type(_type);
		   			iv.file(false);
		   			return true;
      		  } else if (_type == 8){
			  	b = cursor.getBlob(6);
		  		
		  		
		  		if (b != null){
		     		  final Bitmap cc = BitmapFactory.decodeByteArray(b, 0, b.length);
		     		     
		     		  final BitmapDrawable bd = new BitmapDrawable(rr, cc);
		     		  iv.setBackgroundDrawable(bd);
		     		  
		    	} else {
			   		  final Drawable photo = rr.getDrawable(R.drawable.empty);
			   		  iv.setBackgroundDrawable(photo);
		   		}
		  		iv.type(_type);
		   		iv.file(false);
		   		return true;
      		  } else {
      			  final Drawable photo = rr.getDrawable(R.drawable.no_photo);
                  iv.setBackgroundDrawable(photo);
                  iv.type(_type);

                if (!cursor.isNull(13)){
          			  iv.file(true);
          		  } else {
          			  iv.file(false);
          		  }
                  return true;
      		  }
      			  
      		  
      	  } else if(!alarm_view && (view instanceof TextView) && (columnIndex==3)) {
      		  
    		  final TextView tv = (TextView) view;
    			  
    		  
    		  // Column 3 holds epoch milliseconds as text, parsed here and formatted with
    		  // datepattern.
    		  final Date time = new Date(Long.parseLong(cursor.getString(3)));
        
    		    try{
    		    	// If the pattern is rejected, DateFormatterFix.reformat rewrites it and the
    		    	// result is stored. Later rows then apply the rewritten pattern without the
    		    	// exception.
    		    	formatter.applyPattern(datepattern);
    		    } catch (IllegalArgumentException e){
    		    	datepattern = DateFormatterFix.reformat(datepattern);
    		    	formatter.applyPattern(datepattern);
    		    }
    		    	
    		    final String date = formatter.format(time);
        
    		    tv.setText(date);
    		  

    				 
    		  return true;
    		  
      	  } else if( !alarm_view && (view instanceof ImageView) && (columnIndex==7) ) {
      		  
      			// In the full log, the image views for columns 7 and 11 are shown only when their
      			// column holds a value.
      			if (cursor.getString(columnIndex)!=null)
      			{view.setVisibility(View.VISIBLE); return true;}
      			else {view.setVisibility(View.GONE); return true;}
      	    
      	  } else if( !alarm_view && (view instanceof ImageView) && (columnIndex==11) ) {
      		    
      			if (!cursor.isNull(columnIndex))
      			{view.setVisibility(View.VISIBLE); return true;}
      			else {view.setVisibility(View.GONE); return true;}
      			     
      	  } else if( alarm_view && (view instanceof TextView) && (columnIndex==3) ) {
      		  
      		  	final TextView tv = (TextView) view;
      			  
      		  // In the date2 tab the date view shows column 7 instead of column 3.
      		  final Date time = new Date(Long.parseLong(cursor.getString(7)));
          
      		  try{
  		    	formatter.applyPattern(datepattern);
      		  } catch (IllegalArgumentException e){
      			datepattern = DateFormatterFix.reformat(datepattern);
  		    	formatter.applyPattern(datepattern);
      		  }
  		    	
      		  final String date = formatter.format(time);
      		    
      		  tv.setText(date);
      		  
      		  return true;
      	  } else if( alarm_view && (view instanceof ImageView) && (columnIndex==3) ) {
    		  
  		  		// In the date2 tab the image bound to column 3 becomes the alarm icon, and the
  		  		// column 7 image is hidden.
  		  		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_alarm));
    		  	return true;
    	  } else if( alarm_view && (view instanceof ImageView) && (columnIndex==7) ) {
    		  
    		  	view.setVisibility(View.GONE); 
    			return true;
    	      
    	  } else if( alarm_view && (view instanceof ImageView) && (columnIndex==11) ) {
    		    
  		  		
    		  	if (!cursor.isNull(columnIndex)) {
    		  		view.setVisibility(View.VISIBLE); 
    		  		return true;
    		  	} else{
    		  		view.setVisibility(View.GONE); 
    		  		return true;
		        }
    			     
    	  } else {
              // Fallback for column 8 in either tab: shown with its text when non-null, hidden
              // otherwise.
              if (columnIndex==8) {
            	  	

          		  	final TextView tv = (TextView) view;  
          		  	if (cursor.getString(columnIndex)!=null){
          		  		tv.setVisibility(View.VISIBLE);
          		  		tv.setText(cursor.getString(columnIndex));
          		  	} else{
          		  		tv.setVisibility(View.GONE);
          		  	}
          		  	return true;
          		  
        		   
          		 } else {
          	  
          			 return false;
          		 }  
         }
      }
    }
    
    /**
     * Builds the long-press menu for row id of c. Types below 5 get call, message, contact, share
     * and blacklist entries, plus a recording entry when the path in column 13 names an existing
     * file. Types 5 and above get delete and share, plus open when DBMethods returns a file
     * intent. Menu positions shift with the recording entry: blacklist is 6 with it and 5 without.
     */
    private void longClickDialog(final int id){
    	final AlertDialog.Builder longClickBuilder = new AlertDialog.Builder(context);
		longClickBuilder.setTitle(getResources().getString(R.string.alert_chooser));
		CharSequence[] items;
		longClickBuilder.setCancelable(true);
		
		if (c.moveToPosition(id)){
			final int item_id = c.getInt(0);
	    	final int type = c.getInt(1);
	    	final DBMethods dbm = new DBMethods(context);
			
			if (type < 5) {
				final String phoneNumberS = c.getString(4);
				final String phoneNameS = c.getString(2);
				final byte[] phonePhotoS	= c.getBlob(6);
				String blacklist;
   		   		final BlackList bl = new BlackList(context);
   		   	
   		   		// The label reflects the blacklist state when the menu is built. The click
   		   		// re-checks isin, so the action matches the state at click time.
   		   		if (bl.isin(phoneNumberS)){
   		   			blacklist = getResources().getString(R.string.alert_bl_r); //Remove from Blacklist
   		   		} else {
   		   			blacklist = getResources().getString(R.string.alert_bl);   //Add to Blacklist
   		   		}
    
				final Uri phoneNumber = Uri.parse("tel:" + phoneNumberS);
				final String filepath = c.getString(13);			
				boolean callrec = false;
    
				if (filepath != null) {
					final File f= new File(filepath);
					if(f.exists() && f.isFile()) callrec =true;
				}
	 
				if (callrec) {
	 
					items = new CharSequence[7];
					items[0] = getResources().getString(R.string.alert_delete);
					items[1] = getResources().getString(R.string.alert_call);
					items[2] = getResources().getString(R.string.alert_sms);
					items[3] = getResources().getString(R.string.alert_cont); //Open contact
					items[4] = getResources().getString(R.string.alert_share); //Share this record
					items[5] = getResources().getString(R.string.alert_rec); //Recording
					items[6] = blacklist; 
      
					longClickBuilder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {
      			 
							switch(item){
							case 0: dbm.deleteItem(item_id);
       						break;
							case 1: final Intent call = new Intent(Intent.ACTION_DIAL);
							call.setData(phoneNumber);
							startActivity(call);
							break;
							case 2: final Intent smssend = new Intent(Intent.ACTION_VIEW);
							smssend.putExtra("address", phoneNumberS);
							smssend.setType("vnd.android-dir/mms-sms");
							startActivity(smssend);
							break;
							case 3: final Intent openCont = dbm.getCallerIntent(item_id);
       						if (openCont != null) startActivity(openCont);
       							break;
							case 4: final Intent share = dbm.getShareIntent(item_id, null);
       						if (share != null) startActivity(share);
       						break;
       						case 5: final Intent rec = new Intent(Intent.ACTION_VIEW);
       						Uri s2 = Uri.fromFile(new File(filepath));
       						rec.setDataAndType(s2, "audio/*");
       						startActivity(rec);
       						break;
       						case 6: if (bl.isin(phoneNumberS)){     //Remove from blacklist
       								bl.delNumber(phoneNumberS);
				       			} else {
				       				bl.addNumber( phoneNumberS, phoneNameS, phonePhotoS); //Add to blacklist
				       			} break;
							}
						}
					});
					
					longClickBuilder.create().show();
					
				} else {
		       
					items = new CharSequence[6];
					items[0] = getResources().getString(R.string.alert_delete);
					items[1] = getResources().getString(R.string.alert_call);
					items[2] = getResources().getString(R.string.alert_sms);
					items[3] = getResources().getString(R.string.alert_cont); //Open contact
					items[4] = getResources().getString(R.string.alert_share); //Share this record
					items[5] = blacklist; 
        	    
					longClickBuilder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {
						
							switch(item){
							case 0: dbm.deleteItem(item_id);
       						break;
							case 1: final Intent call = new Intent(Intent.ACTION_DIAL);
							call.setData(phoneNumber);
							startActivity(call);
							break;
							case 2: final Intent smssend = new Intent(Intent.ACTION_VIEW);
							smssend.putExtra("address", phoneNumberS);
							smssend.setType("vnd.android-dir/mms-sms");
							startActivity(smssend);
							break;
							case 3: final Intent openCont = dbm.getCallerIntent(item_id);
       						if (openCont != null) startActivity(openCont);
       							break;
							case 4: final Intent share = dbm.getShareIntent(item_id, null);
       						if (share != null) startActivity(share);
       						break;
       						case 5:	if (bl.isin(phoneNumberS)){     //Remove from blacklist
       									bl.delNumber(phoneNumberS);
       								} else{
       									bl.addNumber( phoneNumberS, phoneNameS, phonePhotoS); //Add to blacklist
       		                    }
							}
						}
					});
					
					longClickBuilder.create().show();	
				}
			}
			
			// File-type rows. This test is separate from the one above, and the two cover every
			// type once.
			if (type >= 5){	//Opening file
       	
				final Intent openFile = dbm.getFileView(item_id);
				
				if (openFile != null){
					
					items = new CharSequence[3];
					items[0] = getResources().getString(R.string.alert_delete);
					items[1] = getResources().getString(R.string.alert_share); //Share this record
					items[2] = getResources().getString(R.string.alert_file);
               
					longClickBuilder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {
                    	   
							switch(item){
							case 0: dbm.deleteItem(item_id);
       							break;
							case 1: final Intent share = dbm.getShareIntent(item_id, null);
       							if (share != null) startActivity(share);
       							break;
							case 2: startActivity(openFile);
       							break;
							}
						}
					});
					
					longClickBuilder.create().show();
					
				}else{
					
					items = new CharSequence[2];
					items[0] = getResources().getString(R.string.alert_delete);
					items[1] = getResources().getString(R.string.alert_share); //Share this record
               
					longClickBuilder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {
						
							switch(item){
							case 0: dbm.deleteItem(item_id);
       							break;
							case 1: final Intent share = dbm.getShareIntent(item_id, null);
       							if (share != null) startActivity(share);
       							break;
							
							}
						}
					});
					
					longClickBuilder.create().show();
				}
			}
			
		}
    }

    
    /**
     * Returns the position of the first row whose column 9 is 0, or -1 when there is none or the
     * cursor is empty. For example, values 1, 1, 0 give 2. The cursor is left moved to the row
     * that was checked last.
     */
    private int firstPending(final Cursor cursor) {
	     int i=0;
		 if (cursor.moveToFirst()) {
			 if (cursor.getInt(9) == 0){return i;}
			 while(cursor.moveToNext()) {
			 	i = i + 1;
			 	if (cursor.getInt(9) == 0){return i;}
			 }
		
		 }
	
		 return -1;
    }
    
    /**
     * Returns the earliest date2 among rows with mark = 0, parsed from text, or 0 when there is
     * none. The local c and cr hide the fields of the same names. It also rebuilds the contexts
     * list when that tab is shown.
     */
    private long getlast() {
		
		long t = 0;
		final ContentResolver cr = getContentResolver();
		final Cursor c = cr.query(DBAdapter.CONTENT_URI , new String[] {"date2"}, "mark = 0 AND date2 IS NOT NULL " , null, "date2 ASC");
		if (c.moveToFirst() ) {
		
			final String s = c.getString(0);
			t = Long.parseLong(s);
			
		}
		c.close();
		if (context_view){
			cont.requery();
			initCont();
		}
		
		return t;
    }
    
    /**
     * Sets a wake-up broadcast for the time returned by getlast. It returns false and schedules
     * nothing when that time is 0. Because the PendingIntent has the same action and request code
     * each time, set replaces any alarm already scheduled with it.
     */
    public boolean resetAlarm() {
    		
    		boolean z = false;
    		String ALARM_ACTION = "com.zaltadex.smallbrother.lite.alarm.ALARM";
    		
    		long time = getlast();
    		if (time>0) {
    			Intent intentToFire = new Intent(ALARM_ACTION);
    			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
    			AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
    			alarm.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    			z = true;
    		}
    		return z;
      }
    
    /**
     * Turns the _id column of a context row into " (n)", the number of log rows in that context
     * under the current filter. For example, context 4 with two matching rows shows " (2)". Every
     * other column keeps the default binding.
     */
    private class ContextViewBinder implements SimpleCursorAdapter.ViewBinder {
        public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
        	if (columnIndex==0) {
        		
        		
        		      		  
      		  final TextView tv = (TextView) view;
      		  final int idTemp = cursor.getInt(columnIndex);
      		  
      		  final Cursor cur;
      		  
      		  if (whereString!=null){
      			cur = getContentResolver().query(DBAdapter.CONTENT_URI, null, "(type2 = "+idTemp+") AND ("+whereString+")", null, null);	  
            } else {
            	cur = getContentResolver().query(DBAdapter.CONTENT_URI, null, "type2 = "+idTemp, null, null);
            }
      		  
      		  if (cur.moveToFirst()){
	    			tv.setText(" ("+String.valueOf(cur.getCount())+")");
	    			cur.close();
	    			return true;
	    		} else{
	    			tv.setText(" (0)");
	    			cur.close();
	    			return true;
	    		} 
        	} else {
        		return false;
        	}
        }
      }
    
    
    
    /**
     * Closes both cursors and unregisters the observer so no further onChange reaches this
     * activity.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	c.close();
    	if (cont!=null) cont.close();
    	cr.unregisterContentObserver(observer);
    }
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.actionmenu, menu);
	    return true;
	}
	/**
	 * The first menu item is retitled by tab: the contexts entry in the contexts tab and
	 * delete-all elsewhere. Both keep the id R.id.delete_all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		final MenuItem item;
	    if (context_view){
	    	
	    	item = menu.getItem(0);
	    	item.setTitle(R.string.but_cont_red);
    		item.setIcon(R.drawable.ic_menu_cont);
    		
    	} else {
    	
    		item = menu.getItem(0);
    		item.setTitle(R.string.delete_all);
    		item.setIcon(R.drawable.ic_menu_delete);
    	
    	}

	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.delete_all:
	        // In the contexts tab this item opens ContextEditor with no id instead of the delete
	        // dialog.
	        if (context_view) {
	        	final Intent intent = new Intent(context, ContextEditor.class);
  	     		startActivity(intent);
  	     	} else {showDialog(DIALOG_DELETE_ID);}
	        break;
	    case R.id.settings:
	        final Intent intent = new Intent(this, ActionPrefs.class);
	      	startActivity(intent);
	        break;
	    case R.id.about:
	    	showDialog(DIALOG_ABOUT_ID);
	    	break;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
		
	    return true;
	}

}
