/*
 * Pairs an element with the server's reply to it and classifies that reply.
 */
package net.lanmenex.common;

public class ResponseCallback<T, J> {

	public enum State {
		SUCCESS, FAILURE, ERROR;
	}

	private final T element;
	/**
	 * Null until onResponse runs.
	 */
	private State state;
	private ServerResponseJson<J> responseJson;

	public ResponseCallback(T t) {
		super();
		this.element = t;
	}

	public T getElement() {
		return element;
	}

	public ServerResponseJson<J> getResponseJson() {
		return responseJson;
	}

	public State getState() {
		return state;
	}

	public void onResponse(ServerResponseJson<J> serverResponseJson) {
		this.responseJson = serverResponseJson;
		// A null reply gives ERROR, isSuccess true gives SUCCESS, otherwise FAILURE.
		this.state = serverResponseJson == null ? State.ERROR : serverResponseJson.isSuccess() ? State.SUCCESS
				: State.FAILURE;
	}

}
