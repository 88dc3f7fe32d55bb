/*
 * Shows each row of a table named by the caller in a light dialog, with one text view per row
 * listing "column = value" lines.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

public class DisplayErrors extends Dialog {
	String table;

	public DisplayErrors(Context context, String table) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		this.table = table;

	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_dial_error);
		init();
	}

	private void init() {
		LinearLayout lLayout = (LinearLayout) findViewById(R.id.sDElinearLayouChilds);
		SQLiteDatabase db = ToolsDataBase.initalizeDB(getContext());
		// The table name is placed directly into the SQL, so it must name an existing table, or
		// rawQuery throws. Codes passes "movements".
		Cursor row = db.rawQuery("SELECT * FROM " + table, null);
		if(row.moveToFirst()) {
			do {
				String some = "";
				for(int x=0;x<row.getColumnCount();x++) {
					// For example, columns id and status give "id = 5\nstatus = 0\n"; a null
					// column value appears as "null".
					some+=row.getColumnName(x)+" = "+row.getString(x)+"\n";
				}
				lLayout.addView(Tools.getTextViewPoso(getContext(), some));
			}while(row.moveToNext());
		}
		ToolsDataBase.closeAll(row, db);

	}

}
