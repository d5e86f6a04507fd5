/*
 * Exception for a missing SD card that can also show its fixed message as a long Toast, using the
 * context given at construction.
 */
package com.zalrevio.core.exception;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zalrevio.core.MHandler;

/**
 * 描述: 无可用的SDCARD异常
 */
public class NoSdcardException extends Exception implements MHandler.MHandlerListener {

		private static final long serialVersionUID = 8474485224972281969L;

		private Context mContext;

		/**
		 * Bound to the main looper, so toast() may be called off the UI thread while handleMessage
		 * still builds the Toast on it.
		 */
		private MHandler mHandler = new MHandler(Looper.getMainLooper(), this);

		public NoSdcardException(Context context) {
				super("未找到可用的SD卡，请先安装SD卡");
				this.mContext = context;
		}

		public void toast() {
				mHandler.sendEmptyMessage(0);
		}

		@Override
		public void handleMessage(Message msg) {
				Toast.makeText(mContext, this.getMessage(), Toast.LENGTH_LONG).show();
		}
}
