// Stand-in for the country picker's Country: ISO code, English name and a flag drawable.
package com.mukesh.countrypicker;

public class Country {
    private final String code;
    private final String name;
    private final int flag;

    public Country(String code, String name, int flag) {
        this.code = code;
        this.name = name;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }
}
