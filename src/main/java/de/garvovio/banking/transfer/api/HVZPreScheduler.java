package de.garvovio.banking.transfer.api;

import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.client.DistributedSignature;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.util.HexTool;
import de.garvovio.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Set;

/**
 * Downloads the HVZ overview and exports it, plus each listed order's data file, into the
 * directory named by the system property. Without the property it does nothing.
 */
public class HVZPreScheduler implements PreScheduler, RunnableFetchScheduler {

    /**
     * Property that specifies the path to export HVZ data to.
     * If no property value is specified, data is neither downloaded nor exported.
     */
    private static final String EXPORT_PATH = System.getProperty(HVZPreScheduler.class.getName().concat(".dir"), null);

    /**
     * Indicates whether any action (download/export) is required by this PreScheduler.
     * @return true if the "de.garvovio.banking.transfer.api.HVZPreScheduler.dir" property is defined.
     */
    public static boolean canUseHVZPreScheduler() {
        return EXPORT_PATH != null;
    }

    @Override
    public Set<String> getOrderOrFileTypes(Scheduler s) {
        return Collections.singleton("HVZ");
    }

    @Override
    public YYMMDD getFromDate(Scheduler s) {
        // No date range applies, because the overview is always fetched whole.
        return null;
    }

    @Override
    public YYMMDD getToDate(Scheduler s) {
        return null;
    }

    @Override
    public void setLastFetchDate(Scheduler s, YYMMDD date) {
        // HVZ download always fetches the full overview, no fetch date is tracked
    }

    @Override
    public void run(EbicsWorker ebicsWorker, Scheduler scheduler) {
        // Checked first so that no session traffic happens when export is not configured.
        if (canUseHVZPreScheduler()) {
            DistributedSignature ds = new DistributedSignature(ebicsWorker.getEbicsSession());
            try {
                HVZResponseOrderData response = ds.getDetailedOverview(null);
                File dir = new File(HVZPreScheduler.EXPORT_PATH);
                if (!dir.exists()) {
                    // Also creates any missing parent directories of the configured path.
                    dir.mkdirs();
                }
                String bankName = StringUtils.convertToValidFileName(scheduler.getBank().getDisplayName());
                LocalDateTime now = LocalDateTime.now();
                // The name has second resolution, so a second run for the same bank within the
                // same second overwrites the earlier overview file.
                String name = bankName + "-HVZ-" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")) + ".xml";
                File output = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(output)) {
                    EbicsPrintStream ebicsPrintStream = new EbicsPrintStream(fos);
                    ebicsPrintStream.printOut(response);
                }
                for (HVZOrderDetails details : response.getOrders()) {
                    // export an order data file only if it has not been exported yet
                    String dataName = StringUtils.convertToValidFileName(bankName + "-" + details.getOrderTypeOrServiceAsString() + "-" + details.getOrderID().getValue() + "-" + HexTool.toHex(details.getDataDigest().getValue()));
                    // The name combines bank, order type, order ID and the hex data digest. An
                    // order whose data changes gets a new file, while unchanged data is skipped on
                    // later runs.
                    File dataFile = new File(dir, dataName);
                    if (!dataFile.exists()) {
                        try (FileOutputStream dataFos = new FileOutputStream(dataFile)) {
                            ds.fetchOrderFile(details, dataFos);
                        } catch (Exception e) {
                            // A partial file would make later runs skip the order.
                            dataFile.delete();
                            throw e;
                        }
                    }
                }
            } catch (EbicsException e) {
                // Checked failures are rethrown unchecked. Files already written before the
                // failure stay in the directory.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
