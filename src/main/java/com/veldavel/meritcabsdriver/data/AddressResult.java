/*
 * Plain holder filled by its setters with no checks; getAddresses returns the same list object
 * that was set, or null before setAddressLines runs.
 */
package com.veldavel.meritcabsdriver.data;

import java.util.List;

/**
 * Result of one reverse geocoding lookup: the first address line, also as the only entry of the
 * list that setAddressLines fills and getAddresses returns.
 */
public class AddressResult {
    private String address;
    private List<String> addressLines;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressLines(List<String> addressLines) {
        this.addressLines = addressLines;
    }

    public List<String> getAddresses() {
        return addressLines;
    }
}
