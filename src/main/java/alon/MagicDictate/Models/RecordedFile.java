/*
 * Realm record of one uploaded recording. MainActivity's toRecordedFile fills it from the server's
 * JSON, and the whole table is replaced when the list is reloaded. The empty constructor lets
 * Realm create instances itself. After construction, only the display name and transcribe_name can
 * change; duration is kept in milliseconds, the unit the remaining time uses.
 */
package alon.MagicDictate.Models;

import io.realm.RealmObject;

public class RecordedFile extends RealmObject {
    /**
     * The server's ID for the recording, which MainActivity sends back when asking for a
     * transcription.
     */
    private int ID;
    private String file_name;
    private String display_file_name;
    private long duration;
    private int transcribe_name;

    public RecordedFile() {
    }

    public RecordedFile(int ID, String file_name, String display_file_name, long duration, int transcribe_name) {
        this.ID = ID;
        this.file_name = file_name;
        this.display_file_name = display_file_name;
        this.duration = duration;
        this.transcribe_name = transcribe_name;
    }

    public int getID() {
        return ID;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getDisplay_file_name() {
        return display_file_name;
    }

    public void setDisplay_file_name(String display_file_name) {
        this.display_file_name = display_file_name;
    }

    public long getDuration() {
        return duration;
    }

    public void setTranscribe_name(int transcribe_name) {
        this.transcribe_name = transcribe_name;
    }
}
