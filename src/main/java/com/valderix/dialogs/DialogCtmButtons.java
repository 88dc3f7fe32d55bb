/*
 * Builds a translucent dialog with a title, a subtitle and one, two or three text buttons, each
 * with its own click listener. Each constructor stores the texts and listeners and then calls
 * show() itself, so creating an instance is enough to display it. onCreate applies the stored
 * values and uses which texts are null to decide the button arrangement. The back key is ignored,
 * so only the button listeners can close it.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;

public class DialogCtmButtons extends Dialog {
  /**
   * Fields that the chosen constructor does not set stay null, and onCreate relies on those nulls
   * to tell the three forms apart.
   */
  String title, subTitle, leftBtn, centerBtn, rightBtn;
  View.OnClickListener clickLeft, clickCenter, clickRight;

  public DialogCtmButtons(Context context, String title, String subTitle, String txtBtn, View.OnClickListener clickBtn) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.title = title;
    this.subTitle = subTitle;
    centerBtn = txtBtn;
    clickCenter = clickBtn;
    // show() is called last because it triggers onCreate on first display, which reads every field
    // assigned above.
    show();
  }

  public DialogCtmButtons(Context context, String title, String subTitle, String txtBtnLeft, View.OnClickListener clickLeft, String txtBtnRight, View.OnClickListener clickRight) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.title = title;
    this.subTitle = subTitle;
    leftBtn = txtBtnLeft;
    rightBtn = txtBtnRight;
    this.clickLeft = clickLeft;
    this.clickRight = clickRight;
    show();
  }

  public DialogCtmButtons(Context context, String title, String subTitle, String txtBtnLeft, View.OnClickListener clickLeft, String txtBtnCenter, View.OnClickListener clickCenter, String txtBtnRight, View.OnClickListener clickRight) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.title = title;
    this.subTitle = subTitle;
    leftBtn = txtBtnLeft;
    centerBtn = txtBtnCenter;
    rightBtn = txtBtnRight;
    this.clickLeft = clickLeft;
    this.clickCenter = clickCenter;
    this.clickRight = clickRight;
    show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A transparent window background lets only the layout's own shapes be drawn.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    setContentView(R.layout.dialog_ctm_btns);

    ((TextView) findViewById(R.id.dCBtextViewTitle)).setText(title);
    ((TextView) findViewById(R.id.dCBtextViewSubTitle)).setText(subTitle);
    // A null listener, for example the left and right ones in the one-button form, means a tap on
    // that view does nothing.
    findViewById(R.id.dCBtextViewLeft).setOnClickListener(clickLeft);
    findViewById(R.id.dCBtextViewCenter).setOnClickListener(clickCenter);
    findViewById(R.id.dCBtextViewRight).setOnClickListener(clickRight);

    // With left and right both null, only the center text is set; with left and right set and
    // center null, the two outer texts are set; otherwise all three are set. For example, the
    // two-button constructor with "No" and "Yes" takes the second branch.
    if(leftBtn == null && rightBtn == null) {
      ((TextView) findViewById(R.id.dCBtextViewCenter)).setText(centerBtn);
    }else if(leftBtn != null && rightBtn != null && centerBtn == null) {
      ((TextView) findViewById(R.id.dCBtextViewLeft)).setText(leftBtn);
      ((TextView) findViewById(R.id.dCBtextViewRight)).setText(rightBtn);
    }else {
      ((TextView) findViewById(R.id.dCBtextViewLeft)).setText(leftBtn);
      ((TextView) findViewById(R.id.dCBtextViewCenter)).setText(centerBtn);
      ((TextView) findViewById(R.id.dCBtextViewRight)).setText(rightBtn);
    }

    // GONE rather than INVISIBLE, so in the two-button form the hidden center takes no space.
    if(centerBtn==null){
      findViewById(R.id.dCBtextViewCenter).setVisibility(View.GONE);
    }
  }

  /**
   * Consuming back without calling super means dismissal has to come from a button listener.
   */
  @Override
  public void onBackPressed() {
    return;
  }


}
