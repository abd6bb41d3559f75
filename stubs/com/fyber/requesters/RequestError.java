// Stand-in for the Fyber offer-wall SDK: a failed request, which this machine never answers.
package com.fyber.requesters;

public interface RequestError {

	String getDescription();
}
