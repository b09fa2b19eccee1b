package com.belvovik.mobileads.util;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    /**
     * @param list list object to be converted to ArrayList
     * @return ArrayList object created from Java default
     */
    public static ArrayList<String> asStringArrayList(List<String> list) {
        ArrayList<String> arrayList = new ArrayList<>();

        if (list != null) {
            // An ArrayList argument is returned as is, not copied, so later changes to either show
            // in both. A null argument gives a new empty list.
            if (list instanceof ArrayList) {
                arrayList = ((ArrayList<String>) list);
            } else {
                arrayList.addAll(list);
            }
        }

        return arrayList;
    }
}
