/**
 * One step of the menu history: the menu state that was left and the item selected in it.
 */
public final class HistoryEntry {

	public byte mode;
	public int selectedIndex;

	public HistoryEntry(byte state, int selectedIndex) {
		this.mode = state;
		this.selectedIndex = selectedIndex;
	}
}
