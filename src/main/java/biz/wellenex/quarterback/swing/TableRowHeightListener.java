package biz.wellenex.quarterback.swing;

import java.util.EventListener;

/**
 * Listener for changes of table row heights.
 **/
public interface TableRowHeightListener extends EventListener {
    /**
     * Called after the preferred row height has changed.
     */
    public void preferredTableRowHeightChange(TableRowHeightEvent e);

    /**
     * Called when the change of row height is set.
     */
    public void tableRowHeightChange(TableRowHeightEvent e);

    /**
     * Called when cached row heights may be dropped.
     */
    public void tableRowHeightDropCache(TableRowHeightEvent e);
}
