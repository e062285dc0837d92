/*
 * Holds a Bluetooth device's name and MAC address as two strings, set and read through plain
 * accessors.
 */
package model;

public class PrintBT {
    String btName;
    String btMac;

    public String getBTname() {
        return btName;
    }

    public void setBTname(String BTname) {
        this.btName = BTname;
    }

    public String getBTmac() {
        return btMac;
    }

    public void setBTmac(String BTmac) {
        this.btMac = BTmac;
    }
}
