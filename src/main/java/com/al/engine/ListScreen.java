package com.al.engine;

import javax.microedition.lcdui.Image;

import com.al.engine.core.BitmapFont;
import com.al.engine.core.Loadable;

/**
 * A screen with a list of rows: labels and icons, a selection inside a range, and a visible range
 * that follows the selection. Fire hands the selected row to onRequestAction.
 */
public abstract class ListScreen extends Screen implements Loadable {

	private String[] labels;

	private Image[] icons;

	private BitmapFont font = new BitmapFont();

	private boolean wrap;

	private int[] position = new int[2];

	private int[] size = new int[2];

	private int padding;

	private int spacing;

	private int rowHeight;

	private int selected;

	private int[] selectionRange = new int[2];

	private int firstVisible;

	/** Sets the list's size and the padding inside its rows. */
	public void setListSize(int width, int height, int padding) {
		size[0] = width;
		size[1] = height;
		this.padding = padding;
	}

	public void setListPosition(int x, int y) {
		position[0] = x;
		position[1] = y;
	}

	public int getListX() {
		return position[0];
	}

	public int getListY() {
		return position[1];
	}

	public int getListHeight() {
		return size[1];
	}

	public int getPadding() {
		return padding;
	}

	/** Space between rows, used while no row height is set. */
	public void setItemSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setRowHeight(int height) {
		rowHeight = height;
	}

	public int getRowHeight() {
		return rowHeight > 0 ? rowHeight : font.getHeight() + spacing;
	}

	/**
	 * The rows, drawn in the font in one column; with wrap, the selection goes round from the last
	 * row to the first. The selection is kept where it is, inside the rows.
	 */
	public void setItems(String title, String[] labels, Image[] icons, Object[] values, int columns, boolean wrap,
			BitmapFont font) {
		this.labels = labels;
		this.icons = icons;
		this.wrap = wrap;
		this.font = font;
		setSelectionRange(0, labels.length - 1);
	}

	public String[] getLabels() {
		return labels;
	}

	public Image[] getIcons() {
		return icons;
	}

	/** Only rows first to last can be selected. */
	public void setSelectionRange(int first, int last) {
		selectionRange[0] = first;
		selectionRange[1] = last;
		select(Math.max(first, Math.min(last, selected)));
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getFirstVisibleIndex() {
		return firstVisible;
	}

	/** @return the index after the last row that fits */
	public int getLastVisibleIndex() {
		return Math.min(labels.length, firstVisible + Math.max(1, size[1] / getRowHeight()));
	}

	private void select(int index) {
		selected = index;
		int visible = Math.max(1, size[1] / getRowHeight());
		if (selected < firstVisible) {
			firstVisible = selected;
		} else if (selected >= firstVisible + visible) {
			firstVisible = selected - visible + 1;
		}
	}

	/** Up and down move the selection, fire hands the selected row to onRequestAction. */
	protected void handleKey(int keyCode, long time) {
		if (keyCode == -1) {
			select(selected > selectionRange[0] ? selected - 1 : wrap ? selectionRange[1] : selected);
		} else if (keyCode == -2) {
			select(selected < selectionRange[1] ? selected + 1 : wrap ? selectionRange[0] : selected);
		} else if (keyCode == -5) {
			onRequestAction(getScreenName(), labels[selected]);
		}
	}

	/** The selected row was picked. */
	public void onRequestAction(String screenName, String label) {
	}

	protected void releaseResources() {
		labels = null;
		icons = null;
	}
}
