// Stand-in for NetEase IM SDK's AbortableFuture: the answer of a request, given to its callback.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> {

	void setCallback(RequestCallback<T> callback);

	boolean abort();
}
