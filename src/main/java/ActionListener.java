/**
 * Callbacks that a root widget's listener receives for its menu, select and cancel keys.
 */
public interface ActionListener {
	void onMenu(Widget paramWidget);
	void onSelect(Widget paramWidget);
	void onCancel(Widget paramWidget);
}
