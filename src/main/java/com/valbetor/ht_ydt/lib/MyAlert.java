/*
 * Shows a message in a title-less, non-cancelable dialog built from the error layout, closed only
 * through its OK button. The constructor registers this object as that button's click listener,
 * and onClick dismisses the dialog when the click came from btn_ok. Callers set the message and
 * then call show.
 */
package com.valbetor.ht_ydt.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valbetor.ht_ydt.R;

public class MyAlert implements View.OnClickListener {
	private Context context;
	private Dialog dialog = null;
	private Button button = null;
	private TextView txt_Message = null;
	private boolean next_activity;
	
	public MyAlert(Context context) {
		this.context = context;
		
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_dialog_error);
		dialog.setCancelable(false);
		button = (Button) dialog.findViewById(R.id.btn_ok);
		button.setOnClickListener(this);
		txt_Message = (TextView)dialog.findViewById(R.id.txt_message);
	}

	public void setTypeAlert(Boolean type_alert){

	}
	
	public void setMessage(CharSequence message) {
		txt_Message.setText(message);
	}

	public void next_activity(boolean next_activity){
		this.next_activity = next_activity;
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Switches on the view id, so a click from any other view does nothing.
		switch (v.getId()) {
		case R.id.btn_ok:
				dialog.dismiss();
			break;
		}
		
	}
}
