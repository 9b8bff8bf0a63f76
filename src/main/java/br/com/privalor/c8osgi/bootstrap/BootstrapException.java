/*
 * Checked exception that the bootstrap component throws when activation or setup fails; each
 * constructor passes its arguments unchanged to Exception.
 */
package br.com.privalor.c8osgi.bootstrap;

public class BootstrapException extends Exception {

	private static final long serialVersionUID = 1545717103427262957L;

	public BootstrapException() {
		super();
	}

	public BootstrapException(final String pMessage) {
		super(pMessage);
	}

	public BootstrapException(final Throwable cause) {
		super(cause);
	}

	public BootstrapException(final String pMessage, final Throwable cause) {
		super(pMessage, cause);
	}

	/**
	 * Setting enableSuppression or writableStackTrace to false turns off suppressed-exception
	 * recording or stack-trace capture, as Throwable defines.
	 */
	public BootstrapException(String pMessage, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(pMessage, cause, enableSuppression, writableStackTrace);
	}

}
