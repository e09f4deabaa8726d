package niki.maps.tamperebusradar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BusNumberContainer {
    //This class contains all public transport lines which are selected to be visible on the map
    
    private String m_stringRepresentation;
    private Set<String> m_busNumbers;
    
    public static String stripNumberOnly(final String number) {
        if(number == null)
        {
            return "";
        }
        
        return number.replaceAll("\\D", "");
    }
    
    public BusNumberContainer(final String numbers) {
        m_stringRepresentation = numbers;
        // An empty string gives a set holding one empty entry.
        m_busNumbers = new HashSet<String>(Arrays.asList(numbers.split(",")));        
    }
    
    public String getNumbersString() {
        return m_stringRepresentation;
    }
    
    //This function is mostly checking, if we have to show a map marker on the map for a given line or not
    public boolean contains(String busNumber) {
        //Try exact matches
        if(m_busNumbers.contains(busNumber)) {
            return true;
        }
        
        //Strip any non numeric characters and try again exact match
        busNumber = BusNumberContainer.stripNumberOnly(busNumber);
        // Example: "3A" is stripped to "3" and matches a stored "3". A name without digits becomes
        // empty and matches only an empty entry.
        return m_busNumbers.contains(busNumber);
    }
    
    public boolean hasValues() {
        return !m_busNumbers.isEmpty();
    }
}
