/*
 * A progress dialog with one message line, styled by mango_sdk_dialog. Its layout is inflated in
 * onCreate, which Dialog runs during the first show(), so showDialog calls show() before setting
 * the text. Neither the back key nor an outside touch closes it; it closes through removeDiaog.
 */
package garmevik.jedigames.platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class GarmeVikProgressDialog extends Dialog {
	
	protected Context	mContext;
	
	/**
	 * progressing message view
	 */
	protected TextView progress_msg;
	
	
	public GarmeVikProgressDialog(Context context, AttributeSet attrs) 
	{
		super(context, GarmeVikResourcesManager.getStyleId(context, "mango_sdk_dialog"));
		mContext = context;
		Log.d("missc", "name ="+mContext.getClass().getSimpleName());

	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		View dialog_view = View.inflate(mContext, GarmeVikRESFinder.getId(mContext, "layout", "garmevik_sdk_progress_dialog"), null);
		
		setCancelable(false);
		//指定对话框的信息
		setContentView(dialog_view);
		
		//获取消息视图
		progress_msg = findViewById(GarmeVikRESFinder.getId(mContext, "id", "mango_sdk_progress_msg"));
	}
	
	/**
	 * show the dialog, also be allowed to set a message of the dialog
	 * @param message
	 */
	public void showDialog(String message)
	{
		// A failure in show(), such as a window token that is no longer valid, is printed and
		// ignored.
		try {
			Log.d("missc", "name ="+mContext.getClass().getSimpleName());

			show();
			progress_msg.setText(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove the dialog
	 */
	public void removeDiaog()
	{
		cancel();
	}
	
	/**
	 * Left empty so the back key does nothing, on top of setCancelable(false).
	 */
	@Override
	public void onBackPressed() {
	}
	
	
}
