/*
 * Builds a dialog that lists server names as radio rows, with an OK button. The Builder stores the
 * context, the names and the button listener, and create() joins them into a new dialog. The
 * chosen row is read back through the Builder from the adapter that create() made.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.yoda.and.skyline.R;

public class ServerListDialog extends Dialog {

	public ServerListDialog(Context context) {
		super(context);
	}

	public ServerListDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context m_context;
		private String[] m_beans;
		private ServerListAdapter m_adapter;
		private ListView m_listView;
		
		/**
		 * 设置按钮点击监听
		 */
		private DialogInterface.OnClickListener m_btnClickListener;

		public Builder(Context context) {
			this.m_context = context;
		}

		/**
		 * Must be called before create(), because the adapter takes the array when create() runs.
		 */
		public void setBeans(String []beans){
			m_beans = beans;
		}
		
		public Builder setBtnClickListener(DialogInterface.OnClickListener btnClickListener) {
			m_btnClickListener = btnClickListener;
			return this;
		}

		/**
		 * Valid only after create(); before that m_adapter is null and this throws
		 * NullPointerException.
		 */
		public int getSelectedPosition(){
			return m_adapter.getSelectedPosition();
		}
		
		public ServerListDialog create() {
			final ServerListDialog dialog = new ServerListDialog(m_context);
			dialog.setContentView(R.layout.dialog_serverlist_layout);
			dialog.setTitle("select server");
			m_listView = dialog.findViewById(R.id.listView1);
			m_adapter = new ServerListAdapter(m_context, m_beans);
			m_listView.setAdapter(m_adapter);
			m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
		

			// Without a listener the OK button gets no click handler, so pressing it does nothing.
			if (m_btnClickListener != null) {
				Button button = dialog.findViewById(R.id.okButton);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The listener receives BUTTON_POSITIVE and must read the choice through
						// getSelectedPosition itself.
						m_btnClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}


			return dialog;
		}
		
	}

}
