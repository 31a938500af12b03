/*
 * Realm record of one transcription: its ID, userID, text, time, display name and file_id, all set
 * by the full constructor. Realm uses the empty constructor. Only the display name has a setter,
 * so the other fields keep the values they were built with.
 */
package alon.MagicDictate.Models;

import io.realm.RealmObject;

public class TranscribeFile extends RealmObject {
    private int ID;
    private int userID;
    private String text;
    private long time;
    private String display_name;
    private int file_id;

    public TranscribeFile() {
    }

    public TranscribeFile(int ID, int userID, String text, long time, String display_name, int file_id) {
        this.ID = ID;
        this.userID = userID;
        this.text = text;
        this.time = time;
        this.display_name = display_name;
        this.file_id = file_id;
    }

    public int getID() {
        return ID;
    }

    public String getText() {
        return text;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public int getFile_id() {
        return file_id;
    }
}
