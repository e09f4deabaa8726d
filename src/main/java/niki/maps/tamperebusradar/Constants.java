package niki.maps.tamperebusradar;

public class Constants {
    // Lines offered by default, and the lines kept by a reset or a migration
    public static final String[] DEFAULT_BUSLINES = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
            "21", "22", "23", "24", "25", "26", "27", "28", "29", "30",
            "31", "32", "33", "34", "35", "36", "37", "38", "39", "40"
    };
}
