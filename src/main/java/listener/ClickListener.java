package listener;

import java.io.Serializable;

/**
 * Told which item of a list row was clicked.
 */
public interface ClickListener {
    void onItemClick(Serializable item);
}
