package alon.MagicDictate.StoreRoom;

import android.os.Environment;

public class Constants {
    // Both end in "/": file names are appended to them directly.
    public static final String MEMORY_LOCATION_RECORDING_FILES = Environment.getExternalStorageDirectory() + "/MagicDictate/Recordings/";
    public static final String MEMORY_LOCATION_TEXT_FILES = Environment.getExternalStorageDirectory() + "/MagicDictate/Texts/";
}
