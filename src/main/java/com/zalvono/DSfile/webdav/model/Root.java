/*
 * Top of the parsed element tree for a WebDAV response. Its only accepted child is "multistatus":
 * enterChild builds a Multistatus whose parent is this root, stores it and returns it so parsing
 * can continue inside it.
 */
package com.zalvono.DSfile.webdav.model;

import java.util.ArrayList;

public final class Root extends BaseElement {

    private ArrayList<Multistatus> mMultistatusList = new ArrayList<Multistatus>();

    public Root() {
        setName("root");
        setChildNameList(new String[] {
            "multistatus"
        });
    }

    private void addMultistatusList(Multistatus multistatus) {
        mMultistatusList.add(multistatus);
    }

    /**
     * Each call adds a new entry, so a response with two multistatus elements gives two list
     * items; any other name throws BaseElementException.
     */
    public BaseElement enterChild(String elementName) throws BaseElementException {
        if (elementName.equals("multistatus")) {
            Multistatus multistatus = new Multistatus(this);
            addMultistatusList(multistatus);
            return multistatus;
        } else {
            throw new BaseElementException(elementName + " is not a child of " + getName());
        }
    }

    public ArrayList<Multistatus> getMultistatusList() {
        return mMultistatusList;
    }
}
