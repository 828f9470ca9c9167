/*
 * Static helpers behind the CSV import screens. They build the column and number-format choices as
 * Scala sequences for Play views and render a string table back to CSV text. They also store a
 * table through EncryptData as a temporary file recorded as a WorkspaceFile, whose id getFileById
 * later resolves. Field describes one input of the import form, and its type tells the view how to
 * render it.
 */
package controllers.util;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Java implementation of the CSV import methods.
 */
public final class CsvImport {

	/**
	 * SEPARATOR marks a layout break with no text key or field id.
	 */
	public enum FieldType {
		TEXT, BOOLEAN, COMBO, SEPARATOR;
	}

	/**
	 * Get a list of columns, that can be chosen in the CSV import by given file data.
	 *
	 * @param columnLines Lines from the CSV file to check the content.
	 * @return The list of available columns.
	 */
	public static Seq<Tuple2<String, String>> getColumns(final String[][] columnLines, Messages messages) {
		// The leading empty pair gives the select a "no column" choice.
		final List<Tuple2<String, String>> historyPurpose = new ArrayList<>();
		historyPurpose.add(Scala.Tuple("", ""));

		if (columnLines != null && columnLines.length > 0) {
			// Rows may be ragged, so the widest non-null row sets the count. For rows of 3 and 5
			// cells this gives 5 choices.
			int columnCount = 0;
			for (final String[] columnLine : columnLines) {
				if (columnLine == null) {
					continue;
				}
				if (columnLine.length > columnCount) {
					columnCount = columnLine.length;
				}
			}

			for (int i = 0; i < columnCount; i++) {
				// The key is the zero-based index and the label the one-based number, e.g. key "0"
				// labelled with csv.column and 1.
				historyPurpose.add(Scala.Tuple(String.valueOf(i), messages.at("csv.column", (i + 1))));
			}
		}

		return Scala.toSeq(historyPurpose);
	}

	/**
	 * Get the table content as CSV text.
	 *
	 * @param tableContent Table contents.
	 */
	public static String getTableContentString(final String[][] tableContent) {

		// Null or empty input returns an empty string without running the exporter.
		if (tableContent == null || tableContent.length == 0) {
			return "";
		}

		final List<String[]> content = new ArrayList<>();
		// Copied into a list because the exporter's write method takes a List.
		Collections.addAll(content, tableContent);

		final Writer writer = new StringWriter();
		try {
			new AbstractCsvExport<String[]>() {
				@Override
				protected boolean writeItem(final Writer w, final String[] item) throws IOException {
					// Null or empty rows return false and add no cells.
					if (item == null || item.length == 0) {
						return false;
					}

					for (String info : item) {
						addCell(w, info);
					}

					return true;
				}

				@SuppressWarnings("SameReturnValue")
				protected boolean writeHeader(final Writer w) {
					return false;
				}
			}.write(writer, content);
		} catch (IOException e) {
			// The failure is only logged, and whatever text was written so far is still returned.
			BLLoggerPlay.error("Failed to convert table content to text!", e);
		}

		return writer.toString();
	}

	/**
	 * Get a list of languages, that can be chosen for later import.
	 *
	 * @return The list of available languages.
	 */
	public static Seq<Tuple2<String, String>> getLanguages(Messages messages) {
		final List<Tuple2<String, String>> languages = new ArrayList<>();
		// The empty key stands for the simple number format, and the other two are keyed by
		// language code, "de" and "en".
		languages.add(Scala.Tuple("", messages.at("csv.numberformat.simple")));
		languages.add(Scala.Tuple(Locale.GERMAN.getLanguage(), messages.at("csv.numberformat.german")));
		languages.add(Scala.Tuple(Locale.ENGLISH.getLanguage(), messages.at("csv.numberformat.english")));
		return Scala.toSeq(languages);
	}

