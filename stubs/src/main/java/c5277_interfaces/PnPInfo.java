// Replacement of the outside device-library API (c5277_interfaces): a device found by a plug-and-play search.
package c5277_interfaces;

public class PnPInfo
{
    private int vendor_id;
    private int device_id;
    private String address;

    public PnPInfo(int l_vendor_id, int l_device_id, String l_address)
    {
        vendor_id = l_vendor_id;
        device_id = l_device_id;
        address = l_address;
    }

    public int get_vendor_id() {return vendor_id;}
    public int get_device_id() {return device_id;}
    public String get_address() {return address;}
}
