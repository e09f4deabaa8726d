/*
 * Maps feed type strings: "tram" in any case is TRAM, else BUS.
 */
package niki.maps.tamperebusradar;

public enum VehicleType {
    BUS,
    TRAM;

    public static VehicleType fromString(String vType) {
        if (vType.equalsIgnoreCase("tram")) {
            return TRAM;
        }
        return BUS;
    }
}
