/*
 * Response listing USB devices, which getUsbList flattens into a map from share name to device id.
 */
package com.zalvono.DSfile.vos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBDevicesResponseVo extends BaseVo {

    private USBdevicesVo data;

    /**
     * Uses only each device's first partition and skips devices without partitions; a later device
     * with the same share name replaces the earlier entry. Returns an empty map when data or its
     * device list is null.
     */
    public Map<String, String> getUsbList() {
        Map<String, String> usbList = new HashMap<>();
        if (data != null && data.devices != null) {
            for (Device device : data.devices) {
                if (device.partitions != null && !device.partitions.isEmpty()) {
                    usbList.put(device.partitions.get(0).share_name, device.dev_id);
                }
            }
        }
        return usbList;
    }

    public class USBdevicesVo {
        List<Device> devices;
    }

    public class Device {
        private String dev_id;
        private String dev_title;
        private List<Partition> partitions;
    }

    public class Partition {
        private String filesystem;
        private String name_id;
        private String partition_title;
        private String status;
        private String total_size_mb;
        private String used_size_mb;
        private String share_name;
    }
}
