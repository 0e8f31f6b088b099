/*
 * Stores the user's songs as one JSON array string in preferences, and supplies the built-in songs
 * and the maps from keys to sound resources used to play them. Saving, deleting and updating each
 * read the whole array through allJSONSongs, change it, and write the whole string back. saveSong
 * then uploads every stored song whose id is not a built-in id. The built-in songs sit in a static
 * list that is built on first use and shared by all instances. The static note maps turn each
 * character of a note string into a raw resource id, chosen by the stored notes setting.
 */
package com.belteria.qifteli.services;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.belteria.qifteli.R;
import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.task.SaveSongsAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicManager {

    /**
     * Values for the type argument of getSongByIndexAndType: 1 indexes the built-in list, 2
     * indexes the stored user array.
     */
    public static final int TYPE_PRELOADED = 1;
    public static final int TYPE_USERS = 2;

    /**
     * Sound-set ids, also stored by PreferencesHelper as the notes setting; being negative, they
     * never equal the TYPE_ values.
     */
    public static final int NOTES_CRISP = -1;
    public static final int NOTES_FULL = -2;

    /**
     * Holds whichever map crispNotes or fullNotes built last; each call replaces it with a new
     * map, and the methods here use the returned map rather than reading this field.
     */
    private static HashMap<String, Integer> notesFromKeyboard;

    /**
     * Shared by all instances; null until allStaticSongs builds the defaults or setAllSongs sets a
     * list.
     */
    public static List<Music> allSongs;

    Context mBaseContext;

    public MusicManager(Context mBaseContext) {
        this.mBaseContext = mBaseContext;
    }

    /**
     * Appends to the end of the stored array, so with 3 songs stored the new one gets TYPE_USERS
     * index 3. Names are not checked for duplicates here, the result is always true, and every
     * save triggers an upload.
     */
    public boolean saveSong(JSONObject jsonObject) {
        JSONArray jsonArray = allJSONSongs();
        jsonArray.put(jsonObject);

        PreferencesHelper.saveUserMusic(mBaseContext, jsonArray.toString());
        sendSongs();
        return true;
    }

    /**
     * Uploads every stored song except the preloaded ids, replacing what the server keeps for
     * this user. Nothing is sent when there is no such song, and failures are swallowed.
     */
    public void sendSongs() {
        try {
            List<Music> musics = songsToSend(mBaseContext);
            if (musics.size() > 0) {
                new SaveSongsAsync().execute(
                        HttpConstantant.getSongPutUrl() + "/"
                                + PreferencesHelper.getUser(mBaseContext),
                        new Gson().toJson(musics)
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps array order, so list position i is JSON index i, which updateSongsNotes relies on when
     * it deletes by position; an entry that is not an object throws JSONException.
     */
    public List<Music> getSongsFromPrefs() throws JSONException {
        List<Music> music = new ArrayList<>();
        JSONArray songs = allJSONSongs();

        for (int i = 0; i < songs.length(); i++) {
            music.add(new Music(songs.getJSONObject(i)));
        }

        return music;
    }

    /**
     * Text that does not parse as a JSON array, including an absent value, yields a new empty
     * array, so callers never see a parse error from here.
     */
    private JSONArray allJSONSongs() {
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(PreferencesHelper.getUserMusic(mBaseContext));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    /**
     * A built-in index out of range throws from List.get, while on the user path any JSONException
     * becomes null; an unknown type also returns null.
     */
    public Music getSongByIndexAndType(int index, int type) {
        Music music;
        switch (type) {
            case TYPE_PRELOADED: {
                music = allStaticSongs().get(index);
                break;
            }
            case TYPE_USERS: {
                try {
                    music = new Music(allJSONSongs().getJSONObject(index));
                } catch (JSONException e) {
                    music = null;
                }
                break;
            }
            default:
                music = null;
        }

        return music;
    }

    public boolean deleteSongByIndex(int index) {
        JSONArray jsonArray = allJSONSongs();

        // JSONArray.remove(int) exists only from API 19 (KitKat), so older devices rebuild the
        // array without the entry.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            JSONArray temp = new JSONArray();

            // Copies every entry but the one at index; for [A, B, C] and index 1 the result is [A,
            // C], and an index outside the range copies all entries.
            for (int i=0; i < jsonArray.length(); i++) {
                if (i != index) {
                    try {
                        temp.put(jsonArray.getJSONObject(i));
                    } catch (JSONException e) {
                        // Returns before anything is written, so the stored songs stay unchanged.
                        return false;
                    }
                }
            }

            PreferencesHelper.saveUserMusic(mBaseContext, temp.toString());
        } else {
            jsonArray.remove(index);
            PreferencesHelper.saveUserMusic(mBaseContext, jsonArray.toString());
        }

        return true;
    }

    /**
     * Any value other than the two NOTES_ constants gives null, unlike getNote, which falls back
     * to the crisp set.
     */
    public static HashMap<String, Integer> getNotesFromKeyboard(int soundType) {
        switch (soundType) {
            case NOTES_CRISP: return crispNotes();
            case NOTES_FULL: return fullNotes();
            default: return null;
        }
    }

    /**
     * Builds 15 entries: the ten keys q through p, the four keys a through f, and "_".
     */
    public static HashMap<String, Integer> crispNotes() {
        notesFromKeyboard = new HashMap<>();

        notesFromKeyboard.put("q", R.raw.crisp_q);
        notesFromKeyboard.put("w", R.raw.crisp_w);
        notesFromKeyboard.put("e", R.raw.crisp_e);
        notesFromKeyboard.put("r", R.raw.crisp_r);
        notesFromKeyboard.put("t", R.raw.crisp_t);
        notesFromKeyboard.put("y", R.raw.crisp_y);
        notesFromKeyboard.put("u", R.raw.crisp_u);
        notesFromKeyboard.put("i", R.raw.crisp_i);
        notesFromKeyboard.put("o", R.raw.crisp_o);
        notesFromKeyboard.put("p", R.raw.crisp_p);
        notesFromKeyboard.put("a", R.raw.crisp_a);
        notesFromKeyboard.put("s", R.raw.crisp_s);
        notesFromKeyboard.put("d", R.raw.crisp_d);
        notesFromKeyboard.put("f", R.raw.crisp_f);
        // Maps "_" in a note string to the empty resource, which is how note strings hold that
        // character.
        notesFromKeyboard.put("_", R.raw.empty);

        return notesFromKeyboard;
    }

    public static HashMap<String, Integer> fullNotes() {
        notesFromKeyboard = new HashMap<>();

        notesFromKeyboard.put("q", R.raw.full_q);
        notesFromKeyboard.put("w", R.raw.full_w);
        notesFromKeyboard.put("e", R.raw.full_e);
        notesFromKeyboard.put("r", R.raw.full_r);
        notesFromKeyboard.put("t", R.raw.full_t);
        notesFromKeyboard.put("y", R.raw.full_y);
        notesFromKeyboard.put("u", R.raw.full_u);
        notesFromKeyboard.put("i", R.raw.full_i);
        notesFromKeyboard.put("o", R.raw.full_o);
        notesFromKeyboard.put("p", R.raw.full_p);
        notesFromKeyboard.put("a", R.raw.full_a);
        notesFromKeyboard.put("s", R.raw.full_s);
        notesFromKeyboard.put("d", R.raw.full_d);
        notesFromKeyboard.put("f", R.raw.full_f);
        notesFromKeyboard.put("_", R.raw.empty);

        return notesFromKeyboard;
    }

    /**
     * Any type other than NOTES_FULL, including unknown values, gets the crisp sound.
     */
    public static Integer getSecondSound(int soundType) {
        switch (soundType) {
            case NOTES_FULL: return R.raw.full_second;
            case NOTES_CRISP: return R.raw.crisp_second;
            default: return R.raw.crisp_second;
        }
    }

    /**
     * Looks up one resource id per character, re-reading the notes setting and rebuilding the map
     * for each one. With the crisp setting, "q_w" gives [crisp_q, empty, crisp_w], and a character
     * with no key adds null.
     */
    public static List<Integer> parseNotes(Activity activity, String notes) {
        List<Integer> ret = new ArrayList<>();

        for (int i = 0; i < notes.length(); i++) {
            ret.add(getNotesFromKeyboard(
                            PreferencesHelper.getNotesSound(activity.getBaseContext()))
                            .get(String.valueOf(notes.charAt(i)))
            );
        }

        return ret;
    }

    /**
     * Unknown types fall back to the crisp map; a key missing from the map returns null.
     */
    public static Integer getNote(int notesType, String key) {
        switch (notesType) {
            case MusicManager.NOTES_CRISP:
                return crispNotes().get(key);

            case MusicManager.NOTES_FULL:
                return fullNotes().get(key);

            default:
                return crispNotes().get(key);
        }
    }

    /**
     * Replaces the shared list for every instance; once it is non-null, allStaticSongs returns it
     * instead of building the defaults.
     */
    public static void setAllSongs(List<Music> allSongs) {
        MusicManager.allSongs = allSongs;
    }

    /**
     * Builds the twelve built-in songs only while the shared list is null. Their order here sets
     * each song's TYPE_PRELOADED index.
     */
    public List<Music> allStaticSongs() {
        if (MusicManager.allSongs == null) {
            MusicManager.allSongs = new ArrayList<>();

            Music song = new Music();
            // Each built-in id also appears in idsToIgnore; a new built-in song needs its id added
            // there too, or a stored copy of it gets uploaded.
            song.setId("b94a1ae9-d5cb-4d96-8214-24a0b57def57");
            song.setName("Shota");
            song.setStringNotes(
                    "efrrrfifuuyyuuifyuuyttyfttrtrrrfefrrrfifuuyyuuifyuuyttyfttrtrrrfyuuyuuyfttrtrtyfttrrtrefrrrertyfyuuyuuyfttrtrtyfttrrtrefrrrererfefrrrfifuyyuuifyuuyttyfttrtrrrfefrrrfifuuyyuuifyuuyttyfttrtrrrfyuuyuuyfttrtrtyfttrrtrefrrrertyfyuuyuuyfttrtrtyfttrrtrefrrrererfrtyuyytfrtyuyytfrtyuiyutyrterrrfrtyuyytfrtyuyytfrtyuiyutyrterrrfuiiiuuyfuiiiuuyftyuyiuytrrrertyfuiiiuuyfuiiiuuyftyuyiuytrrrererftyuyiuytrrrertyftyuyiuytrrrererftyuyiuytrrrertyftyuyiuytrrrererfewqfwfefrfyurrrfewqfwfefrfyurrrfewqfwfefrfyurrrfytyuttetrrrererfewqfwfefrfyurrrfewqfwfefrfyurrrfewqfwfefrfyurrrfytyuttetrrrererfuiiiuuyfuiiiuuyftyuyiuytrrrertyfuiiiuuyfuiiiuuyftyuyiuytrrrererftyuyiuytrrrertyftyuyiuytrrrererftyuyiuytrrrertyftyuyiuytrrrererfewqfwfefrfyurrrfewqfwfefrfyurrrfewqfwfefrfyurrrfytyuttetrrrererfewqfwfefrfyurrrfewqfwfefrfyurrrfewqfwfefrfyurrrfytyuttetrrrerer");
            allSongs.add(song);

            song = new Music();
            song.setId("a918bfc9-6c3d-465a-9983-fb2c622c25d3");
            song.setName("Shota 2");
            song.setStringNotes("eertytyfyytrtrtfefrrrfufrrrrrfyyyfyftfyttftttfefrrrfufrrrrrfiiuyuyufuuytytyfyytrtrtfefrurrrfiiuyuyufuuytytyfyytrtrtfefrurrrfefrtyutfefrtyutfefrtyutfefrurrrfiiiuiuiuyytfuuuyuyuyttrfyyytytytrrefefrirrr");
            allSongs.add(song);

            song = new Music();
            song.setId("778f354d-fd84-469b-b321-c5f76d721f48");
            song.setName("Sali Mani");
            song.setStringNotes("iopopppfopoiuuufiopopppfopoiuuufyiuytttfrytreeefiaiapoifufytrrueiuuufeytttferrrfr");
            allSongs.add(song);

            song = new Music();
            song.setId("0de7ab8d-edc5-4d18-82c0-333d90eaf289");
            song.setName("Moj e mira e bregut");
            song.setStringNotes("i_i_r_r_iii_rrr_iuufuyyfyttftrrfiuufuyyfyttftrrfyttfuyyfyttftrrfrfrrertffrfrrertffrfrrertfff");
            allSongs.add(song);

            song = new Music();
            song.setId("89481894-7a19-46ba-bb01-0cd6664754ae");
            song.setName("Lulja e Malesise");
            song.setStringNotes("rrtfefyyytttfrrtfefyyyttreeefyyyyuuuytttyyttrrrfrrtfefyyttfrrtfefyytreeefiiiiuuyyufyyytyyttrrrrrfetyfiififufiififufyuuufufifufyftyyytfeftyytfeftyytfeefefrftfyfufyuiifiufufyuyftyyttrrfufrfr");
            allSongs.add(song);

            song = new Music();
            song.setId("0bdf320e-3f4f-485b-ad12-c5de69b72c2b");
            song.setName("Vallja e Kukesit");
            song.setStringNotes("uiuytttrterrrfuiuytttrterrrfeeeweeewterrrfeeeweeewterrrfuiuytttrterrrfuiuytttrterrrfeeeweeewterrrfeeeweeewterrr");
            allSongs.add(song);

            song = new Music();
            song.setId("ec4253e1-f8dd-43ba-907d-2469537d2d53");
            song.setName("Moj Lulije pellumb i bardhe");
            song.setStringNotes("rrrfiiifuuuiuuyftttfuuufyyyuyytfrrrfyyyftttyttrfeeeftttfrrrtrrrfrrrfiirfuuuiuuyftttfuuufyyyuyytfrrrfyyyftttytrrfeeeftttfrrrrrrrfeeeerrtfyyyyyyufyyyyyytfttrrrrrfyyyyyytteeeftttfrrrtrrrfeeeerrtfyyyyyyufyyyyyytfttrrrrrfyyyyyytteeeftttfrrrtrrrfyyuuufufufyyuuufuiiiufuuyfyytttfuuuuyfyytfttrrrfyuuuyyttfyyttyftfrrrrrrrfwewerrr");
            allSongs.add(song);

            song = new Music();
            song.setId("68ff81d3-024d-464d-b9b8-2c2186c342a6");
            song.setName("Oj Kosovë, Nëna Ime");
            song.setStringNotes("ufiiifiyuyyyftfyfuuufuytttttfyfufiiifiuyuyyyftfyfuuufuytytttfufyyyytfttrfrrtfufyyyytfyfyyttrtrfrrrrefrfrertyuufyyyytfttrfrrtfufyyyytfyfyytfrtrfrrrrefr");
            allSongs.add(song);

            song = new Music();
            song.setId("8c13b124-b722-49a7-9e54-d0f22803f26e");
            song.setName("Oj Dora me Kanë");
            song.setStringNotes("uuuu_u_y__t_t_y__t___r____uuuu_u_y__t_t_y__t_ttr");
            allSongs.add(song);

            song = new Music();
            song.setId("1da6be29-8e1d-4c42-8b88-325f50bd74fe");
            song.setName("Melodia 1");
            song.setStringNotes("errtyuueytytrrerrtyuueytytrrerrtyuueytytrreyyttytrrrtrerrrrtrerriiiiuueyuuuytruiiiuueyuuuytrrrtyuueytytrrerrtyuueytytrreyyttytrrrrewerrrre");
            allSongs.add(song);

            song = new Music();
            song.setId("faff94b8-9114-411f-806e-db719e16c16d");
            song.setName("Melodia 2");
            song.setStringNotes("yuuyuuuyyttrfyyyttttrfrrfyuuyuuuyyyttrfyyyttttrfrrfrfrrfyuuyuuuyyyttrfyyyttttrfrrfyuuyuuuyyyttrfyyyttttrfrrfrfrrf");
            allSongs.add(song);

            song = new Music();
            song.setId("b2da8c88-e47a-43d8-a12e-62fbb406a13c");
            song.setName("Melodia 3");
            song.setStringNotes("iuuiuyttuyyuytrryttytrterrttyyuu_iuuiuyttuyyuytrryttytrerrrerre_iuuiuyttuyyuytrryttytrterrttyyuu_iuuiuyttuyyuytrryttytrerrrerre");
            allSongs.add(song);
        }

        return MusicManager.allSongs;
    }

    /**
     * Compares names exactly and case-sensitively; if the stored array fails to parse, it reports
     * false.
     */
    public boolean nameExists(String name) {
        try {
            for (Music music : getSongsFromPrefs()) {
                if (music.getName().equals(name)) {
                    return true;
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Returns the first song whose name matches exactly, or null when none matches or parsing
     * fails.
     */
    public Music getUserSongByName(String name) {
        try {
            for (Music music : getSongsFromPrefs()) {
                if (music.getName().equals(name)) {
                    return music;
                }
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * A song with the same name is removed and the updated song appended, so it moves to the end
     * of the user list; with no match, it is simply appended. Either path uploads through
     * saveSong.
     */
    public boolean updateSongsNotes(Music musicToUpdate) {
        try {
            List<Music> musicList = getSongsFromPrefs();
            for (int i = 0; i < musicList.size(); i++) {
                if (musicList.get(i).getName().equals(musicToUpdate.getName())) {
                    // Index i is valid for deleteSongByIndex because getSongsFromPrefs keeps array
                    // order.
                    if (deleteSongByIndex(i) && saveSong(musicToUpdate.toJSON())) {
                        return true;
                    }
                }
            }

            if (saveSong(musicToUpdate.toJSON())) {
                return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Contains the same twelve ids the built-in songs use, in another order, and is rebuilt on
     * every call.
     */
    private List<String> idsToIgnore() {
        List<String> ignoreIds = new ArrayList<>();
        ignoreIds.add("b94a1ae9-d5cb-4d96-8214-24a0b57def57");
        ignoreIds.add("a918bfc9-6c3d-465a-9983-fb2c622c25d3");
        ignoreIds.add("778f354d-fd84-469b-b321-c5f76d721f48");
        ignoreIds.add("0de7ab8d-edc5-4d18-82c0-333d90eaf289");
        ignoreIds.add("1da6be29-8e1d-4c42-8b88-325f50bd74fe");
        ignoreIds.add("faff94b8-9114-411f-806e-db719e16c16d");
        ignoreIds.add("68ff81d3-024d-464d-b9b8-2c2186c342a6");
        ignoreIds.add("8c13b124-b722-49a7-9e54-d0f22803f26e");
        ignoreIds.add("b2da8c88-e47a-43d8-a12e-62fbb406a13c");
        ignoreIds.add("ec4253e1-f8dd-43ba-907d-2469537d2d53");
        ignoreIds.add("0bdf320e-3f4f-485b-ad12-c5de69b72c2b");
        ignoreIds.add("89481894-7a19-46ba-bb01-0cd6664754ae");

        return ignoreIds;
    }

    /**
     * Builds its own MusicManager from the context so it can be called without an instance. A
     * stored entry that is not an object throws instead of being skipped.
     */
    public static List<Music> songsToSend(Context context) throws Exception {
        MusicManager musicManager = new MusicManager(context);

        JSONArray jSongs = musicManager.allJSONSongs();
        List<Music> songs = new ArrayList<>();
        for (int i = 0; i < jSongs.length(); i++) {
            Music music = new Music(jSongs.getJSONObject(i));

            // Keeps stored order and drops songs whose id is one of the built-in ids.
            if (!musicManager.idsToIgnore().contains(music.getId())) {
                songs.add(music);
            }
        }
        return songs;
    }

}
