package com.zenrelix.photodeskimport;

/**
 * Folders as a plain list, mode 1: the simple list without fanned covers.
 */
public class ListFolderFragment extends SimpleFolderFragment {

    @Override
    public int getMode() {
        return 1;
    }
}
