package app.viewattrs;

/* Attribute resource ids used for styled attribute lookups */
public final class ViewAttrs {
    /**
     * Ids stay ascending, and a value's index in a lookup result equals its position here, so
     * inserting an id shifts every later index.
     */
    public static final int[] colorStateListItemIds = new int[]{
        16843173,
        16843551,
        2130968620
    };

    public static final int[] fontFamilyIds = new int[]{
        2130968920,
        2130968921,
        2130968922,
        2130968923,
        2130968924,
        2130968925
    };

    public static final int[] fontFamilyFontIds = new int[]{
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130968918,
        2130968926,
        2130968927,
        2130968928,
        2130969290
    };

    public static final int[] gradientColorIds = new int[]{
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };

    /**
     * 16843173 also starts colorStateListItemIds, so a shared id is listed in each array that uses it.
     */
    public static final int[] gradientColorItemIds = new int[]{
        16843173,
        16844052
    };

}
