// Stand-in for the StorageChooser library, which no registry serves: the app only constructs its
// Builder, and picks folders with lib.folderpicker.FolderPicker.
package com.codekidlabs.storagechooser;

public class StorageChooser {

    public static class Builder {
    }
}
