/*
 * Shows a popup with the loading or unloading stop of the order whose id is stored under "Item" in
 * the "Info" preferences, plus one row per vehicle entry. The position given to the constructor
 * selects the stop: 0 shows the loading address and pickup time, and any other value shows
 * unloading and delivery time. onCreate reads one row from the data table, parses its three JSON
 * columns, fills the header views, and inflates a child row for each element of the vehicle array.
 * The close image cancels the dialog.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class Details extends Dialog {

  /**
   * Set only by the constructor before the dialog is shown, so onCreate always sees the caller's
   * value.
   */
  private int position;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.popup_details);
    findViewById(R.id.pDimageViewClose).setOnClickListener(click);

    TableLayout tLayoutRoot = (TableLayout) findViewById(R.id.pDTableLayoutChilds);
    String id = Tools.getSharedPreferencesEdit(getContext(), "Info", "Item");
    Log.e("", "Id: " + id + " Position: " + position);

    SQLiteDatabase db = ToolsDataBase.initalizeDB(getContext());
    // The id is bound as a query argument. If no row matches, every view keeps its layout default.
    Cursor row = db.rawQuery("SELECT orderTask,vehicleInfo,orderInfo FROM data WHERE id=?", new String[]{String.valueOf(id)});
    if(row.moveToFirst()) {
      // A parse error or a missing key stops filling at that point and shows a toast with the
      // message; views already filled stay as they are.
      try {
        JSONObject jOrderTask = new JSONObject(row.getString(0));
        JSONObject jOrderInfo = new JSONObject(row.getString(2));
        JSONArray jVehicleInfo = new JSONArray(row.getString(1));

        // Times are treated as seconds: appending "000" as text turns them into milliseconds
        // before formatting, so "1500000000" becomes "1500000000000".
        if(position==0) {
          ((TextView) findViewById(R.id.pDtextViewMovementTypeRes)).setText(getContext().getResources().getString(R.string.loading));
          ((TextView) findViewById(R.id.pDtextViewAddress)).setText(jOrderInfo.getString("loading"));
          ((TextView) findViewById(R.id.pDtextViewTimeStamp)).setText(Tools.getTimeFormat(getContext(), jOrderTask.getString("pickupTime") + "000"));
        }else {
          ((TextView) findViewById(R.id.pDtextViewMovementTypeRes)).setText(getContext().getResources().getString(R.string.unloading));
          ((TextView) findViewById(R.id.pDtextViewAddress)).setText(jOrderInfo.getString("unloading"));
          ((TextView) findViewById(R.id.pDtextViewTimeStamp)).setText(Tools.getTimeFormat(getContext(), jOrderTask.getString("deliveryTime") + "000"));
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int x=0;x<jVehicleInfo.length();x++) {
          JSONObject json = jVehicleInfo.getJSONObject(x);
          // With a null parent, the child is inflated without parent layout parameters and is
          // attached only by addView below.
          View v = inflater.inflate(R.layout.pop_equip_child, null);
          // Array order matters: element 0 is labelled transport and every later element is
          // labelled trailer.
          if(x == 0) {
            ((TextView) v.findViewById(R.id.peCtextViewTransport)).setText(getContext().getResources().getString(R.string.transport));
          }else {
            ((TextView) v.findViewById(R.id.peCtextViewTransport)).setText(getContext().getResources().getString(R.string.trailer));
          }
          ((TextView) v.findViewById(R.id.peCtextViewDesc)).setText(json.getString("code") + "\n" + json.getString("tipo") + "\n" + json.getString("plates"));
          tLayoutRoot.addView(v);
        }

      }catch (Exception e) {Tools.tos(getContext(), "ERROR " + e.getMessage());}
    }
    // Runs whether or not a row was found or parsing failed, so the cursor and database are
    // released in each of those cases.
    ToolsDataBase.closeAll(row, db);
  }

  public Details(Context context, int position) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.position = position;
  }


  View.OnClickListener click =  new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.pDimageViewClose:
          cancel();
          break;
      }
    }
  };


}
