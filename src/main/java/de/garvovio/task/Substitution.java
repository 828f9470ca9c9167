package de.garvovio.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the placeholders of a path or file name pattern:
 * <ul>
 * <li>{@code $(NAME)} is replaced by the text of a placeholder added with addPlaceHolder;</li>
 * <li>{@code $(NAME)} or {@code $(NAME pattern)} of a placeholder added with addDatePlaceHolder is
 * replaced by its date, formatted with the SimpleDateFormat pattern (default yyyy-MM-dd);</li>
 * <li>{@code $(DATE)} or {@code $(DATE pattern)} is the date given to the constructor, formatted
 * the same way, e.g. {@code $(DATE yyyyMMdd)}.</li>
 * </ul>
 * A placeholder that can't be expanded raises an IllegalArgumentException.
 */
public class Substitution {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([^)]*)\\)");
	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

	private final Date date;
	private final Map<String, String> placeHolders = new LinkedHashMap<>();
	private final Map<String, Date> datePlaceHolders = new LinkedHashMap<>();

	/** A sample's date patterns show the current date. */
	public Substitution() {
		this(new Date());
	}

	/**
	 * @param date the date for the date patterns in the text, may be null
	 */
	public Substitution(Date date) {
		this.date = date;
	}

	public void addPlaceHolder(String name, String value) {
		placeHolders.put(name, value == null ? "" : value);
	}

	public void addDatePlaceHolder(String name, Date value) {
		datePlaceHolders.put(name, value);
	}

	public String substitute(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(expand(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String expand(String content) {
		if (placeHolders.containsKey(content)) {
			return placeHolders.get(content);
		}
		int space = content.indexOf(' ');
		String name = space < 0 ? content : content.substring(0, space);
		if (datePlaceHolders.containsKey(name) || ("DATE".equals(name) && date != null)) {
			Date d = datePlaceHolders.containsKey(name) ? datePlaceHolders.get(name) : date;
			if (d == null) {
				return "";
			}
			return new SimpleDateFormat(space < 0 ? DEFAULT_DATE_PATTERN : content.substring(space + 1).trim()).format(d);
		}
		throw new IllegalArgumentException("Unknown placeholder $(" + content + ")");
	}
}
