/*
 * Holds one page of a listing: offset, total count, a finished flag and four possible share lists.
 */
package com.zalvono.DSfile.vos;

import java.util.ArrayList;
import java.util.List;

public class Shares {
    private int offset;
    private int total;
    private boolean finished;
    private List<Share> shares;
    private List<Share> folders;
    private List<Share> favorites;
    private List<Share> files;

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns the first non-null list in the order shares, files, favorites, folders. If all four
     * are null, it returns a new empty list.
     */
    public List<Share> getShares() {
        if (shares != null) {
            return shares;
        }
        if(files != null){
            return files;
        }
        if(favorites != null){
            return favorites;
        }
        if(folders != null){
            return folders;
        }
        return new ArrayList<>();
    }
}
