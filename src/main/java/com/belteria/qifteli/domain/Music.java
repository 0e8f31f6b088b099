package com.belteria.qifteli.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song: its id, its name and its notes as one string of keyboard characters. The JSON keys
 * are the field names, so org.json and Gson read and write the same objects.
 */
public class Music {

    private String id;
    private String name;
    private String stringNotes;

    public Music() {
    }

    /**
     * Throws when a key is missing, so a bad stored entry is reported instead of read as empty.
     */
    public Music(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString("id");
        name = jsonObject.getString("name");
        stringNotes = jsonObject.getString("stringNotes");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("stringNotes", stringNotes);
        return jsonObject;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStringNotes() {
        return stringNotes;
    }

    public void setStringNotes(String stringNotes) {
        this.stringNotes = stringNotes;
    }

    /**
     * ArrayAdapter shows this text in the song lists.
     */
    @Override
    public String toString() {
        return name;
    }
}
