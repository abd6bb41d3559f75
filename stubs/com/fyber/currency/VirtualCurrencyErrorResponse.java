// Stand-in for the Fyber offer-wall SDK: a currency server's error, which this machine never answers.
package com.fyber.currency;

public interface VirtualCurrencyErrorResponse {

	String getErrorMessage();
}