    /**
	 * Writes the data to a encrypted temporary workspace file.
	 *
	 * @param fileData The data to write in the temporary file.
	 *
	 * @return The id of the created temporary file.
     */
	public static String writeDataToFile(final String[][] fileData) throws IOException, GeneralSecurityException {
		final File tmpFile = Util.createTempFile("csvimport", ".csv", false);

		OutputStream outputStream = null;
		try {
			// fileData must not be null, because its length is read here.
			final List<String[]> lines = new ArrayList<>(fileData.length);
			Collections.addAll(lines, fileData);

			outputStream = EncryptData.getInstance().openOutputStream(tmpFile);

            new AbstractCsvExport<String[]>() {
                @SuppressWarnings("SameReturnValue")
                protected boolean writeHeader(final Writer writer) {
                    return false;
                }

                @Override
                protected boolean writeItem(final Writer writer, final String[] line) throws IOException {
                    if (line == null || line.length <= 0) {
                        return false;
                    }

                    for (String column : line) {
                        addCell(writer, column);
                    }

                    return true;
                }
            }.write(outputStream, lines);
        } finally {
            // Closed in finally even when writing fails. The exception still propagates and no
            // WorkspaceFile is saved.
            SystemUtils.close(outputStream);
        }

		final WorkspaceFile wf = new WorkspaceFile();
		// Read after the stream is closed, so the size covers everything that was written.
		wf.setSize(tmpFile.length());
		wf.setPrefix(WorkspaceFile.Prefix.TEMPORARY_FILE);
		// Only the file name is stored, with the TEMPORARY_FILE prefix telling where it lives.
		wf.setPath(tmpFile.getName());
		DB.save(wf);

        // The id exists only after DB.save, which is why saving comes first.
        return wf.getId().toString();
	}

    /**
	 * Returns the file created by writeDataToFile, given its id.
     */
	public static WorkspaceFile getFileById(final String fileId) {
		// A non-numeric id makes Long.valueOf throw NumberFormatException.
		return DB.find(WorkspaceFile.class, Long.valueOf(fileId));
	}

	/**
	 * Static helpers only, so the class is not instantiated.
	 */
	private CsvImport() { }

	/**
	 * Immutable form field descriptor, built only through the static factories below.
	 */
	public static final class Field {

		private final String textKey;
		private final String fieldId;
		private final boolean mandatory;
		private final CsvImport.FieldType type;
		private final Seq<Tuple2<String, String>> options;

        /**
         * A separator has empty key and id and is never mandatory.
         */
        public static Field getSeparator() {
            return new Field("", "", false, CsvImport.FieldType.SEPARATOR, null);
        }

		public static Field getTextField(final String textKey, final String fieldId, final boolean mandatory) {
			return new Field(textKey, fieldId, mandatory, CsvImport.FieldType.TEXT, null);
		}

		/**
		 * Only COMBO fields carry options, and the other factories leave options null.
		 */
		public static Field getSelectField(final String textKey, final String fieldId, final boolean mandatory, final Seq<Tuple2<String, String>> options) {
			return new Field(textKey, fieldId, mandatory, CsvImport.FieldType.COMBO, options);
		}

        public static Field getBooleanField(final String textKey, final String fieldId, final boolean mandatory) {
            return new Field(textKey, fieldId, mandatory, CsvImport.FieldType.BOOLEAN, null);
        }

        private Field(final String textKey, final String fieldId, final boolean mandatory, final CsvImport.FieldType type, final Seq<Tuple2<String, String>> options) {
			this.textKey = textKey;
			this.fieldId = fieldId;
			this.mandatory = mandatory;
			this.type = type;
			this.options = options;
		}

		public String getTextKey() {
			return textKey;
		}

		public String getFieldId() {
			return fieldId;
		}

		public boolean isMandatory() {
			return mandatory;
		}

        public CsvImport.FieldType getType() {
            return type;
        }

		public Seq<Tuple2<String, String>> getOptions() {
			return options;
		}

	}

}
