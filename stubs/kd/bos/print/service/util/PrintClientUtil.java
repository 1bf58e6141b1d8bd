// Stand-in for the platform (absent here): cloud printers from stored "bos_cloudprintmanage" rows; the cloud print licence always refuses.
package kd.bos.print.service.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.DataStore;

/**
 * A printer row holds "printername", "servicen" (the print client serving it), "status" (online,
 * offline or busy, as the device last answered) and "group" whose "servicetype" is "B" for the new
 * print client.
 */
public class PrintClientUtil {
    private static final String PRINTER = "bos_cloudprintmanage";

    /** Always refuses: this installation holds no cloud print licence. */
    public static LicenseCheckResult checkCloudPrintLicense() {
        return new LicenseCheckResult(false,
            ResManager.loadKDString("没有云打印的许可，无法使用此功能，请联系管理员。", "PrintClientUtil_0", "bos-print-service"));
    }

    public static boolean existPrinter() {
        return !DataStore.rows(PRINTER).isEmpty();
    }

    /** Whether a printer served by the new print client exists. */
    public static boolean existNewService() {
        return DataStore.rows(PRINTER).stream().anyMatch(p -> "B".equals(p.getString("group.servicetype")));
    }

    public static boolean existOnlineNewService() {
        return DataStore.rows(PRINTER).stream().anyMatch(p -> "B".equals(p.getString("group.servicetype"))
            && !PrinterStatus.offline.name().equals(p.getString("status")));
    }

    public static CloudPrinter getCloudPrinter(Long printerId) {
        for (DynamicObject row : DataStore.rows(PRINTER)) {
            if (printerId != null && String.valueOf(printerId).equals(String.valueOf(row.getPkValue()))) {
                CloudPrinter printer = new CloudPrinter();
                printer.setPrinterName(row.getString("printername"));
                printer.setServiceN(row.getString("servicen"));
                printer.setServiceType(row.getString("group.servicetype"));
                return printer;
            }
        }
        return null;
    }

    /** The status the printer last reported; offline when no such printer is known. */
    public static PrinterStatus printerStatus(String serviceN, String printerName, String serviceType) {
        for (DynamicObject row : DataStore.rows(PRINTER)) {
            if (String.valueOf(printerName).equals(row.getString("printername"))
                && String.valueOf(serviceN).equals(row.getString("servicen"))) {
                String status = row.getString("status");
                return status == null || status.isEmpty() ? PrinterStatus.online : PrinterStatus.valueOf(status);
            }
        }
        return PrinterStatus.offline;
    }

    /** Adds one to every print count field of the printed bills. */
    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds, PrintCountProp.PrintRecordModel model) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityTypeId);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof PrintCountProp)) {
                continue;
            }
            for (DynamicObject row : DataStore.rows(entityTypeId)) {
                if (pkIds.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(row.getPkValue())))) {
                    row.set(prop.getName(), row.getInt(prop.getName()) + 1);
                }
            }
        }
    }

    public enum PrinterStatus {
        online, offline, busy
    }

    public static class CloudPrinter {
        private String printerName;
        private String serviceN;
        private String serviceType;

        public String getPrinterName() {
            return printerName;
        }

        public void setPrinterName(String printerName) {
            this.printerName = printerName;
        }

        public String getServiceN() {
            return serviceN;
        }

        public void setServiceN(String serviceN) {
            this.serviceN = serviceN;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }
    }
}
