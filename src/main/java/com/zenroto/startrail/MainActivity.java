/*
 * Runs the whole game UI in one activity. It loads texts and the campaign through GameData,
 * restores saved progress from SharedPreferences, and switches between a home screen, a game
 * screen and an endless-generation screen by rebuilding the view tree through setup(). Input from
 * buttons, keys and swipes goes through act(), which advances the GameCore.Session and then calls
 * refresh() to redraw, save the turn and check for a win or a capture. Endless generation and
 * hints run on one background worker; each job captures generationToken, and its result is dropped
 * on the UI thread if the token has changed or the activity was destroyed.
 */
package com.zenroto.startrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int INK = Color.rgb(9, 18, 28), CARD = Color.rgb(20, 36, 46), GOLD = Color.rgb(245, 195, 110), MINT = Color.rgb(122, 226, 195), MUTED = Color.rgb(161, 179, 188);
    GameData data; SharedPreferences prefs; GameCore.Session game; BoardView board; TextView stats, status;
    /**
     * completed holds cleared campaign indices 0..29 and unlocked is the highest playable index.
     * selected is the open campaign index, or the stage while in endless mode, and -1 when no room
     * is open. stage and nonce together pick the seed of the current endless room.
     */
    LinearLayout root; final Set<Integer> completed = new HashSet<>(); int unlocked, selected = -1, stage, nonce; boolean endless;
    /**
     * busy blocks moves, undo, restart and hints while a job runs. generationToken is bumped by
     * every new job and every cancellation, so a stale callback can tell it is stale. resultDialog
     * keeps a second result dialog from stacking over one that is still showing.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(); Future<?> pending; boolean busy, destroyed; int generationToken; AlertDialog resultDialog;
    /**
     * Forwards to data.text; callers pass name/value pairs after the key, e.g.
     * t("game.steps","count",n).
     */
    String t(String k, Object... a) { return data.text(k, a); }
    /**
     * Converts dp to pixels and rounds, e.g. at density 2.0, dp(24) gives 48.
     */
    int dp(float v){ return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle b){ super.onCreate(b);
        // On API 33 and later, back gestures reach navigateBack through this callback; older
        // versions reach it through onBackPressed.
        if(Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        prefs = getSharedPreferences("startrail.v1", MODE_PRIVATE);
        // A saved language wins over the system one. If loading fails, a plain error text is shown
        // and the method returns before any progress is restored or any screen is built.
        try { data = new GameData(this); data.language(prefs.getString("language", data.systemLanguage())); }
        catch(Exception e){ TextView t=new TextView(this); t.setText(R.string.load_error); t.setTextColor(Color.WHITE); t.setPadding(32,64,32,32); t.setBackgroundColor(INK); setContentView(t); return; }
        // Clamped to 0..29, so a bad stored value can neither go negative nor unlock past the last
        // chamber.
        unlocked = Math.min(29, Math.max(0, prefs.getInt("unlocked", 0)));
        stage = Math.max(0, prefs.getInt("endless.stage", 0)); nonce = Math.max(0, prefs.getInt("endless.nonce", 0));
        // Entries that fail to parse or fall outside 0..29 are skipped, so a damaged list only
        // loses those entries.
        for(String v : prefs.getString("completed", "").split(",")) try { int i = Integer.parseInt(v); if(i >= 0 && i < 30) completed.add(i); } catch(Exception ignored){}
        int r = prefs.getInt("selected", -1); boolean savedEndless = prefs.getBoolean("isEndless", false);
        // Endless is resumed only if it was open last and at least six chambers are cleared.
        // Otherwise a saved campaign index is reopened if it is still unlocked, and the home
        // screen is the fallback.
        if(r >= 0 && savedEndless && completed.size() >= 6) openEndless(); else if(r >= 0 && r <= unlocked) openRoom(r); else home();
    }

    /**
     * Background with the corner radius given in dp.
     */
    GradientDrawable bg(int c, int r){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d; }
    TextView text(String s, int sp, int color){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); v.setFontFeatureSettings("kern"); return v; }
    /**
     * Each screen starts here: the old content is replaced by a fresh root, so views from the
     * previous screen, board and stats included, are no longer shown. The layout direction follows
     * data.rtl().
     */
    void setup(){ root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(INK); root.setLayoutDirection(data.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); root.setPadding(dp(20), dp(12), dp(20), dp(12));
        // Padding is the base margin plus the system-bar and cutout insets, which keeps content
        // clear of them. API 30 and later use the Insets API; older versions use the per-side
        // getters. The insets are returned unconsumed.
        if(Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((v,i) -> { Insets in=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(dp(20)+in.left, dp(12)+in.top, dp(20)+in.right, dp(12)+in.bottom); return i; });
        else root.setOnApplyWindowInsetsListener((v,i) -> { v.setPadding(dp(20)+i.getSystemWindowInsetLeft(), dp(12)+i.getSystemWindowInsetTop(), dp(20)+i.getSystemWindowInsetRight(), dp(12)+i.getSystemWindowInsetBottom()); return i; });
        // Asks for insets again so the listener runs for the newly attached root.
        setContentView(root); root.requestApplyInsets(); }
    /**
     * Primary buttons get dark text on gold and others white text on the card colour. The height
     * floor is 48dp.
     */
    Button button(String s, boolean primary, Runnable r){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(14); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setPadding(dp(10),dp(8),dp(10),dp(8)); b.setTextColor(primary ? INK : Color.WHITE); b.setBackground(bg(primary ? GOLD : CARD, 14)); b.setOnClickListener(v->r.run()); return b; }
    void gap(LinearLayout p,int h){ p.addView(new View(this), new LinearLayout.LayoutParams(1,dp(h))); }
    LinearLayout row(){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * Weight 1 with zero width gives each child an equal share of the row. A plain View, checked
     * by exact class, is a blank spacer with nothing to wrap, so it gets a fixed 48dp height.
     */
    void weighted(LinearLayout row, View v){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0, v.getClass()==View.class ? dp(48) : LinearLayout.LayoutParams.WRAP_CONTENT,1f); p.setMargins(dp(3),dp(3),dp(3),dp(3)); row.addView(v,p); }
    /**
     * The key comes from the zero-based chapter, e.g. chapter 0 gives "chapter.01.title".
     */
    String title(int i){ return t(String.format(Locale.ROOT,"chapter.%02d.title", data.campaign.get(i).chapter+1)); }

    /**
     * Cancels any job and saves the session before clearing it, then records in prefs that no room
     * is open, so the next launch lands here.
     */
    void home(){ cancelWork(); save(); game=null; selected=-1; endless=false; prefs.edit().putInt("selected",-1).putBoolean("isEndless",false).apply(); setup();
        ScrollView sc=new ScrollView(this); sc.setFillViewport(true); root.addView(sc,new LinearLayout.LayoutParams(-1,-1));
        LinearLayout page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); sc.addView(page);
        // The hero is 340dp tall on screens wider than 600dp and 300dp otherwise.
        FrameLayout hero=new FrameLayout(this); hero.setBackground(bg(CARD,24)); hero.setClipToOutline(true); boolean wideHero=getResources().getConfiguration().screenWidthDp>600; page.addView(hero,new LinearLayout.LayoutParams(-1, dp(wideHero?340:300)));
        // If the artwork can't be opened or decoded, the image stays empty and the screen still
        // builds.
        ImageView art=new ImageView(this); try(InputStream in=getAssets().open("Artwork/Observatory.png")){ art.setImageBitmap(BitmapFactory.decodeStream(in)); } catch(Exception ignored){}
        art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); hero.addView(art,new FrameLayout.LayoutParams(-1,-1));
        View shade=new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x4409121c,INK})); hero.addView(shade,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout heroText=new LinearLayout(this); heroText.setOrientation(LinearLayout.VERTICAL); heroText.setPadding(dp(22),dp(22),dp(22),dp(18)); hero.addView(heroText,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        heroText.addView(text("S T A R   T R A I L",11,GOLD)); gap(heroText,12);
        TextView heroTitle=text(t("ui.a_sky_waiting_to_be_relit"),31,Color.WHITE); heroTitle.setTypeface(null, Typeface.BOLD); heroText.addView(heroTitle); gap(heroText,10);
        heroText.addView(text(t("ui.10_chapters_30_chambers_one_journey_home"),12,MUTED)); gap(heroText,18);
        // Opens the highest unlocked chamber.
        heroText.addView(button(t(unlocked==0?"home.start":"home.continue"),true,()->openRoom(unlocked)));
        gap(page,22); LinearLayout journeyHeader=row(); TextView journey=text(t("ui.your_journey"),21,Color.WHITE); journey.setTypeface(null,Typeface.BOLD); weighted(journeyHeader,journey); journeyHeader.addView(text(completed.size()+" / 30",15,GOLD)); page.addView(journeyHeader); gap(page,12);
        // Endless unlocks at six cleared chambers, the same threshold that onCreate and
        // openEndless check.
        Button endlessButton=button(t("endless.title")+"  ∞",false,this::openEndless); endlessButton.setEnabled(completed.size()>=6); endlessButton.setAlpha(completed.size()>=6?1f:.5f); page.addView(endlessButton); if(completed.size()<6){gap(page,6); page.addView(text(androidText("endlessLocked"),12,MUTED));} gap(page,18);
        int columns=getResources().getConfiguration().screenWidthDp>=600?3:2;
        // With either 2 or 3 columns, 30 divides evenly, so every row is full.
        for(int start=0;start<30;start+=columns){ LinearLayout cards=row(); for(int c=0;c<columns&&start+c<30;c++){ int index=start+c; GameCore.Room room=data.campaign.get(index);
            // A label reads number, mark, then title and chamber: ✦ means cleared, ◇ means locked,
            // and a blank means open but not cleared. E.g. a cleared index 4 whose chamber field
            // is 1 reads "05   ✦" then "<title> · 2". Locked cards are disabled and drawn at half
            // opacity.
            Button button=button(String.format(Locale.ROOT,"%02d   %s\n%s · %d",index+1,completed.contains(index)?"✦":index>unlocked?"◇":"",title(index),room.chamber+1),false,()->openRoom(index)); button.setMinHeight(dp(94)); button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); button.setEnabled(index<=unlocked); button.setAlpha(index<=unlocked?1f:.5f); weighted(cards,button); }
            page.addView(cards); gap(page,4); }
        gap(page,20); page.addView(text(t("ui.push_crates_onto_plates_and_find_the"),14,MUTED)); gap(page,20); page.addView(button(t("ui.language")+" · "+languageName(),false,this::chooseLanguage)); gap(page,10); page.addView(button(t("ui.privacy_support"),false,this::privacy)); gap(page,10); page.addView(text("Star Trail · Android 1.0.0",11,MUTED)); }
    /**
     * Reads and parses the file on every call. It looks the key up in the current language and
     * falls back to the "en" entry if that language or key is missing. Any failure, including a
     * missing English key, returns the key itself.
     */
    String androidText(String key){ try{ JSONObject o=new JSONObject(data.read("AndroidStrings.json")); JSONObject lang=o.optJSONObject(data.language); String fallback=o.getJSONObject("en").getString(key); return lang==null?fallback:lang.optString(key,fallback);}catch(Exception ex){return key;}}
    /**
     * Returns the display name whose code matches the current language, or the raw code if none
     * matches.
     */
    String languageName(){ JSONArray arr=data.languages(); for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i); if(o.optString("code").equals(data.language))return o.optString("name");} return data.language; }
    /**
     * Picking a language saves its code and rebuilds home, so every text is fetched again in the
     * new language.
     */
    void chooseLanguage(){ JSONArray arr=data.languages(); String[] names=new String[arr.length()]; for(int i=0;i<names.length;i++)names[i]=arr.optJSONObject(i).optString("name"); new AlertDialog.Builder(this).setTitle(t("ui.language")).setItems(names,(d,i)->{try{data.language(arr.getJSONObject(i).getString("code")); prefs.edit().putString("language",data.language).apply(); home();}catch(Exception ignored){}}).show(); }
    /**
     * Both action buttons hand their URI to link().
     */
    void privacy(){ new AlertDialog.Builder(this).setTitle(t("ui.privacy_support")).setMessage(t("ui.fully_offline_no_account_ads_purchases_or")+"\n\nhelp@startrail.example").setPositiveButton(t("ui.privacy_policy"),(d,i)->link("https://startrail.example/privacy.html")).setNeutralButton("help@startrail.example",(d,i)->link("mailto:help@startrail.example")).setNegativeButton(t("ui.back"),null).show(); }
    /**
     * If no app can handle the URI, a toast is shown instead of letting the exception escape.
     */
    void link(String url){ try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch(ActivityNotFoundException ex){ Toast.makeText(this,androidText("noHandler"),Toast.LENGTH_LONG).show(); } }

    /**
     * Rejects any index past unlocked or outside 0..29. The saved turn for this room is restored
     * from "room.<index>", and save() runs at once so selected and isEndless are recorded.
     */
    void openRoom(int index){ if(index<0||index>unlocked||index>=30)return; cancelWork(); selected=index; endless=false; game=new GameCore.Session(data.campaign.get(index)); GameData.restore(game,prefs.getString("room."+index,"")); gameScreen(); save(); }
    // a saved endless room is reused only if it was generated with the current stage and retry seed
    void openEndless(){ if(completed.size()<6)return; cancelWork(); endless=true; selected=stage; try{ String raw=prefs.getString("endless.room",""); GameCore.Room room=GameData.room(new JSONObject(raw)); if(room.seed==GameCore.seed(stage)+nonce*1000003L){game=new GameCore.Session(room); GameData.restore(game,prefs.getString("endless.turn","")); gameScreen(); save(); return;} }catch(Exception ignored){}
        // Reached when there is no saved room or it doesn't match the seed. busy blocks input
        // during generation. Back goes to home(), whose cancelWork bumps the token so this job's
        // result is ignored.
        setup(); busy=true; int token=++generationToken; root.setGravity(Gravity.CENTER); root.addView(new ProgressBar(this)); gap(root,20); root.addView(text(t("endless.generating"),20,Color.WHITE)); gap(root,12); TextView sub=text(t("endless.validation"),14,MUTED); sub.setGravity(Gravity.CENTER); root.addView(sub); gap(root,20); root.addView(button(t("ui.back"),false,this::home));
        // The retry nonce shifts the stage seed, e.g. nonce 2 adds 2000006. The stage is copied to
        // a local so later changes don't affect the running job.
        int desiredStage=stage; long seed=GameCore.seed(desiredStage)+nonce*1000003L;
        // Generation runs on the worker and only the UI callback touches views. A null result
        // means generation failed: the player is sent home and offered a retry, which bumps and
        // saves nonce so openEndless rejects any saved room and generates with a new seed.
        pending=worker.submit(()->{ GameCore.Room result=GameCore.generate(desiredStage,seed); runOnUiThread(()->{ if(destroyed||token!=generationToken)return; busy=false; if(result==null){ home(); new AlertDialog.Builder(this).setTitle(t("endless.retry_title")).setMessage(t("endless.retry_message")).setPositiveButton(t("endless.retry"),(d,i)->{nonce++; prefs.edit().putInt("endless.nonce",nonce).apply(); openEndless();}).setNegativeButton(t("ui.back"),null).show(); return;}
            // The new room is saved and any old endless turn removed, so a turn from a different
            // room is never restored onto it.
            try{prefs.edit().putString("endless.room",GameData.roomJSON(result).toString()).remove("endless.turn").apply();}catch(Exception ignored){} game=new GameCore.Session(result); endless=true; selected=stage; gameScreen(); save(); }); }); }

    /**
     * Top bar: a back button to the journey, the brand text, and a 48dp help button.
     */
    void gameScreen(){ setup(); root.setGravity(Gravity.TOP); LinearLayout top=row(); weighted(top,button("‹ "+t("ui.journey"),false,this::home)); TextView brand=text("S T A R   T R A I L",10,GOLD); brand.setGravity(Gravity.CENTER); weighted(top,brand); Button help=button("?",false,this::help); help.setContentDescription(t("ui.how_to_play")); top.addView(help,new LinearLayout.LayoutParams(dp(48),dp(48))); root.addView(top); gap(root,8);
        // The layout counts as landscape when the width in dp exceeds the height. panel is the
        // root in portrait and a side column otherwise. A new BoardView replaces the old one.
        boolean landscape=getResources().getConfiguration().screenWidthDp>getResources().getConfiguration().screenHeightDp; LinearLayout panel=root; board=new BoardView();
        // In landscape the board takes the remaining width and the controls sit in a scrollable
        // 280dp column.
        if(landscape){ LinearLayout main=row(); main.setGravity(Gravity.TOP); root.addView(main,new LinearLayout.LayoutParams(-1,0,1)); main.addView(board,new LinearLayout.LayoutParams(0,-1,1)); ScrollView scroll=new ScrollView(this); main.addView(scroll,new LinearLayout.LayoutParams(dp(280),-1)); panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(12),0,0,0); scroll.addView(panel); }
        // Endless titles show stage+1, campaign titles selected+1 with the chapter title. stats is
        // assigned here because refresh() writes to it.
        TextView title=text(endless?t("endless.challenge","number",stage+1):String.format(Locale.ROOT,"%02d  %s",selected+1,title(selected)),landscape?18:22,Color.WHITE); title.setTypeface(null,Typeface.BOLD); panel.addView(title); panel.addView(stats=text("",12,GOLD)); gap(panel,5); TextView story=text(endless?t("endless.instructions"):t(String.format(Locale.ROOT,"chapter.%02d.story",game.room.chapter+1)),12,MUTED); story.setMaxLines(2); panel.addView(story);
        // In portrait the board goes between the story and the status line and takes the remaining
        // height.
        if(!landscape) root.addView(board,new LinearLayout.LayoutParams(-1,0,1)); else gap(panel,8); status=text("",12,MUTED); status.setMaxLines(2); status.setPadding(dp(10),dp(8),dp(10),dp(8)); status.setBackground(bg(CARD,10)); panel.addView(status); gap(panel,8);
        // The pad is a 3x3 grid with blank corners. Direction codes are 0 up, 1 right, 2 down, 3
        // left, and 4 waits a turn. The closing refresh fills in stats and status and saves the
        // session.
        LinearLayout ctl=row(); LinearLayout quick=new LinearLayout(this); quick.setOrientation(LinearLayout.VERTICAL); quick.addView(button(t("ui.undo"),false,()->{if(!busy){game.undo();refresh();}})); gap(quick,4); quick.addView(button(t("ui.restart"),false,this::restart)); gap(quick,4); quick.addView(button(t("ui.hint"),false,this::hint)); weighted(ctl,quick); LinearLayout pad=new LinearLayout(this); pad.setOrientation(LinearLayout.VERTICAL); LinearLayout line=row(); weighted(line,new View(this)); weighted(line,direction("↑",0)); weighted(line,new View(this)); pad.addView(line); line=row(); weighted(line,direction("←",3)); Button wait=button("•",false,()->act(4)); wait.setContentDescription(t("ui.wait_one_turn")); weighted(line,wait); weighted(line,direction("→",1)); pad.addView(line); line=row(); weighted(line,new View(this)); weighted(line,direction("↓",2)); weighted(line,new View(this)); pad.addView(line); ctl.addView(pad,new LinearLayout.LayoutParams(dp(162),-2)); panel.addView(ctl); refresh(); }
    /**
     * d indexes the label keys in the same up, right, down, left order as the direction codes.
     */
    Button direction(String s,int d){ Button b=button(s,false,()->act(d)); b.setContentDescription(t(new String[]{"ui.up","ui.right","ui.down","ui.left"}[d])); return b; }
    /**
     * Counts crates standing on plates for the stats line. E.g. two of three plates covered shows
     * "2/3".
     */
    void refresh(){ if(game==null)return; int onPlate=0; for(int c:game.turn.crates) if(game.room.plates.contains(c)) onPlate++;
        stats.setText(t("game.steps","count",game.turn.steps)+"  ·  "+t("game.pushes","count",game.turn.pushes)+"  ·  ✦ "+game.turn.relics.size()+"/"+game.room.relics.size()+"  ·  "+onPlate+"/"+game.room.plates.size());
        // The blocked message takes priority, then the open-gate message, then the default
        // instruction.
        status.setText(t(game.blocked?"ui.blocked_crates_can_be_pushed_not_pulled":game.gateOpen()?"ui.the_gate_is_open_take_the_passage":"ui.push_every_lantern_crate_onto_a_gold"));
        // Position is shown 1-based, and the session is saved on every refresh. A campaign win
        // marks the chamber cleared and unlocks the next one, capped at 29, so winning index 29
        // leaves unlocked at 29. Endless wins leave campaign progress untouched.
        board.setContentDescription(t("game.position","row",GameCore.y(game.turn.player)+1,"column",GameCore.x(game.turn.player)+1)); board.invalidate(); save(); if(game.turn.won){if(!endless){completed.add(selected); unlocked=Math.max(unlocked,Math.min(29,selected+1)); saveProgress();} terminal(true);} else if(game.turn.caught) terminal(false); }
    /**
     * Returns early while a result dialog is showing, so repeated refreshes don't stack dialogs. A
     * win offers the next chamber and a capture offers undo. The negative button and back-cancel
     * both go home, and touches outside don't dismiss the dialog.
     */
    void terminal(boolean won){ if(resultDialog!=null&&resultDialog.isShowing())return; AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(t(won?"ui.one_more_light_restored":"ui.the_keeper_saw_you")); b.setMessage(won?t("game.result","steps",game.turn.steps,"pushes",game.turn.pushes,"found",game.turn.relics.size(),"total",game.room.relics.size()):t("ui.undo_a_turn_or_restart_waiting_changes")); b.setPositiveButton(t(won?"ui.next_chamber":"ui.undo_this_turn"),(ignored,which)->{resultDialog=null;if(won)advance();else{game.undo();refresh();}}).setNegativeButton(t("ui.journey"),(ignored,which)->{resultDialog=null;home();}); resultDialog=b.create(); resultDialog.setCanceledOnTouchOutside(false); resultDialog.setOnCancelListener(ignored->{resultDialog=null;home();}); resultDialog.show(); }
    /**
     * In endless mode the stage goes up, the nonce resets, and the saved room and turn are
     * removed, so openEndless must generate a fresh room. In the campaign the last chamber, index
     * 29, returns home.
     */
    void advance(){ if(endless){stage++; nonce=0; prefs.edit().putInt("endless.stage",stage).putInt("endless.nonce",0).remove("endless.room").remove("endless.turn").apply(); game=null; openEndless(); return;} if(selected<29)openRoom(selected+1); else home(); }
    /**
     * Ignored with no session or while a job runs. Code 4 waits; any other code is passed to
     * move().
     */
    void act(int d){ if(game==null||busy)return; if(d==4)game.waitTurn(); else game.move(d); refresh(); }
    /**
     * After confirmation a fresh session is built on the same room, and refresh() saves it over
     * the stored turn.
     */
    void restart(){ if(game==null||busy)return; new AlertDialog.Builder(this).setTitle(t("ui.restart_this_chamber")).setPositiveButton(t("ui.restart"),(d,i)->{game=new GameCore.Session(game.room); refresh();}).setNegativeButton(t("ui.back"),null).show(); }
    /**
     * The search runs on a copy, so it can't change the live session, and busy holds input until
     * it finishes. h is a direction 0..3, or null when no solution was found within the budget.
     * The result is dropped if the token changed or no session is open.
     */
    void hint(){ if(game==null||busy)return; busy=true; GameCore.Session copy=game.copy(); int token=++generationToken; status.setText(t("ui.hint")+"…"); pending=worker.submit(()->{ Integer h=copy.hint(); runOnUiThread(()->{ if(destroyed||token!=generationToken||game==null)return; busy=false; status.setText(h==null?t("ui.no_solution_found_within_the_search_budget"):t(new String[]{"game.hint.up","game.hint.right","game.hint.down","game.hint.left"}[h])); }); }); }
    /**
     * Joins the five help texts with a blank line between them.
     */
    void help(){ String[] keys={"ui.walk_into_a_crate_to_push_it","ui.walk_over_a_key_to_collect_it","ui.it_advances_when_you_move_or_wait","ui.each_chamber_has_three_stardust_shards_they","ui.undo_restores_crates_keys_and_patrols_hints"}; StringBuilder b=new StringBuilder(); for(String k:keys)b.append(t(k)).append("\n\n"); new AlertDialog.Builder(this).setTitle(t("ui.how_to_play")).setMessage(b).setPositiveButton(t("ui.got_it_continue"),null).show(); }

    /**
     * Stores the completed set sorted, e.g. {4,0,2} becomes "0,2,4", the format onCreate parses
     * back.
     */
    void saveProgress(){ List<Integer> values=new ArrayList<>(completed); Collections.sort(values); StringJoiner j=new StringJoiner(","); for(int v:values)j.add(String.valueOf(v)); prefs.edit().putInt("unlocked",unlocked).putString("completed",j.toString()).apply(); }
    /**
     * Writes the turn under "endless.turn" or "room.<selected>", plus the selected and isEndless
     * values onCreate uses to resume. Does nothing before prefs is set or with no session;
     * serialization errors are ignored.
     */
    void save(){ if(prefs==null||game==null)return; try{ prefs.edit().putString(endless?"endless.turn":"room."+selected,GameData.sessionJSON(game).toString()).putInt("selected",selected).putBoolean("isEndless",endless).apply(); }catch(Exception ignored){} }
    /**
     * The token is bumped first so a callback already queued on the UI thread sees the mismatch
     * and returns. cancel(true) also interrupts a running job.
     */
    void cancelWork(){ generationToken++; if(pending!=null)pending.cancel(true); pending=null; busy=false; }
    /**
     * Saves on pause so the latest turn survives if the process is killed.
     */
    @Override protected void onPause(){ save(); super.onPause(); }
    /**
     * destroyed stops queued callbacks from touching views, and shutdownNow stops the worker.
     */
    @Override protected void onDestroy(){ destroyed=true; cancelWork(); worker.shutdownNow(); super.onDestroy(); }
    @Override public void onBackPressed(){ navigateBack(); }
    /**
     * Exits only from the idle home screen. A game, or a running generation, returns to home
     * instead.
     */
    void navigateBack(){ if(game==null&&!busy) finish(); else home(); }

    /**
     * Arrow keys and W/D/S/A map to directions 0..3, space waits, and Z undoes unless busy.
     * Handled key presses return true; everything else goes to the default dispatch. BoardView
     * draws the session and turns swipes into moves.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ if(game!=null&&e.getAction()==KeyEvent.ACTION_DOWN){ int n=e.getKeyCode(),d=n==KeyEvent.KEYCODE_DPAD_UP||n==KeyEvent.KEYCODE_W?0:n==KeyEvent.KEYCODE_DPAD_RIGHT||n==KeyEvent.KEYCODE_D?1:n==KeyEvent.KEYCODE_DPAD_DOWN||n==KeyEvent.KEYCODE_S?2:n==KeyEvent.KEYCODE_DPAD_LEFT||n==KeyEvent.KEYCODE_A?3:n==KeyEvent.KEYCODE_SPACE?4:-1; if(d>=0){act(d);return true;} if(n==KeyEvent.KEYCODE_Z&&!busy){game.undo();refresh();return true;} } return super.dispatchKeyEvent(e);}    class BoardView extends View { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final Path shape=new Path(); float dx,dy;
        /**
         * Focusable and exposed to accessibility, so screen readers announce the position text
         * that refresh() sets as its description.
         */
        BoardView(){ super(MainActivity.this); setFocusable(true); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); }
        /**
         * Clears any shader so the paint draws a solid fill.
         */
        void fill(int c){ p.setShader(null); p.setColor(c); p.setStyle(Paint.Style.FILL); }
        /**
         * x,y,w,h go to drawRoundRect as left, top, right and bottom, so w and h are edges, not
         * sizes.
         */
        void rect(Canvas c,float x,float y,float w,float h,int color,float r){ fill(color); c.drawRoundRect(x,y,w,h,r,r,p); }
        // four-pointed sparkle: tips at distance r, inner corners at 0.3r
        void star(Canvas c,float x,float y,float r,int color){ fill(color); shape.reset(); float k=r*.3f; shape.moveTo(x,y-r); shape.lineTo(x+k,y-k); shape.lineTo(x+r,y); shape.lineTo(x+k,y+k); shape.lineTo(x,y+r); shape.lineTo(x-k,y+k); shape.lineTo(x-r,y); shape.lineTo(x-k,y-k); shape.close(); c.drawPath(shape,p); }
        /**
         * The tile is the largest square that fits the grid inside a 12dp margin, and the grid is
         * centred. E.g. a 500x400 px view at density 1 with a 10x8 room gives min(48.8, 48.5) =
         * 48.5, so left 7.5 and top 6. Nothing is drawn until the view has a size. The danger set
         * is computed once per frame.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); if(game==null)return; GameCore.Room room=game.room; float tile=Math.min((getWidth()-dp(12))/(float)room.width,(getHeight()-dp(12))/(float)room.height); if(tile<=0)return; float left=(getWidth()-room.width*tile)/2,top=(getHeight()-room.height*tile)/2; c.save(); c.translate(left,top); Set<Integer> shadow=game.danger();
            // A non-floor cell is drawn as a wall only if a neighbour via DELTA is floor; other
            // cells are skipped. Floors alternate shades by the parity of x+y. Layers paint in
            // order over each other: danger tint, plate ring, exit (mint once the gate is open),
            // uncollected shard, uncollected key, crate (mint on a plate), guard, player.
            for(int y=0;y<room.height;y++)for(int x=0;x<room.width;x++){int cell=GameCore.cell(x,y); boolean floor=room.floor.contains(cell); boolean wall=false; for(int d:GameCore.DELTA) if(room.floor.contains(cell+d)) wall=true; if(!floor&&!wall)continue; float l=x*tile,t=y*tile; rect(c,l+1,t+1,l+tile-1,t+tile-1,floor?((x+y)%2==0?0xff263d49:0xff213642):0xff101e29,tile*.12f); if(!floor){rect(c,l+2,t+2,l+tile-2,t+tile*.2f,0xff20313c,tile*.06f); continue;} if(shadow.contains(cell))rect(c,l+2,t+2,l+tile-2,t+tile-2,0x776d3340,tile*.12f); float cx=l+tile/2,cy=t+tile/2; if(room.plates.contains(cell)){fill(GOLD); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1,tile*.05f)); c.drawCircle(cx,cy,tile*.30f,p); p.setStyle(Paint.Style.FILL);} if(cell==room.exit){rect(c,l+tile*.20f,t+tile*.12f,l+tile*.80f,t+tile*.88f,game.gateOpen()?MINT:0xff68563d,tile*.1f); rect(c,l+tile*.32f,t+tile*.26f,l+tile*.68f,t+tile*.85f,INK,tile*.06f);} if(room.relics.contains(cell)&&!game.turn.relics.contains(cell))star(c,cx,cy,tile*.20f,GOLD); if(cell==room.key&&!game.turn.hasKey){fill(GOLD); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(tile*.08f); c.drawCircle(cx-tile*.10f,cy-tile*.10f,tile*.12f,p); c.drawLine(cx,cy,cx+tile*.18f,cy+tile*.20f,p); c.drawLine(cx+tile*.10f,cy+tile*.12f,cx+tile*.18f,cy+tile*.06f,p); p.setStyle(Paint.Style.FILL);} if(game.turn.crates.contains(cell)){rect(c,l+tile*.16f,t+tile*.21f,l+tile*.88f,t+tile*.93f,0x88000000,tile*.14f); rect(c,l+tile*.12f,t+tile*.12f,l+tile*.84f,t+tile*.84f,room.plates.contains(cell)?MINT:GOLD,tile*.14f); rect(c,l+tile*.27f,t+tile*.27f,l+tile*.69f,t+tile*.69f,room.plates.contains(cell)?0xff477c70:0xffa97b3c,tile*.08f); star(c,cx-tile*.02f,cy-tile*.02f,tile*.14f,0xffffe6b4);} if(cell==game.guardCell()){fill(0xffed7883); shape.reset(); shape.moveTo(cx,t+tile*.10f); shape.lineTo(l+tile*.87f,t+tile*.84f); shape.lineTo(l+tile*.13f,t+tile*.84f); shape.close(); c.drawPath(shape,p); fill(INK); c.drawCircle(cx,cy,tile*.17f,p);} if(cell==game.turn.player){fill(0x88000000); c.drawOval(cx-tile*.32f,cy+tile*.18f,cx+tile*.36f,cy+tile*.42f,p); fill(0xffe8efe9); shape.reset(); shape.moveTo(cx,t+tile*.12f); shape.quadTo(l+tile*.82f,cy,l+tile*.80f,t+tile*.84f); shape.lineTo(l+tile*.20f,t+tile*.84f); shape.quadTo(l+tile*.18f,cy,cx,t+tile*.12f); c.drawPath(shape,p); fill(INK); c.drawCircle(cx,cy-tile*.05f,tile*.18f,p); fill(GOLD); c.drawCircle(cx+tile*.25f,cy+tile*.22f,tile*.10f,p);} }
            // Undoes the centring translate.
            c.restore(); }
        /**
         * Returns true so accessibility clicks count as handled.
         */
        @Override public boolean performClick(){ super.performClick(); return true; }
        /**
         * A drag longer than 24dp along its larger axis is a move. E.g. ex=+40 and ey=-10 is
         * horizontal and positive, so right (1), while a mainly upward drag gives up (0). Shorter
         * gestures count as a click. Returning true on ACTION_DOWN keeps the rest of the gesture
         * coming to this view.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_DOWN){dx=e.getX();dy=e.getY();return true;} if(e.getAction()==MotionEvent.ACTION_UP){float ex=e.getX()-dx,ey=e.getY()-dy; if(Math.max(Math.abs(ex),Math.abs(ey))>dp(24))act(Math.abs(ex)>Math.abs(ey)?(ex>0?1:3):(ey>0?2:0)); else performClick();} return true; } } }
