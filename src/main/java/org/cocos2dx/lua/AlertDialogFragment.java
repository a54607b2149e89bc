/*
 * Shows a confirmation dialog with a title, a message and two buttons, whose texts come from fixed
 * string literals, and passes each button press to the hosting activity. The activity is reached
 * by casting getActivity() to DialogFragmentDataImp, so it must implement that interface. Each
 * click handler calls the activity back before it dismisses the fragment.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AlertDialogFragment extends DialogFragment{
	
	public interface DialogFragmentDataImp {
		public void clcikPositiveButton();
		public void clcikNegativeButton();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String title = "";
		String message = "";
		String positiveStr = "";
		String negativeStr = "";
		try {
			// The literals hold no '%' or '+', so decoding returns them unchanged. UTF-8 is always
			// supported, so the catch should never run; if it did, the text would stay empty.
			title = URLDecoder.decode("\u63d0\u793a", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			message = URLDecoder.decode("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			positiveStr = URLDecoder.decode("\u662f", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			negativeStr = URLDecoder.decode("\u5426", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		AlertDialog dialog =  new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						((DialogFragmentDataImp)getActivity()).clcikPositiveButton();
						dismiss();
					}
				})
				.setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						((DialogFragmentDataImp)getActivity()).clcikNegativeButton();
						dismiss();
					}
				})
				.create();
		return dialog;
	}
	
}
