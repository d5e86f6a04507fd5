/*
 * Checked exception for failed HTTP network requests; each constructor hands its message and/or
 * cause straight to Exception and adds no state.
 */
package com.zalrevio.core.exception;

/**
 * 描述: 请求Http网络异常
 */
public class MHttpException extends Exception {

		private static final long serialVersionUID = -7270805647048264710L;

		public MHttpException() {
				super();
		}


		public MHttpException(String detailMessage, Throwable throwable) {
				super(detailMessage, throwable);
		}

		public MHttpException(String detailMessage) {
				super(detailMessage);
		}

		public MHttpException(Throwable throwable) {
				super(throwable);
		}

}
