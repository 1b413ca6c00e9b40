/*
 * Reads the assets once, in the constructor: the language list first, since its codes name the
 * text files, then every text file and the campaign rooms, so a missing asset or bad field makes
 * construction throw. After that, text() and rtl() answer for the code held in language, which
 * systemLanguage() suggests and language(String) sets. The static half converts rooms and the
 * current turn to JSON and back: roomJSON and room share their keys, and sessionJSON writes what
 * restore reads.
 */
package com.zenroto.startrail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's data from the assets: the texts of each language (Languages.json lists them, Text/code.json holds them)
 * and the 30 campaign rooms (Campaign.json); also the JSON form of rooms and turns that saves use.
 */
class GameData {
    /**
     * texts is keyed by language code, and text() falls back to its "en" entry; language starts as
     * "en" before any choice is made.
     */
    final Context context; final JSONArray languages; final Map<String, JSONObject> texts=new HashMap<>(); final List<GameCore.Room> campaign=new ArrayList<>(); String language="en";
    GameData(Context context) throws Exception { this.context=context; languages=new JSONArray(read("Languages.json"));
        // An entry with code "ar" loads Text/ar.json; an entry lacking "code" throws from
        // getString.
        for(int i=0;i<languages.length();i++){ String code=languages.getJSONObject(i).getString("code"); texts.put(code,new JSONObject(read("Text/"+code+".json"))); }
        // Rooms keep the array's order, so the i-th entry becomes campaign.get(i).
        JSONArray rooms=new JSONArray(read("Campaign.json")); for(int i=0;i<rooms.length();i++) campaign.add(room(rooms.getJSONObject(i))); }
    /**
     * Collects every chunk before decoding, so a UTF-8 character split across two 8192-byte reads
     * still decodes whole; the stream is closed even when a read throws.
     */
    String read(String name) throws Exception { try(InputStream in=context.getAssets().open(name)){ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[8192]; for(int n;(n=in.read(b))>0;) out.write(b,0,n); return new String(out.toByteArray(),StandardCharsets.UTF_8); } }

    String systemLanguage(){ String code=Locale.getDefault().getLanguage(); return texts.containsKey(code)?code:"en"; }
    /**
     * Any code without loaded texts, such as "xx", falls back to "en".
     */
    void language(String code){ language=texts.containsKey(code)?code:"en"; }
    JSONArray languages(){ return languages; }
    /**
     * Looks the current code up in the language list; a code not listed, or an entry without
     * "rtl", gives false.
     */
    boolean rtl(){ for(int i=0;i<languages.length();i++){ JSONObject o=languages.optJSONObject(i); if(o.optString("code").equals(language)) return o.optBoolean("rtl"); } return false; }
    /** Arguments come in name, value pairs; each fills the placeholder {name}. */
    String text(String key, Object... args){ String s=texts.get(language).optString(key,texts.get("en").optString(key,key)); for(int i=0;i+1<args.length;i+=2) s=s.replace("{"+args[i]+"}",String.valueOf(args[i+1])); return s; }

    static JSONArray array(Set<Integer> cells){ return new JSONArray(GameCore.sorted(cells)); }
    /**
     * Appends to whatever into already holds; a non-integer element throws.
     */
    static void ints(JSONArray a, Collection<Integer> into) throws Exception { for(int i=0;i<a.length();i++) into.add(a.getInt(i)); }
    /**
     * Cell sets go out through array(), while patrol and solution keep their list order; every key
     * written here must also be read in room().
     */
    static JSONObject roomJSON(GameCore.Room r) throws Exception { return new JSONObject().put("chapter",r.chapter).put("chamber",r.chamber).put("width",r.width).put("height",r.height).put("floor",array(r.floor)).put("puzzle",array(r.puzzle)).put("crates",array(r.crates)).put("plates",array(r.plates))
        .put("start",r.start).put("key",r.key).put("relics",array(r.relics)).put("patrol",new JSONArray(r.patrol)).put("exit",r.exit).put("solution",new JSONArray(r.solution)).put("parPushes",r.parPushes).put("seed",r.seed); }
    /**
     * Every key is required: a missing one throws, which makes the GameData constructor fail on a
     * bad campaign entry.
     */
    static GameCore.Room room(JSONObject o) throws Exception { GameCore.Room r=new GameCore.Room(); r.chapter=o.getInt("chapter"); r.chamber=o.getInt("chamber"); r.width=o.getInt("width"); r.height=o.getInt("height"); ints(o.getJSONArray("floor"),r.floor); ints(o.getJSONArray("puzzle"),r.puzzle); ints(o.getJSONArray("crates"),r.crates); ints(o.getJSONArray("plates"),r.plates);
        r.start=o.getInt("start"); r.key=o.getInt("key"); ints(o.getJSONArray("relics"),r.relics); ints(o.getJSONArray("patrol"),r.patrol); r.exit=o.getInt("exit"); ints(o.getJSONArray("solution"),r.solution); r.parPushes=o.getInt("parPushes"); r.seed=o.getLong("seed"); return r; }
    /**
     * Only the turn is written, not the room, so restore needs a session already built on the same
     * room; won and caught are kept so restore can refuse an ended turn.
     */
    static JSONObject sessionJSON(GameCore.Session s) throws Exception { GameCore.Turn t=s.turn; return new JSONObject().put("crates",array(t.crates)).put("player",t.player).put("steps",t.steps).put("pushes",t.pushes).put("tick",t.tick).put("hasKey",t.hasKey).put("relics",array(t.relics)).put("caught",t.caught).put("won",t.won); }
    /** Puts a saved turn back; empty or unreadable input, or a turn that has already ended, leaves the session fresh. */
    static void restore(GameCore.Session s, String raw){ try{ JSONObject o=new JSONObject(raw); if(o.optBoolean("won")||o.optBoolean("caught")) return; GameCore.Turn t=new GameCore.Turn(); ints(o.getJSONArray("crates"),t.crates); t.player=o.getInt("player"); t.steps=o.getInt("steps"); t.pushes=o.getInt("pushes"); t.tick=o.getInt("tick"); t.hasKey=o.getBoolean("hasKey"); ints(o.getJSONArray("relics"),t.relics); s.turn=t; }catch(Exception ignored){} }
}
