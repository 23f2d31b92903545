/*
 * Lists, selects, adds, renames and deletes the contexts stored behind DBAdapter.CONTEXT_URI.
 * getdata reloads the rows into contextList and contextNames in cursor order, and switchContext
 * shows the name at index current on the picker button. Each add, rename or delete dialog first
 * writes through the ContentResolver, then calls getdata and switchContext, so the list, the names
 * array and the label stay in step. The active-context checkbox is set back to unchecked by
 * switchContext and by its own listener. An "_id" extra on the starting intent preselects the
 * matching context after the first load.
 */
package com.zaltadex.smallbrother.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class ContextEditor extends Activity {
	ContentResolver cr;
	BlueButton contextSpinner;
	BlueButton add;
	BlueButton delete;
	BlueButton rename;
	CheckBox activeContext;
	/**
	 * Rows in cursor order. current indexes into this list, and contextNames is filled position
	 * for position in the same loop.
	 */
	List<Contexts> contextList = new ArrayList<Contexts>();
	int current = 0;

	String[] contextNames;
	Context cont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cont_editor);
		cont = this;
		cr = getContentResolver();
		contextSpinner = (BlueButton) findViewById(R.id.cont);
		add = (BlueButton) findViewById(R.id.add);
		delete = (BlueButton) findViewById(R.id.delete);
		rename = (BlueButton) findViewById(R.id.rename);
		activeContext = (CheckBox) findViewById(R.id.active_cont);

		// getdata must run before switchContext, because switchContext reads contextList. On an
		// empty list it clears the label and sets current to 0.
		getdata();
		switchContext(current);
		contextSpinner.setOnClick(new BlueButton.OnClick() {
			public void Click(BlueButton v) {
				if (!contextList.isEmpty())
					createsdialog();
			}
		});
		add.setText("add new");
		add.setOnClick(new BlueButton.OnClick() {
			public void Click(BlueButton v) {
				addCont();

			}
		});
		delete.setText("delete");
		delete.setOnClick(new BlueButton.OnClick() {
			public void Click(BlueButton v) {
				deleteCont();

			}
		});

		rename.setText("rename");
		rename.setOnClick(new BlueButton.OnClick() {
			public void Click(BlueButton v) {
				// The guard keeps contextList.get(current) from running on an empty list.
				if (!contextList.isEmpty())
					renameCont(contextList.get(current));

			}
		});

		// Active contexts are a pro feature: show the upgrade dialog and keep the box unchecked
		activeContext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()

		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					showProDialog();
					activeContext.setChecked(false);
				}

			}

		});

		Intent i = this.getIntent();
		// Compares against database ids, not list positions. If no row has that id, the selection
		// made during loading stays.
		if (i.hasExtra("_id")) {
			int id = i.getIntExtra("_id", -1);

			for (Contexts temp : contextList) {
				if (temp.id != id) {
					continue;
				} else {
					// Contexts does not override equals, so indexOf finds this exact object and
					// returns its position.
					switchContext(contextList.indexOf(temp));
					break;
				}
			}
		}

	}

	/**
	 * Shows a message with two buttons: OK only dismisses, and the neutral button opens the pro
	 * site.
	 */
	private void showProDialog() {
		AlertDialog.Builder pro_builder = new AlertDialog.Builder(cont);
		pro_builder
				.setMessage(
						getResources()
								.getString(R.string.dialog_active_context_warn))
				.setCancelable(true)
				.setPositiveButton(
						getResources().getString(R.string.but_ok2),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
							}
						})
				.setNeutralButton(
						getResources().getString(R.string.but_gopro),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
				                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_pro_site)));
				                    try {
				                        startActivity(myIntent);
				                    } catch (ActivityNotFoundException e) {
				                        // The same intent is retried with the app_pro_site_browser
				                        // address when nothing can handle the first one.
				                        myIntent.setData(Uri.parse(getResources()
										.getString(R.string.app_pro_site_browser)));
				                        startActivity(myIntent);
				                    }
							}
						});
		AlertDialog pro_dialog = pro_builder.create();
		pro_dialog.show();
	}

	// A negative index selects the last context in the list
	private void switchContext(int index) {
		// Walks to the final element and takes its index. With three contexts, current becomes 2.
		if (index < 0 && !contextList.isEmpty()) {

			Contexts temp = null;
			for (Contexts temp2 : contextList) {
				temp = temp2;
			}
			current = this.contextList.indexOf(temp);
		} else {
			if (contextList.isEmpty()) {
				contextSpinner.setText("");
				activeContext.setChecked(false);
				current = 0;
				return;
			} else {
				// The index is not checked against contextList.size(). Callers pass current or a
				// picker position, both of which come from the current list.
				current = index;
			}

		}
		contextSpinner.setText(contextList.get(current).name);
		activeContext.setChecked(false);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate on the first start, so the data is loaded twice at
		// startup. Later it picks up changes made while paused.
		this.getdata();
	}

	protected void onDestroy() {
		super.onDestroy();

	}

	private void createsdialog() {
		// Dialog positions match contextList indices because contextNames was filled in the same
		// loop. The chosen item position goes straight to switchContext.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(cont,
				R.layout.spinitem, R.id.spinitem, contextNames);
		AlertDialog.Builder spinBuilder = new AlertDialog.Builder(cont);

		spinBuilder.setTitle(getResources().getString(R.string.category));
		spinBuilder.setCancelable(true).setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						ContextEditor.this.switchContext(item);

					}
				});
		AlertDialog spinAlert = spinBuilder.create();
		spinAlert.show();

	}

	private void getdata() {

		// Column 0 is read as the id and column 1 as the name, by position, so the provider's
		// column order matters.
		Cursor data = cr.query(DBAdapter.CONTEXT_URI, null, null, null, null);
		// The list is cleared before reading. contextNames is only rebuilt when the cursor has at
		// least one row.
		contextList.clear();
		if (data != null) {
			if (data.moveToFirst()) {
				int value = data.getCount();
				contextNames = new String[value];
				// The cursor advances after each read. getCount rows are taken from position 0
				// onward.
				for (int i = 0; i < value; i++) {
					String name = data.getString(1);
					Contexts tempcont = new Contexts(data.getInt(0), name);
					contextList.add(tempcont);
					contextNames[i] = name;
					data.moveToNext();
				}
				if (!contextList.isEmpty()) {
					// Re-applies the previous position to refresh the label after a reload. A
					// position past the end of a shorter list selects the last context.
					this.switchContext(current < contextList.size() ? current : -1);
				}

			}
		}
		// The cursor is closed whether or not it held any rows.
		if (data != null)
			data.close();

	}

	/**
	 * temp is captured when the dialog opens, so the update targets that row's id even if the
	 * selection changes before OK.
	 */
	private void renameCont(final Contexts temp) {
		if (!contextList.isEmpty()) {
			final EditText tt = (EditText) ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.spin_new, null)
					.findViewById(R.id.spin_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(cont);
			builder.setView(tt)
					.setMessage(
							getResources().getString(R.string.but_rename) + " "
									+ temp.name).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.but_ok2),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The text is stored exactly as typed, including an empty
									// string.
									String newname = tt.getText().toString();

									ContentValues cv = new ContentValues();
									cv.put("context", newname);
									// The selection is built by joining the id into the string
									// "_id = n".
									ContextEditor.this.getContentResolver()
											.update(DBAdapter.CONTEXT_URI, cv,
													"_id = " + temp.id, null);
									// The list is reloaded and the same position re-applied, so
									// the label shows the new name if the row keeps its position.
									ContextEditor.this.getdata();
									switchContext(current);
									dialog.cancel();
								}
							})
					.setNegativeButton(getResources().getString(R.string.but_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void deleteCont() {
		if (!contextList.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(cont);

			builder.setMessage(
					getResources().getString(R.string.dialog_delete_context))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.but_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// contextList.get(current) is read again in the update below.
									// It still yields the deleted context's id there, because the
									// list is not reloaded until after both calls.
									ContextEditor.this.cr
											.delete(DBAdapter.CONTEXT_URI,
													"_id = "
															+ contextList.get(current).id,
													null);
									// Detach entries that referenced the deleted context
									ContentValues cv = new ContentValues();
									cv.putNull("type2");
									// Matches rows in CONTENT_URI whose type2 equals the deleted
									// id, e.g. "type2 = 5".
									ContextEditor.this.cr.update(
											DBAdapter.CONTENT_URI, cv, "type2 = "
													+ contextList
															.get(current).id,
											null);
									// Selection falls back to the first context after the reload.
									// If none remain, switchContext clears the label.
									current = 0;
									ContextEditor.this.getdata();
									switchContext(current);
									dialog.cancel();
								}
							})
					.setNegativeButton(getResources().getString(R.string.but_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void addCont() {
		final EditText tt = (EditText) ((LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.spin_new, null)
				.findViewById(R.id.spin_text);
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setView(tt)
				.setMessage(
						getResources().getString(R.string.dialog_create_context))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.but_save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The name is inserted as typed, with no check for empty or
								// duplicate names.
								String newname = tt.getText().toString();
								ContentValues cv = new ContentValues();
								cv.put("context", newname);
								ContextEditor.this.cr.insert(
										DBAdapter.CONTEXT_URI, cv);
								ContextEditor.this.getdata();
								// -1 selects the last row of the reloaded list.
								switchContext(-1);
								dialog.cancel();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.but_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Pairs a row id with its display name. There is no equals override, so list lookups compare
	 * object identity.
	 */
	private class Contexts {
		public int id;
		public String name;

		public Contexts(int id, String name) {
			this.id = id;
			this.name = name;
		}

	}
}
