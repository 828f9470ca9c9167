/*
 * Keeps a blank-separated word list as string elements, split when read and joined with single
 * spaces when written.
 */
package de.garvovio.ebics.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * An element whose content is a list of words separated by blanks (an XML schema list type).
 */
public class ListElement extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The content mark keeps this list from being bound as repeated children; getText and setText
	 * carry it instead.
	 */
	@Content
	private final List<SimpleStringElement> items = new ArrayList<>();

	protected ListElement() {
	}

	public ListElement(List<String> values) {
		for (String v : values) {
			items.add(new SimpleStringElement(v));
		}
	}

	public List<SimpleStringElement> getItems() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (SimpleStringElement s : items) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(s.getValue());
		}
		return sb.toString();
	}

	@Override
	public void setText(String text) {
		// Clearing first makes reading replace earlier items, not add to them.
		items.clear();
		if (text != null) {
			// Trimming first avoids an empty leading word; all-blank text yields one empty word,
			// which is skipped. Example: " a  b " gives [a, b].
			for (String s : text.trim().split("\\s+")) {
				if (!s.isEmpty()) {
					items.add(new SimpleStringElement(s));
				}
			}
		}
	}
}
