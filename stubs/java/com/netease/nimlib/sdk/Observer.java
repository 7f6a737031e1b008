// Stand-in for NetEase IM SDK's Observer.
package com.netease.nimlib.sdk;

public interface Observer<T> {

	void onEvent(T t);
}
