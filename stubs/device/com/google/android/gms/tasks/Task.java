// Stand-in for Play services' Task: an already completed result, given to each listener.
package com.google.android.gms.tasks;

public class Task<T> {

	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public T getResult() {
		return result;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		// The listener runs at once on the calling thread, before this returns, unlike Play
		// services, which delivers it through the main thread.
		listener.onComplete(this);
		return this;
	}
}
