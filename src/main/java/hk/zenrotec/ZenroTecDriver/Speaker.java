/*
 * Plays spoken announcements by chaining short raw audio clips one after another through
 * MediaPlayer. MAPPING turns text fragments into raw resource ids, and speak queues a short chime
 * plus the clips for recognised fragments. play starts the head of the queue on a new player, and
 * both the completion and the error callbacks go through next, which drops the finished head and
 * plays the following clip. The isPlaying flag lets only one clip play at a time. Playback stops
 * and the queue empties during a phone call, once ZenroTecDriver stops running, or after an
 * exception. Each player is released one callback later than its own finish.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Speaker implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	Context context;
	/**
	 * Queue length above which speak discards everything pending before adding new clips.
	 */
	static final int MAX_QUEUE_SIZE = 50;
	/**
	 * Exact fragment text mapped to a raw clip id; speak silently skips any fragment that is not a
	 * key here.
	 */
	static final HashMap<String,Integer> MAPPING = new HashMap<String,Integer>(); 
	/**
	 * Pending clip ids. The head is the clip playing now, and only next removes it.
	 */
	LinkedList<Integer> queue = new LinkedList<Integer>();
	boolean isPlaying = false;
	TelephonyManager tm;
	/**
	 * Player from the previous callback; next releases it when the following clip finishes or
	 * fails.
	 */
	MediaPlayer lastMediaPlayer = null;
	/**
	 * Player most recently created by play; speak releases it only when the queue overflows.
	 */
	MediaPlayer thisMediaPlayer = null;
	
	static {
		// Keys must equal the incoming fragments character for character, so a fragment that is
		// written differently finds no clip.
		MAPPING.put("堅尼地城", R.raw.loc_01);
		MAPPING.put("西環", R.raw.loc_02);
		MAPPING.put("西營盤", R.raw.loc_03);
		MAPPING.put("上環", R.raw.loc_04);
		MAPPING.put("中環", R.raw.loc_05);
		MAPPING.put("半山", R.raw.loc_06);
		MAPPING.put("山頂", R.raw.loc_07);
		MAPPING.put("金鐘", R.raw.loc_08);
		MAPPING.put("灣仔", R.raw.loc_09);
		MAPPING.put("銅鑼灣", R.raw.loc_10);
		MAPPING.put("跑馬地", R.raw.loc_11);
		MAPPING.put("渣甸山", R.raw.loc_12);
		MAPPING.put("大坑", R.raw.loc_13);
		MAPPING.put("天后", R.raw.loc_14);
		MAPPING.put("寶馬山", R.raw.loc_15);
		MAPPING.put("樹仁大學", R.raw.loc_16);
		MAPPING.put("炮台山", R.raw.loc_17);
		MAPPING.put("北角", R.raw.loc_18);
		MAPPING.put("鰂魚涌", R.raw.loc_19);
		MAPPING.put("太古", R.raw.loc_20);
		MAPPING.put("西灣河", R.raw.loc_21);
		MAPPING.put("筲箕灣", R.raw.loc_22);
		MAPPING.put("柴灣", R.raw.loc_23);
		MAPPING.put("小西灣", R.raw.loc_24);
		MAPPING.put("摩星嶺", R.raw.loc_25);
		MAPPING.put("薄扶林", R.raw.loc_26);
		MAPPING.put("香港大學", R.raw.loc_27);
		MAPPING.put("數碼港", R.raw.loc_28);
		MAPPING.put("香港仔", R.raw.loc_29);
		MAPPING.put("鴨利洲", R.raw.loc_30);
		MAPPING.put("黃竹坑", R.raw.loc_31);
		MAPPING.put("海洋公園", R.raw.loc_32);
		MAPPING.put("陽明山", R.raw.loc_33);
		MAPPING.put("深水灣", R.raw.loc_34);
		MAPPING.put("淺水灣", R.raw.loc_35);
		MAPPING.put("舂坎角", R.raw.loc_36);
		MAPPING.put("赤柱", R.raw.loc_37);
		MAPPING.put("大潭", R.raw.loc_38);
		MAPPING.put("石澳", R.raw.loc_39);
		MAPPING.put("葵涌", R.raw.loc_40);
		MAPPING.put("梨木樹", R.raw.loc_41);
		MAPPING.put("華景山莊", R.raw.loc_42);
		MAPPING.put("荃灣", R.raw.loc_43);
		MAPPING.put("大帽山", R.raw.loc_44);
		MAPPING.put("荔景", R.raw.loc_45);
		MAPPING.put("美孚", R.raw.loc_46);
		MAPPING.put("荔枝角", R.raw.loc_47);
		MAPPING.put("長沙灣", R.raw.loc_48);
		MAPPING.put("深水埗", R.raw.loc_49);
		MAPPING.put("南昌", R.raw.loc_50);
		MAPPING.put("大角咀", R.raw.loc_51);
		MAPPING.put("奧運", R.raw.loc_52);
		MAPPING.put("昂船洲", R.raw.loc_53);
		MAPPING.put("石硤尾", R.raw.loc_54);
		MAPPING.put("太子", R.raw.loc_55);
		MAPPING.put("旺角", R.raw.loc_56);
		MAPPING.put("油麻地", R.raw.loc_57);
		MAPPING.put("佐敦", R.raw.loc_58);
		MAPPING.put("尖沙咀", R.raw.loc_59);
		MAPPING.put("何文田", R.raw.loc_60);
		MAPPING.put("九龍塘", R.raw.loc_61);
		MAPPING.put("城市大學", R.raw.loc_62);
		MAPPING.put("浸會大學", R.raw.loc_63);
		MAPPING.put("畢架山", R.raw.loc_64);
		MAPPING.put("大老山", R.raw.loc_65);
		MAPPING.put("觀音山", R.raw.loc_66);
		MAPPING.put("紅磡", R.raw.loc_67);
		MAPPING.put("理工大學", R.raw.loc_68);
		MAPPING.put("土瓜灣", R.raw.loc_69);
		MAPPING.put("九龍城", R.raw.loc_70);
		MAPPING.put("樂富", R.raw.loc_71);
		MAPPING.put("橫頭磡", R.raw.loc_72);
		MAPPING.put("啟德", R.raw.loc_73);
		MAPPING.put("慈雲山", R.raw.loc_74);
		MAPPING.put("黃大仙", R.raw.loc_75);
		MAPPING.put("新蒲崗", R.raw.loc_76);
		MAPPING.put("鑽石山", R.raw.loc_77);
		MAPPING.put("彩虹", R.raw.loc_78);
		MAPPING.put("飛鵝山", R.raw.loc_79);
		MAPPING.put("順利村", R.raw.loc_80);
		MAPPING.put("秀茂坪", R.raw.loc_81);
		MAPPING.put("九龍灣", R.raw.loc_82);
		MAPPING.put("牛頭角", R.raw.loc_83);
		MAPPING.put("觀塘", R.raw.loc_84);
		MAPPING.put("藍田", R.raw.loc_85);
		MAPPING.put("油塘", R.raw.loc_86);
		MAPPING.put("馬灣", R.raw.loc_87);
		MAPPING.put("迪士尼", R.raw.loc_88);
		MAPPING.put("愉景灣", R.raw.loc_89);
		MAPPING.put("東涌", R.raw.loc_90);
		MAPPING.put("機場", R.raw.loc_91);
		MAPPING.put("博覽館", R.raw.loc_92);
		MAPPING.put("青衣", R.raw.loc_93);
		MAPPING.put("汀九", R.raw.loc_94);
		MAPPING.put("深井", R.raw.loc_95);
		MAPPING.put("小欖", R.raw.loc_96);
		MAPPING.put("屯門", R.raw.loc_97);
		MAPPING.put("嶺南大學", R.raw.loc_98);
		MAPPING.put("龍鼓灘", R.raw.loc_99);
		MAPPING.put("藍地", R.raw.loc_100);
		MAPPING.put("洪水橋", R.raw.loc_101);
		MAPPING.put("流浮山", R.raw.loc_102);
		MAPPING.put("天水圍", R.raw.loc_103);
		MAPPING.put("元朗", R.raw.loc_104);
		MAPPING.put("大欖", R.raw.loc_105);
		MAPPING.put("大棠", R.raw.loc_106);
		MAPPING.put("錦田", R.raw.loc_107);
		MAPPING.put("石崗", R.raw.loc_108);
		MAPPING.put("錦繡", R.raw.loc_109);
		MAPPING.put("加洲花園", R.raw.loc_110);
		MAPPING.put("落馬洲", R.raw.loc_111);
		MAPPING.put("沙頭角", R.raw.loc_112);
		MAPPING.put("軍地", R.raw.loc_113);
		MAPPING.put("古洞", R.raw.loc_114);
		MAPPING.put("上水", R.raw.loc_115);
		MAPPING.put("粉嶺", R.raw.loc_116);
		MAPPING.put("太和", R.raw.loc_117);
		MAPPING.put("康樂園", R.raw.loc_118);
		MAPPING.put("三門仔", R.raw.loc_119);
		MAPPING.put("大尾篤", R.raw.loc_120);
		MAPPING.put("教育學院", R.raw.loc_121);
		MAPPING.put("大埔", R.raw.loc_122);
		MAPPING.put("中文大學", R.raw.loc_123);
		MAPPING.put("馬料水", R.raw.loc_124);
		MAPPING.put("九肚山", R.raw.loc_125);
		MAPPING.put("火炭", R.raw.loc_126);
		MAPPING.put("金山", R.raw.loc_127);
		MAPPING.put("沙田", R.raw.loc_128);
		MAPPING.put("大圍", R.raw.loc_129);
		MAPPING.put("馬鞍山", R.raw.loc_130);
		MAPPING.put("西貢", R.raw.loc_131);
		MAPPING.put("井欗樹", R.raw.loc_132);
		MAPPING.put("蠔涌", R.raw.loc_133);
		MAPPING.put("大網仔", R.raw.loc_134);
		MAPPING.put("十四鄉", R.raw.loc_135);
		MAPPING.put("科技大學", R.raw.loc_136);
		MAPPING.put("銀線灣", R.raw.loc_137);
		MAPPING.put("大坳門", R.raw.loc_138);
		MAPPING.put("布袋澳", R.raw.loc_139);
		MAPPING.put("馬油塘", R.raw.loc_140);
		MAPPING.put("將軍澳", R.raw.loc_141);
		MAPPING.put("將軍澳工業邨", R.raw.loc_142);
		MAPPING.put("日出康城", R.raw.loc_143);
		
		// Keys from here map to the com_ clips; the two measurement keys need the same digits and
		// decimal point as the incoming fragment.
		MAPPING.put("半網", R.raw.com_00);
		MAPPING.put("全網", R.raw.com_01);
		MAPPING.put("5.5呎", R.raw.com_02);
		MAPPING.put("9呎", R.raw.com_03);
		MAPPING.put("去", R.raw.com_04);
		MAPPING.put("紅隧", R.raw.com_05);
		MAPPING.put("西隧", R.raw.com_06);
		MAPPING.put("東隧", R.raw.com_07);
		MAPPING.put("獅子山隧道", R.raw.com_08);
		MAPPING.put("大老山隧道", R.raw.com_09);
		MAPPING.put("尖山隧道", R.raw.com_10);
		MAPPING.put("大欖隧道", R.raw.com_11);
		MAPPING.put("香港仔隧道", R.raw.com_12);
		MAPPING.put("將軍澳隧道", R.raw.com_13);
	}
	
	public Speaker(Context context) {
		super();
		this.context = context;
        // Looked up once here so that play can check the call state before each clip.
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/*
	 * speak() queues a notification chime followed by the known speech
	 * fragments and starts playback unless something is already playing.
	 * 
	 * When a clip finishes or fails, next() drops it from the queue and
	 * calls play() again for the following clip.
	 */
	void speak(Iterable<String> frags) {
		Log.d("ZenroTec", "speak -- " + Thread.currentThread().getId());

		// Nothing is queued while ZenroTecDriver is not running.
		if( this.silence() ) {
    		Log.d("ZenroTec", "MainActivity not active. Bail speaking");
			return;
		}

		// With more than 50 clips waiting, the current player is released and the state reset. For
		// example, at 51 queued clips the queue is cleared and isPlaying is false, so this request
		// starts playing immediately.
		if( queue.size() > Speaker.MAX_QUEUE_SIZE ) {
			// too many queued clips, something must be wrong 

			try {
				if( this.thisMediaPlayer != null ) thisMediaPlayer.release();
			} catch(Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
			}
			queue.clear();
			isPlaying = false;
		}

		// Fragments are resolved first and the chime is queued ahead of them; ["中環","去","旺角"]
		// queues notification_short, loc_05, com_04, loc_56.
		ArrayList<Integer> buf = new ArrayList<Integer>();
		
		for(String frag : frags) {
			Integer res = Speaker.MAPPING.get(frag);
			if( res != null ) buf.add(res);
		}
		
		// The chime is queued even when no fragment matched, so an announcement with no matches
		// still plays the chime.
		this.queue.add(R.raw.notification_short);
		for(Integer i : buf) {
			this.queue.add(i);
		}

        try {
        	// If a clip is already playing, play returns at once and these clips wait in the queue
        	// until next reaches them.
        	this.play();
		} catch (Exception e) {
			this.handleException(e);
        }    	
	}
	
	void play() throws IllegalArgumentException, IllegalStateException, IOException {
    	Log.d("ZenroTec", "play()" + queue.size());

    	if( isPlaying ) {
    		Log.d("ZenroTec", "isPlaying");
    		return;
    	}

    	// A ringing or active call clears all pending clips instead of deferring them.
    	if( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE  ) {
    		Log.d("ZenroTec", "in call, bail");
    		queue.clear();
    		return;
    	}
    	
    	// Set before the player is created so that overlapping calls return early; only next and
    	// handleException clear it.
    	isPlaying = true;

		// The head is read but not removed here; next removes it when this clip ends.
		thisMediaPlayer = MediaPlayer.create(this.context, queue.getFirst());
		Log.d("ZenroTec", "play() create");

		// Completion and error both route into next, so a failed clip advances the queue just as a
		// finished one does.
		thisMediaPlayer.setOnCompletionListener(this);
    	Log.d("ZenroTec", "play() setOnCompletionListener");

    	thisMediaPlayer.setOnErrorListener(this);
    	Log.d("ZenroTec", "play() setOnErrorListener");

    	thisMediaPlayer.start();
    	Log.d("ZenroTec", "play() start");
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("ZenroTec", "onCompletion");        		
		next(mp);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what,
			int extra) {
		Log.d("ZenroTec", "onError");
        next(mp);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would advance the queue a second time.
		return true;
	}
	
	void next(MediaPlayer mp) {
		Log.d("ZenroTec", "next()");
        
        try {
        	// Releases the player from the previous callback; the one passed in is kept and
        	// released on the next callback.
        	if( lastMediaPlayer != null ) this.lastMediaPlayer.release();
        } catch(Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
		Log.d("ZenroTec", "next() released");

		lastMediaPlayer = mp;

		// Drops the clip that just ended. The size check covers a queue already cleared by a call,
		// an overflow reset or an exception.
		if( queue.size() > 0  ) queue.removeFirst();
		
		Log.d("ZenroTec", "next() isPlaying = false" + Thread.currentThread().getId());
		isPlaying = false;
        
		// Checked after every clip, so once the main activity stops running the rest of the
		// announcement is discarded.
		if( this.silence() ) {
    		Log.d("ZenroTec", "MainActivity not running. Bail play()");
			queue.clear();
			return;
		}

    	if( queue.size() > 0 ) {
            try {
            	this.play();
			} catch (Exception e) {
				this.handleException(e);
            }    	
    	}
	}

	/**
	 * A failure in play discards the whole queue and clears isPlaying, so the next speak call
	 * starts from an empty queue.
	 */
	void handleException(Exception e) {
		Log.d("ZenroTec", "handleException");
		e.printStackTrace();
        Crashlytics.logException(e);
		queue.clear();
		Log.d("ZenroTec", "handleException() isPlaying = false" + Thread.currentThread().getId());
		isPlaying = false;
	}
	
	boolean silence() {
		// True whenever ZenroTecDriver.isRunning is false; speak and next both stop on it.
		return ZenroTecDriver.isRunning == false;
	}
}
