/*
 * Callback a memo row uses to report an action and its payload.
 */
package app.memo.view;

import java.io.Serializable;

public interface MemoActionListener {
	public void onAction(Object memoAggregation, Serializable content);
}
