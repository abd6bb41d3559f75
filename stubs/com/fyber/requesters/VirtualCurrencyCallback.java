// Stand-in for the Fyber offer-wall SDK: the answers to a currency request.
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {

	void onSuccess(VirtualCurrencyResponse response);

	void onError(VirtualCurrencyErrorResponse response);

	void onRequestError(RequestError requestError);
}
