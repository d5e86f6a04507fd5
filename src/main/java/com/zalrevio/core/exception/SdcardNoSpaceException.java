/*
 * Exception for low SD card space; the byte-count constructor turns the remaining bytes into a
 * readable size string through the application context.
 */
package com.zalrevio.core.exception;

import android.text.format.Formatter;

import com.zalrevio.core.APPContext;

/**
 * 描述: SD卡空间不足
 */
public class SdcardNoSpaceException extends Exception {

		private static final long serialVersionUID = 8474485224972281969L;

		public SdcardNoSpaceException(long remainingBytes) {
				this("SDcard空间不足，剩余可用空间：" + Formatter.formatFileSize(APPContext.get(), remainingBytes));
		}

		public SdcardNoSpaceException(String msg) {
				super(msg);
		}
}
