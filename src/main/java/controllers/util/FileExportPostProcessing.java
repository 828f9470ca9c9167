/*
 * Copies a fetched file into an export location built from the scheduler's parameter.
 * doPostProcessing resolves the directory template, and getTargetFile fills in BANK, ORDERTYPE and
 * FILENAME from the fetch and decides whether the result names a file or a directory. The stored
 * file is then streamed there through EncryptData. getExample supplies the same three placeholders
 * with sample values.
 */
package controllers.util;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.transfer.api.FreePreScheduler;
import de.garvovio.banking.transfer.api.SchedulerProcessing;
import de.garvovio.io.Streams;
import de.garvovio.task.Substitution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FileExportPostProcessing implements SchedulerProcessing {

    /**
     * Builds a substitution dated now, with fixed sample values for the three placeholders that
     * getTargetFile fills from a real fetch.
     */
    public static Substitution getExample() {
        Substitution s = new Substitution(new Date());
        s.addPlaceHolder("BANK", "Sample Testbank");
        s.addPlaceHolder("ORDERTYPE", "HPD");
        s.addPlaceHolder("FILENAME", "HPD1234567890.HPD");
        return s;
    }

    @Override
    public void doPostProcessing(Fetch item) {
        // intentionally left blank
    }

    @Override
    public void doPostProcessing(Fetch item, Scheduler scheduler) throws Exception {
        if (scheduler == null) {
            // without a scheduler there is no export directory -> we don't do anything
            return;
        }
        String exportDir = scheduler.getParameter();
        if (exportDir == null || exportDir.length() == 0) {
            return;
        }
        else if (FreePreScheduler.class.getName().equals(scheduler.getOrderOrFileType())) {
            exportDir = FreePreScheduler.getExportDirFromParameter(scheduler.getParameter());
        }
        if (item != null) {
            File targetFile = getTargetFile(exportDir, item);
            // Only fails when the parent is missing and cannot be created, so an existing
            // directory never stops the export.
            if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
                throw new IOException("Failed to create directory for exported files: " + targetFile.getParentFile().getAbsolutePath());
            }
            File localFile = WorkspaceFileSystem.getFile(item.getFile());
            try (FileOutputStream fos = new FileOutputStream(targetFile);
                 InputStream fin = EncryptData.getInstance().openInputStream(localFile)) {
                Streams.copy(fin, fos);
            }
        }
    }

    private File getTargetFile(String exportDir, Fetch item) {
        Substitution s = new Substitution(item.getFetched());
        s.addPlaceHolder("BANK", transform(item.getBank().getDisplayName()));
        s.addPlaceHolder("ORDERTYPE", transform(item.getOrderType()));
        String filename = item.getFile().getPath();
        // The last separator of either kind is used, so "in\a/b.xml" and "in/a\b.xml" both reduce
        // to "b.xml".
        int lastSlash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        if (lastSlash > 0) {
            filename = filename.substring(lastSlash + 1);
        }
        s.addPlaceHolder("FILENAME", filename);
        File result = new File(s.substitute(exportDir));
        // "/export/out.xml" is used as the file itself. In "/exp.v1/daily" the text after the last
        // dot contains a slash, so it fails the extension check and the original file name is
        // appended.
        if (result.isDirectory() || !looksLikeFile(result)) {
            result = new File(result, filename);
        }
        return result;
    }

    private boolean looksLikeFile(File file) {
        if (file.isFile()) {
            return true;
        }
        int lastDot = file.getPath().lastIndexOf(".");
        return lastDot > 0 && file.getPath().substring(lastDot).matches("\\.[A-Za-z0-9]+");
    }

    /**
     * Slashes are replaced so a bank name or order type cannot add path segments; null becomes
     * empty.
     */
    private static String transform(String in) {
        if (in == null) {
            return "";
        }
        in = in.replace('/', '_');
        in = in.replace('\\', '_');
        return in;
    }
}
