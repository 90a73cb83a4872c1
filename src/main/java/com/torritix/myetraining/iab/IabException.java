package com.torritix.myetraining.iab;

/**
 * Eccezione lanciata quando si verifica un problema in relazione alloIn-App Billing.
 * L'eccezione contiene un IabResult contenente informazioni sull'errore.
 * 
 */
public class IabException extends Exception {
	private static final long serialVersionUID = -76160911227278375L;
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// The result's message becomes the exception message, so r must not be null here; the same
		// result object is kept for getResult().
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Ritorna l'IabResult (contenente l'errore). */
	public IabResult getResult() {
		return mResult;
	}
}
