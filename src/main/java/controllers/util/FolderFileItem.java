/*
 * Lists the files picked up by the directory scanners of the user's active banks, and turns a
 * chosen file into a bank order. findForUser converts each scanner's wildcard pattern into a
 * regex. Each file's order or file type comes either from the scanner or from the part of the name
 * matched by $(ORDERTYPE). fromString rebuilds items from entries of the form "(id|name|type)".
 * Items cache their path, creation date, size and MD5 hash on first use, so later changes to the
 * file are not seen. createBankOrder registers the file as a WorkspaceFile for a BankOrder, and
 * findExistingOrder uses the same hash.
 */
package controllers.util;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a single file in a folder that was found by a {@link DirectoryScanner}.
 */
public final class FolderFileItem {

    private final DirectoryScanner directoryScanner;
    private final File file;
    private final String orderOrFileType;
    private String filename;
    private Date creationDate;

    public static List<FolderFileItem> findForUser(User user) {
        List<FolderFileItem> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            for (DirectoryScanner directoryScanner : DirectoryScanner.findForBank(bankUser.getBank())) {
                boolean hasOrderType = false;
                Pattern pattern;
                // Without a pattern, every visible regular file in the directory is listed with
                // the scanner's configured type.
                if (directoryScanner.getRegEx() == null || directoryScanner.getRegEx().isEmpty()) {
                    pattern = null;
                } else {
                    // The builder is shared across scanners, so it is cleared before each
                    // translation.
                    sb.setLength(0);
                    for (int i = 0; i < directoryScanner.getRegEx().length(); i++) {
                        char c = directoryScanner.getRegEx().charAt(i);
                        // The bound guarantees that the twelve characters of "$(ORDERTYPE)"
                        // remain. For example, "pay_$(ORDERTYPE).xml" becomes the regex
                        // pay_(.+)\.xml.
                        if (c == '$' && i < directoryScanner.getRegEx().length() - 11
                                && "$(ORDERTYPE)".equals(directoryScanner.getRegEx().substring(i, i + 12))) {
                            sb.append("(.+)");
                            hasOrderType = true;
                            // skip the rest of the placeholder; the loop increment moves past its last char
                            i += 11;
                        } else if (c == '*') {
                            sb.append(".*");
                        } else if (c == '?') {
                            sb.append('.');
                        } else if (c == '(' || c == ')' || c == '[' || c == ']' || c == '$' || c == '^' || c == '.' || c == '{' || c == '}' || c == '|' || c == '\\' || c == '+') {
                            sb.append('\\').append(c);
                        } else {
                            sb.append(c);
                        }
                    }
                    pattern = Pattern.compile(sb.toString());
                }
                File dir = new File(directoryScanner.getDirectory());
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    // listFiles returns null when the directory cannot be read; only this scanner
                    // is skipped and the others still run.
                    if (files == null) {
                        BLLoggerPlay.warning("Unable to list files for directory " + dir.getAbsolutePath() + ". Please check file permissions.");
                        continue;
                    }
                    for (File file: files) {
                        if (file.isFile() && !file.isHidden()) {
                            if (pattern != null) {
                                Matcher m = pattern.matcher(file.getName());
                                if (m.matches()) {
                                    // Matching "pay_abc.xml" against the pattern above gives group
                                    // 1 "abc", which the constructor turns into "ABC".
                                    result.add(new FolderFileItem(directoryScanner, file, hasOrderType ? m.group(1) : directoryScanner.getOrderOrFileType()));
                                }
                            } else {
                                result.add(new FolderFileItem(directoryScanner, file, directoryScanner.getOrderOrFileType()));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static List<FolderFileItem> fromString(String ids) {
        List<FolderFileItem> result = new ArrayList<>();
        // The type is either three uppercase letters or digits, or a longer token of letters,
        // digits, dots, underscores and colons. For example, "(5|pay.xml|ABC)" yields file pay.xml
        // in scanner 5's directory with type ABC. Text outside matching entries is ignored.
        Matcher m = Pattern.compile("\\((\\d+)\\|([^|]+)\\|(([A-Z0-9]{3})|([A-Za-z0-9._:]+))\\)").matcher(ids);
        while (m.find()) {
            String id = m.group(1);
            String fileName = m.group(2);
            String orderTypeOrBTF = m.group(3);
            // An unknown scanner ID or an unsafe name is logged and that entry is skipped, instead
            // of failing the whole list.
            DirectoryScanner directoryScanner = DB.find(DirectoryScanner.class, Integer.valueOf(id));
            if (directoryScanner == null) {
                BLLoggerPlay.error("Did not find directory scanner with ID " + id);
                continue;
            }
            if (!isPlainFileName(fileName)) {
                BLLoggerPlay.error("Invalid file name " + fileName + " for directory scanner with ID " + id);
                continue;
            }
            File file = new File(directoryScanner.getDirectory(), fileName);
            result.add(new FolderFileItem(directoryScanner, file, orderTypeOrBTF));
        }
        return result;
    }

    private static boolean isPlainFileName(String fileName) {
        // A name equal to its own last path segment contains no separator, so "../x" (segment "x")
        // and "a/b" are rejected, along with "." and "..".
        return !".".equals(fileName) && !"..".equals(fileName) && fileName.equals(new File(fileName).getName());
    }

    public static final class Comparator implements java.util.Comparator<FolderFileItem> {

        private final int column;
        private final boolean ascending;

        public Comparator(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        @Override
        public int compare(FolderFileItem o1, FolderFileItem o2) {
            int result;
            // Before the direction is applied, null items sort after non-null ones. Column 1 sorts
            // by absolute path, 2 by creation date and 3 by size; any other value sorts by type
            // and then by bank display name.
            if (o1 == null && o2 != null) {
                result = 1;
            } else if (o1 == null) {
                result = 0;
            } else if (o2 == null) {
                result = -1;
            } else if (column == 1) {
                result = o1.getFilename().compareTo(o2.getFilename());
            } else if (column == 2) {
                result = o1.getCreationDate().compareTo(o2.getCreationDate());
            } else if (column == 3) {
                long resultLong = o1.getFileSize() - o2.getFileSize();
                // The long difference is clamped to the int range rather than cast, so a size gap
                // above about 2 GB cannot wrap around and flip the sign.
                if (resultLong > Integer.MAX_VALUE) {
                    result = Integer.MAX_VALUE;
                } else if (resultLong < Integer.MIN_VALUE) {
                    result = Integer.MIN_VALUE;
                } else {
                    result = (int) resultLong;
                }
            } else {
                // everything else is handled as order type
                result = o1.getOrderOrFileType().compareTo(o2.getOrderOrFileType());
                if (result == 0) {
                    // if it is the same order type, we sort by bank
                    result = o1.getBank().getDisplayName().compareTo(o2.getBank().getDisplayName());
                }
            }

            if (ascending) {
                return result;
            } else {
                return -result;
            }
        }
    }

    private FolderFileItem(DirectoryScanner directoryScanner, File file, String orderOrFileType) {
        this.directoryScanner = directoryScanner;
        this.file = file;
        // Only an all-lowercase three-character type is uppercased, e.g. "abc" becomes "ABC";
        // "aBc" and longer tokens are kept as given.
        if (orderOrFileType != null && orderOrFileType.matches("[a-z0-9]{3}")) {
            this.orderOrFileType = orderOrFileType.toUpperCase();
        } else {
            this.orderOrFileType = orderOrFileType;
        }
    }

    public BankSettings getBank() {
        return directoryScanner.getBank();
    }

    public String getOrderOrFileType() {
        return orderOrFileType;
    }

    public String getFilename() {
        if (filename == null) {
            filename = file.getAbsolutePath();
        }
        return filename;
    }

    public Date getCreationDate() {
        if (creationDate == null) {
            try {
                // The file system's creation time is preferred. If the attributes cannot be read,
                // the error is logged and the last-modified time is used instead.
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                if (attr != null && attr.creationTime() != null) {
                    creationDate = new Date(attr.creationTime().toMillis());
                }
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to determine the creation date for file " + file.getAbsolutePath() + "!", e);
            }
            if (creationDate == null) {
                creationDate = new Date(file.lastModified());
            }
        }
        return creationDate;
    }

    /**
     * -1 marks the size as not yet read; file.length() is never negative, so every later call
     * reuses the cached value.
     */
    private long fileSize = -1;

    public long getFileSize() {
        if (fileSize < 0) {
            fileSize = file.length();
        }
        return fileSize;
    }

    public BankOrder createBankOrder(User user, Locale locale) throws DisplayFileException, KnownFormatException, GeneralSecurityException, IOException {
        // Returns null instead of throwing, after logging, when the file is gone or the user lacks
        // an active, READY link to the scanner's bank.
        if (file != null && file.isFile()) {
            BankUser bankUser = BankUser.findBankUser(directoryScanner.getBank(), user);
            if (bankUser != null && !bankUser.isDeactivated() && bankUser.getState() == BankUser.UserState.READY) {
                WorkspaceFile workspaceFile = new WorkspaceFile();
                workspaceFile.setPrefix(WorkspaceFile.Prefix.ABSOLUTE_FILE);
                // The WorkspaceFile refers to the file where it lies, by absolute path, and is
                // saved before the BankOrder receives it.
                workspaceFile.setPath(file.getAbsolutePath());
                workspaceFile.setSize(file.length());
                workspaceFile.setMd5Hash(getMd5Hash());
                DB.save(workspaceFile);
                return new BankOrder(bankUser, orderOrFileType, workspaceFile, directoryScanner, locale);
            } else {
                BLLoggerPlay.error("User " + user.getName() + " tried to create a bank order for illegal bank " + directoryScanner.getId());
                return null;
            }
        } else {
            BLLoggerPlay.error("User " + user.getName() + " tried to create a bank order for unknown file " + file);
            return null;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(directoryScanner.getId()) + "|" + file.getName() + "|" + orderOrFileType;
    }

    public File getFile() {
        return file;
    }

    /**
     * Finds the newest Send with the same MD5 hash as this file's current content.
     */
    public Send findExistingOrder() throws GeneralSecurityException, IOException {
        return Send.findNewestByHash(getMd5Hash());
    }

    private String md5Hash;
    /**
     * The hash is computed once per item and shared by createBankOrder and findExistingOrder.
     */
    private String getMd5Hash() throws GeneralSecurityException, IOException {
    	if (md5Hash == null) {
    		md5Hash = SystemUtils.calculateMD5Hash(file);
    	}
    	return md5Hash;
    }
}
