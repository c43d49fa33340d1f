/*
 * Runs a single-screen lookup tool for Chinese characters: it takes typed or spoken input and
 * fetches per-character data on background threads. Each result is rendered in web views: a
 * swipeable pager with one page per searched character, and a main web view for animation,
 * explanation or word-combination HTML. Worker threads report back through `_handler` by message
 * code. That handler fills `ary_Simple`, whose entries cache each page's HTML and animation data
 * so that later menu taps and page swipes can reuse them. `sWord` tracks the character of the
 * current page and is what the explain, combine and speak actions use.
 */
package com.example.bihua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.speech.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.sydedex.mapapi.location.LocationManagerProxy;
import com.myadapt.AdvAdapter;
import com.ralvenex.CombineThread;
import com.ralvenex.ExplainThread;
import com.ralvenex.MonitorNetworkThread;
import com.ralvenex.NewFlashBHThread;
import com.ralvenex.SimpleBHThread;
import com.utility.JsonParser;
import com.utility.MyListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationListener{

	/**
	 * Pager holding one web view per character from the latest search; its current index is the
	 * key into `ary_Simple` and `_aryWords`.
	 */
	private ViewPager advPager = null;
	
	/**
	 * Container for the small dot indicators under the pager, one dot per page.
	 */
	private ViewGroup group = null;
	/**
	 * Banner shown while the network monitor reports an error; tapping it opens the wireless
	 * settings.
	 */
	private LinearLayout ly_nonetwork = null; 
	/**
	 * Dot views kept so `GuidePageChangeListener` can switch their focus and blur backgrounds; the
	 * length equals the page count of the last non-empty result.
	 */
	private ImageView[] pointimageViews = null;
	private Button btn_searchbihua;
	private ImageButton btn_voiceSearch;
	private EditText e_searchword;
	private WebView _webview;
	private MyListView _listview_func = null;
	private ArrayList<Map<String, String>> listData;
	/**
	 * Set by the first back press and cleared two seconds later by `mHandler`; a second back press
	 * while it is true leaves the app.
	 */
	boolean isExit;
	
	/**
	 * Character the explain, combine and speak actions work on; it starts as 马 so those actions
	 * have a target before any search.
	 */
	private String sWord = "马";
	
	private SharedPreferences mSharedPreferences;
	private Toast mToast;

	private String dirName = Environment.getExternalStorageDirectory()+"/bimovie/";
	
	/**
	 * Per-page results of the last search; each entry also caches explain, combine and animation
	 * data once fetched.
	 */
	List<SimpleBHData> ary_Simple= null;
	ProgressDialog proDia = null;
	
	/**
	 * The Chinese characters of the last search, in input order; index i matches pager page i.
	 */
	private ArrayList<String> _aryWords = new ArrayList<String>();
	
	/**
	 * Main-thread receiver for all worker threads, keyed on the `BHHandlerEvent` code, so every UI
	 * update here runs on the UI thread.
	 */
	private Handler _handler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// The first result of a search: it rebuilds the pager and dots, then chains an
				// animation fetch for the first character.
				case BHHandlerEvent.simplebihua:
				{
					// Empties the previous result list before the field is pointed at the new one.
					if(ary_Simple!=null)
					{
						ary_Simple.clear();
					}
					
					ary_Simple = (List<SimpleBHData>)msg.obj;
					
					// With an empty result the pager keeps showing its old pages and only the
					// progress dialog is closed.
					if(ary_Simple.size()>0)
					{
						group.removeAllViews();
						advPager.removeAllViews();
						// Sized to the new page count so the indexes used in `onPageSelected` stay
						// in range.
						pointimageViews = new ImageView[ary_Simple.size()];
						List<View> advPics = new ArrayList<View>();
						for(int i=0;i<ary_Simple.size();i++)
						{
							WebView _webview_simple = new WebView(MainActivity.this);
							String sHtml = ary_Simple.get(i).str_SimpleHtml;
							Log.i("simplehtml", sHtml);
							_webview_simple.loadDataWithBaseURL(null, sHtml, "text/html",  "utf-8", null); 
							advPics.add(_webview_simple);
							
							ImageView imageView = new ImageView(MainActivity.this);
							imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
							imageView.setPadding(5, 5, 5, 5);
							pointimageViews[i] = imageView;
							// Page 0 is the one the pager shows after the new adapter is set, so
							// only its dot starts focused.
							if(i == 0){
								pointimageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);
								}else{
								pointimageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
								}
							group.addView(pointimageViews[i]);
						}
						advPager.setAdapter(new AdvAdapter(advPics)); 
						advPager.setOnPageChangeListener(new GuidePageChangeListener());
						// Page 0 becomes the current word, and its animation is requested; the
						// progress dialog stays open until that `newflashdata` reply arrives.
						if(_aryWords.size()>0)
						{
							sWord = _aryWords.get(0);
							
							NewFlashBHThread _newFlashThread = new NewFlashBHThread(sWord);
							_newFlashThread._handler = _handler;
							_newFlashThread.start();
						}
					}
					else if(proDia!=null&&proDia.isShowing())
					{
						//没有结果，不会再有103
						proDia.dismiss();
					}
				}
				break;
			case BHHandlerEvent.explainWord:
				{
					String sRetHtml = (String)msg.obj;
					
					// The reply is cached on whatever page is current when it arrives, and
					// `onItemClick` reads that same slot back later.
					int i_ex_index = advPager.getCurrentItem();
					
					if(ary_Simple!=null&&ary_Simple.size()>i_ex_index)
					{
						ary_Simple.get(i_ex_index).str_ExplainHtml = sRetHtml;
					}
					SetMainWebViewHtml(sRetHtml);
				}
				break;
			case BHHandlerEvent.combineword:
				{
					String sRetHtml_combine = (String)msg.obj;
					int i_cm_index = advPager.getCurrentItem();
					if(ary_Simple!=null&&ary_Simple.size()>i_cm_index)
					{
						ary_Simple.get(i_cm_index).str_CombineHtml = sRetHtml_combine;
					}
					// An empty combine result shows the bundled no-result page instead of blank
					// HTML.
					if(!TextUtils.isEmpty(sRetHtml_combine))
					{
						SetMainWebViewHtml(sRetHtml_combine);
					}
					else {
						//没有组词记录
						SetFlashShow("file:///android_asset/no_flash.html");
					}
				}
				break;
			case BHHandlerEvent.newflashdata:
				{
					// This message ends a search, so the dialog opened in `SearchBiHua` is closed
					// here for both the found and the not-found case.
					if(proDia!=null&&proDia.isShowing())
					{
						proDia.dismiss();
					}
					
					String sJsData = (String)msg.obj;
					
					// Clearing `_lastFlashData` on an empty reply makes menu item 0 show the
					// no-result page rather than replay the previous character.
					if(!TextUtils.isEmpty(sJsData))
					{
						SetJSFlash(sJsData);
						
						if(advPager!=null)
						{
							int iPageIndex = advPager.getCurrentItem();
							if(ary_Simple!=null&&ary_Simple.size()>iPageIndex)
							{
								ary_Simple.get(iPageIndex).str_JsData = sJsData;
							}
						}
					}
					else {
						_lastFlashData="";
						SetFlashShow("file:///android_asset/no_flash.html");
					}
				}
				break;
			case BHHandlerEvent.NetworkError:
			{
				// The two network codes only toggle the banner, so repeated reports of the same
				// state change nothing.
				if(ly_nonetwork.getVisibility()==View.GONE)
				{
					ly_nonetwork.setVisibility(View.VISIBLE);
				}
			}
			break;
			case BHHandlerEvent.NetworkCorrect:
			{
				if(ly_nonetwork.getVisibility()==View.VISIBLE)
				{
					ly_nonetwork.setVisibility(View.GONE);
				}
			}
			break;
			}
		}
	};

    // 语音听写UI
    private RecognizerDialog iatDialog;
    
    /**
     * Receives dialog dictation results: each fragment is appended to the input field, and the
     * final one triggers a search.
     */
    RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener(){
		@Override
		public void onError(SpeechError arg0) {
		}
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// A fragment is appended only if it consists entirely of characters in the common CJK
			// range; for example, 马 is kept, while "ma" or 马。 is dropped whole.
			String text = JsonParser.parseIatResult(results.getResultString());
			Pattern p=Pattern.compile("[\u4e00-\u9fa5]+"); //正则表达式
			Matcher m=p.matcher(text); //操作的字符串
			if(m.matches())
			{
				e_searchword.append(text);
			}
			// The search uses the whole field, so every accepted fragment of this session is
			// included; `showIatDialog` clears the field first.
			if (isLast) {
				if(e_searchword.length()>0)
				{
					SearchBiHua(e_searchword.getText().toString());
				}
			}
		}
    };
    
    /**
     * Callback for the speech login in `onCreate`; only a failed login gives feedback, as a short
     * toast.
     */
    private SpeechListener listener = new SpeechListener() {
		
		@Override
		public void onData(byte[] arg0) {
		}
		
		@Override
		public void onCompleted(SpeechError error) {
			if(error != null) {
				Toast.makeText(MainActivity.this, getString(R.string.text_login_fail), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onEvent(int arg0, Bundle arg1) {
			
		}
	};
	
	/**
	 * Its only message is the delayed one posted by `exit()`; receiving it closes the two-second
	 * window for a second back press.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
		
	};
    
    private SpeechRecognizer iatRecognizer;
	/**
	 * Listener for dictation without the dialog; it only shows progress tips, and its `onResult`
	 * ignores the recognized text.
	 */
	RecognizerListener recognizerListener = new RecognizerListener() {
		/**
		 * 当前正在说话，音量大小
		 */
		public void onVolumeChanged(int volume) {
			showTip("当前正在说话，音量大小："+volume);
		}
		public void onBeginOfSpeech() {
			showTip("开始说话");
		}
		public void onError(SpeechError err) {
			showTip(err.getPlainDescription(true));
		}
		public void onEndOfSpeech() {
			showTip("结束说话");
		}
		public void onEvent(int eventType, int arg1, int arg2, String msg) {
		}
		public void onResult(RecognizerResult results, boolean isLast) {
		}
	};  
	
	/**
	 * No-op listener passed to `startSpeaking` in the speak menu action.
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onSpeakBegin() {
		}
		
		@Override
		public void onCompleted(SpeechError arg0) {
		}

		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
		}

		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
		}
	};
	private LocationManagerProxy locationManager = null;
	private MyLocationManager mMyLocationManager = null;
	/**
	 * Minimum time between location updates, handed to `MyLocationManager.startListening`.
	 */
	private static final long mLocationUpdateMinTime = 1000;  // milliseconds
	/**
	 * Minimum distance between location updates, handed alongside the time limit.
	 */
	private static final float mLocationUpdateMinDistance = 10; // meters
	private Double geoLat;
	private Double geoLng;
	/**
	 * Network watcher created anew on each resume and interrupted on pause, so at most one runs
	 * while the activity is in front.
	 */
	private MonitorNetworkThread _threadMonitor = null;
	
    /**
     * Starts the network watcher with `_handler` as its target, then starts location updates.
     */
    @Override
    protected void onResume() {
		super.onResume();
		_threadMonitor = new MonitorNetworkThread(MainActivity.this);
		_threadMonitor._handler = _handler;
		_threadMonitor.start();
		
		//百度
		StatService.onResume(this);
		// Fetched before `enableMyLocation` because that method wraps this proxy in a new
		// `MyLocationManager`.
		locationManager = LocationManagerProxy.getInstance(this,getResources().getString(R.string.maps_api_key));

		enableMyLocation();
	}
    
    /**
     * Undoes `onResume`: stops the watcher and location updates. Location updates restart on the
     * next resume because `disableMyLocation` nulls the manager.
     */
    @Override
	protected void onPause() {
		super.onPause();
		_threadMonitor.interrupt();
		
		disableMyLocation();
		
		//百度
		StatService.onPause(this);
    }
    
	/**
	 * Binds the views and wires the click handlers, then shows default content in both the pager
	 * and the main web view. After that it creates the progress dialog, loads preferences and logs
	 * in to the speech service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		btn_searchbihua = (Button)findViewById(R.id.btn_bihua);
		btn_voiceSearch = (ImageButton)findViewById(R.id.btn_voice);
		e_searchword = (EditText)findViewById(R.id.e_word);
		ly_nonetwork = (LinearLayout)findViewById(R.id.nowifi);
		_webview = (WebView)findViewById(R.id.webview);
		advPager = (ViewPager)findViewById(R.id.adv_pager);
		
		group = (ViewGroup)findViewById(R.id.viewGroup);
		_listview_func = (MyListView)findViewById(R.id.mylistview_function);
		ly_nonetwork.setOnClickListener(this);
		btn_searchbihua.setOnClickListener(this);
		btn_voiceSearch.setOnClickListener(this);
		
		_listview_func.setAdapter(SetFuncAdapter());
		_listview_func.setOnItemClickListener(this);
		// Gives the pager a single bundled page and one focused dot before any search.
		SetDefaultSimpleShow("file:///android_asset/ma.html");
		
		String sBiHua = "176,104-176,104-193,104-195,123-212,127-209,103-226,102-228,125-244,122-242,101-258,100-260,120-276,118-275,99-291,98-293,115-309,113-307,97-324,95-325,111-342,110-340,94-356,92-358,108-374,107-373,90-389,89-391,105-407,104-405,87-422,86-423,102-440,100-438,84-454,82-456,99-472,97-471,81-486,67-489,96-505,96-501,52-518,62-521,96-521,95-536,80#480,92-524,92-511,106-480,99-477,115-503,121-499,138-474,131-471,148-496,154-493,170-468,164-465,181-490,187-486,203-462,197-459,214-483,219-480,236-456,230-453,246-476,252-473,269-450,263-447,279-470,285-466,301-443,295-439,312-462,317-458,333-436,328-432,344-455,350-451,366-428,360-424,376-448,376#256,152-256,152-279,175-256,170-259,187-296,196-286,211-262,205-264,223-280,227-277,243-262,239-258,256-274,259-271,276-255,272-252,289-267,292-264,309-249,305-246,322-261,325-258,342-243,338-240,355-255,358-252,374-236,371-233,387-249,391-251,409-223,402-209,416-254,427-240,440-208,416#252,428-245,401-262,400-266,423-282,421-278,398-295,396-299,420-315,418-311,394-327,392-332,416-348,414-344,390-360,388-364,412-381,410-377,386-393,384-397,408-413,406-409,382-426,380-430,404-446,402-442,378-458,377-463,401-479,399-475,375-491,373-495,397-512,395-508,371-524,369-528,393-545,391-540,367-557,365-561,389-577,387-573,363-590,361-594,385-610,384-604,349-618,334-627,384-642,375-636,340-656,360-656,360#600,380-636,380-624,394-600,386-597,402-621,410-617,426-593,418-590,434-613,442-610,458-587,450-583,466-606,474-603,490-580,482-576,498-599,506-596,522-573,514-570,530-592,538-590,554-568,547-563,563-585,570-581,586-559,579-555,594-576,602-572,617-550,610-546,626-567,633-563,649-541,641-534,656-557,664-552,680-528,671-521,687-546,695-540,710-509,700-495,712-533,725-523,739-490,728-512,752-512,752#504,704-507,707-478,715-496,696-484,685-467,703-456,691-472,675-458,666-446,679-435,667-444,656-431,647-423,655-412,644-417,638-408,632-400,632#56,552-56,552-73,551-75,571-92,575-89,550-106,549-109,573-125,572-123,548-139,547-142,570-158,568-156,546-172,545-175,566-191,564-189,544-205,543-207,562-224,561-222,541-238,540-240,559-257,557-255,539-271,538-273,555-290,553-288,537-304,535-306,551-323,550-321,533-337,530-339,548-356,546-354,528-370,525-372,544-389,543-386,523-403,521-405,541-422,539-419,518-436,516-438,537-455,536-452,513-468,510-471,534-487,532-485,505-502,515-504,530-520,528-520,528 ";
		// Feeds a built-in data string to the animation page, so the main view shows content at
		// startup.
		SetJSFlash(sBiHua);
		
		// Created once here and reused by each search; `SearchBiHua` shows it and `_handler`
		// dismisses it.
		proDia = new ProgressDialog(this);
		proDia.setTitle("正在搜索");
		proDia.setMessage("请耐心等待");
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		// Holds the dictation settings read by `showIatDialog`, `showIatInvisble` and the voice
		// button.
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
        // 设置appid
        SpeechUser.getUser().login(MainActivity.this, null, null, "appid=" + getString(R.string.app_id), listener);
        
        iatDialog = new RecognizerDialog(this);
        
	}
	/**
	 * Builds the four-entry function menu; the entry order defines the positions 0 to 3 handled in
	 * `onItemClick`.
	 */
	private SimpleAdapter SetFuncAdapter ()
	{
		listData = new ArrayList<Map<String,String>>();
		
		Map<String,String> map = new HashMap<String, String>();
		map.put("text", "笔画动画");
		listData.add(map);
		
		Map<String,String> map1 = new HashMap<String, String>();
		map1.put("text", "汉字解释");
		listData.add(map1);
		
		Map<String,String> map2 = new HashMap<String, String>();
		map2.put("text", "汉字组词");
		listData.add(map2);
		
		Map<String,String> map3 = new HashMap<String, String>();
		map3.put("text", "汉字发音");
		listData.add(map3);
		
		return new SimpleAdapter(this,listData,R.layout.list_item,new String[]{"text"},new int[]{R.id.tv_list_item});
		
	}
	
	/**
	 * 显示听写对话框
	 */
	public void showIatDialog() {
		// Recreated on demand because this method is public and may run without `onCreate` having
		// made the dialog.
		if( null == iatDialog ){
			iatDialog = new RecognizerDialog( MainActivity.this );
		}
		
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));
		// 设置在线识别资源
		iatDialog.setParameter("cloud_grammar", null);
		// 设置语音引擎
		iatDialog.setParameter("domain", engine);
		// 设置采样率参数
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate), 
				getString(R.string.preference_default_iat_rate));
		// Any stored rate other than `rate8k` selects 16000 Hz.
		if(rate.equals("rate8k")) {
			iatDialog.setParameter("sample_rate", "8000");
		}else {
			iatDialog.setParameter("sample_rate", "16000");
		}
		// 设置周边搜索中心点参数
		if(ENGINE_POI.equals(engine)){
			// Only the `poi` engine gets a search area, formed by joining the saved province and
			// city strings.
			String province = mSharedPreferences.getString(getString(R.string.preference_key_poi_province), 
					getString(R.string.preference_default_poi_province));
			String city = mSharedPreferences.getString(getString(R.string.preference_key_poi_city), 
					getString(R.string.preference_default_poi_city));
			iatDialog.setParameter("search_area", province+city);
		}
		
		// Cleared so the dictated text is not merged with earlier input when the final result
		// triggers a search.
		e_searchword.setText("");
		// 设置听写Dialog的结果监听
		iatDialog.setListener(recognizerDialogListener);
		//显示听写对话框
		iatDialog.show();
		showTip(getString(R.string.text_iat_begin));
	}
	
	public static final String ENGINE_POI = "poi";
	
	/**
	 * Shows raw HTML in the main web view, with plugins and JavaScript enabled for the fetched
	 * content.
	 */
	private void SetMainWebViewHtml(String sHtml)
	{
		//动画
		WebSettings setting = _webview.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);
		_webview.loadDataWithBaseURL(null, sHtml, "text/html",  "utf-8", null);  
	}
	
	/**
	 * Same settings as `SetMainWebViewHtml`, but loads a URL, used here for the bundled status
	 * pages.
	 */
	private void SetFlashShow(String sFlashUrl)
	{
		//动画
		WebSettings setting = _webview.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);
		_webview.loadUrl(sFlashUrl);
	}
	
	/**
	 * Keeps only the CJK characters of the input, then starts the remote fetch. It returns true
	 * only when at least one character remained; for example, "a马b" searches just 马.
	 */
	private Boolean SearchBiHua(String text)
	{
		Boolean bRet = false;
		_aryWords.clear();
		String s_SearchWord = "";
		// Walks the input one UTF-16 unit at a time, so each kept unit becomes one entry in
		// `_aryWords` and later one pager page.
		for(int i=0;i<text.length();i++)
		{
			String s_word = text.substring(i,i+1);
			//正则表达式
			Pattern p_word=Pattern.compile("[\u4e00-\u9fa5]+"); 
			//操作的字符串
			Matcher m_word=p_word.matcher(s_word); 
			
			if(m_word.matches())
			{
				s_SearchWord +=s_word;
				_aryWords.add(s_word);
			}
		}
		// With no usable characters, no thread starts and `_aryWords` is left empty by the clear
		// above.
		if(!TextUtils.isEmpty(s_SearchWord))
		{
			if(proDia!=null)
			{
				proDia.onStart();
				proDia.show();
			}
			String encodingStr = "";
			try {
				encodingStr = URLEncoder.encode(s_SearchWord,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The characters are URL-encoded as UTF-8 before being placed in the lookup address.
			String sUrl = String.format("http://bihua.51240.com/%s__bihua/",encodingStr);
			// Receives the word list so its result pages can line up with `_aryWords`; its reply
			// arrives as `simplebihua`.
			SimpleBHThread _simpleThread = new SimpleBHThread(sUrl,_aryWords);
			_simpleThread._handler = _handler;
			_simpleThread.start();
			
			bRet = true;
		}
		return bRet;
	}
	/**
	 * Reuses one toast, so a new tip replaces the one showing instead of queuing behind it.
	 */
	private void showTip(String str){
		if(!TextUtils.isEmpty(str)){
			mToast.setText(str);
			mToast.show();
		}
	}
	
	/**
	 * Resets the pager to a single page loaded from `defaultUrl`, with one focused dot.
	 */
	private void SetDefaultSimpleShow(String defaultUrl)
	{
		group.removeAllViews();
		advPager.removeAllViews();
		List<View> advPics = new ArrayList<View>();
		
		WebView _webviewSimple = new WebView(MainActivity.this);
		_webviewSimple.loadUrl(defaultUrl);
		advPics.add(_webviewSimple);
		
		ImageView imageView = new ImageView(MainActivity.this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
		imageView.setPadding(5, 5, 5, 5);
		
		imageView.setBackgroundResource(R.drawable.banner_dian_focus);
		group.addView(imageView);
		
		advPager.setAdapter(new AdvAdapter(advPics)); 
	}
	
	/**
	 * Last animation data shown in the main view; menu item 0 replays it.
	 */
	private String _lastFlashData = "";
	/**
	 * Loads the bundled animation page and, once it finishes loading, passes `jsData` to its
	 * `showres` script function.
	 */
	private void SetJSFlash(final String jsData)
	{
		_lastFlashData = jsData;
		//动画
		WebSettings setting = _webview.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);
		
		
		// The page must load before `showres` exists, hence the call waits for progress 100 in the
		// client set below.
		_webview.loadUrl("file:///android_asset/test.html");
		// Each call installs a new client, so only the latest `jsData` is injected even if an
		// earlier load was still running.
		_webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					// 转义后放入JS字符串字面量
					String sJs = "javascript:showres('"+jsData.replace("\\", "\\\\").replace("'", "\\'")+"')";
					Log.i("jsdata", sJs);
					_webview.loadUrl(sJs);
				}
			}
		});
		
	}
	
	/**
	 * Only the back key is consumed here; all other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			exit();
			flag = false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Two presses within about two seconds leave the app. The first press arms `isExit` and shows
	 * a hint, and the second opens the home screen, then ends the process.
	 */
	public void exit(){
		if(!isExit){
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// Two thousand milliseconds after the first press, `mHandler` clears the flag, so a
			// later press starts the cycle again.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		}else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}
	
	/**
	 * Handles three views: the search button, the no-network banner and the voice button.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_bihua)
		{
			// Check if no view has focus: 
			View focusView = MainActivity.this.getCurrentFocus();
		   // The keyboard is hidden only when some view has focus, since the call needs a window
		   // token.
		   if (focusView != null) {
		      // Hide the keyboard 
		      InputMethodManager inputMethodManager = 
		    		  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		      inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 
		    		  InputMethodManager.HIDE_NOT_ALWAYS);
		   }  
		   String s_SearchWord = e_searchword.getText().toString();

			//百度统计
			StatService.onEvent(MainActivity.this, "search", s_SearchWord, 1);
		   
		   // Both an empty field and input without Chinese characters end in the same hint toast.
		   if(!TextUtils.isEmpty(s_SearchWord))
		   {
			    Boolean bRet = SearchBiHua(s_SearchWord);
			    
			    if(!bRet)
			    {
			    	Toast.makeText(this, "请输入汉字",Toast.LENGTH_SHORT).show();
			    }
		   }
	       else
	       {
	    	   Toast.makeText(this, "请输入汉字",Toast.LENGTH_SHORT).show();
	       }
		   
		}
		else if(view.getId() == R.id.nowifi)
		{
			Intent intent;
			// Releases above API level 10 open the wireless settings screen through its action.
			// Older ones name the settings component directly.
			if (Build.VERSION.SDK_INT > 10) {  
				intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				intent = new Intent();  
				ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
				intent.setComponent(component);
				intent.setAction("android.intent.action.VIEW");
			}    
			startActivity(intent);  
		}
		else if(view.getId()==R.id.btn_voice)
		{
			// The stored preference decides between the dictation dialog and listening without a
			// dialog; it defaults to the dialog.
			boolean isShowDialog = mSharedPreferences.getBoolean(
					getString(R.string.preference_key_iat_show), true);
			if (isShowDialog) {
				// 显示听写对话框
				showIatDialog();
			} else {
				// 直接听写
				// 创建SpeechRecognizer对象
				if( null == iatRecognizer ){
					iatRecognizer = SpeechRecognizer.createRecognizer(this);
				}
				
				// A second tap while recording stops listening instead of starting a new session.
				if (iatRecognizer.isListening()) {
					iatRecognizer.stopListening();
					showTip("停止录音");
					((Button) this.findViewById(android.R.id.button1)).setEnabled(false);
				}else {
					showIatInvisble();
				}
			}
			
		}
	}
	
	/**
	 * Starts dictation without a dialog, with the same engine, rate and area settings as
	 * `showIatDialog`; results go to `recognizerListener`.
	 */
	public void showIatInvisble() {
		if( null == iatRecognizer ){
			iatRecognizer = SpeechRecognizer.createRecognizer(this);
		}
		
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));
		// 设置在线识别资源
		iatRecognizer.setParameter("cloud_grammar", null);
		// 设置语音引擎
		iatRecognizer.setParameter("domain", engine);
		// 设置采样率参数
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate), 
				getString(R.string.preference_default_iat_rate));
		if(rate.equals("rate8k")) {
			iatRecognizer.setParameter("sample_rate", "8000");
		}else {
			iatRecognizer.setParameter("sample_rate", "16000");
		}
		// 设置周边搜索中心点参数
		if(ENGINE_POI.equals(engine)){
			String province = mSharedPreferences.getString(getString(R.string.preference_key_poi_province), 
					getString(R.string.preference_default_poi_province));
			String city = mSharedPreferences.getString(getString(R.string.preference_key_poi_city), 
					getString(R.string.preference_default_poi_city));
			iatRecognizer.setParameter("search_area", province+city);
		}
		
		// 开始听写
		iatRecognizer.startListening(recognizerListener);
		showTip(getString(R.string.text_iat_begin));
	}

	/**
	 * Handles the function menu: 0 is animation, 1 is explanation, 2 is combined words and 3 is
	 * pronunciation. Positions 1 and 2 first show a loading page, then use the cached HTML of the
	 * current pager page, or fetch it when that is empty.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent==_listview_func)
		{
			// Replays the last animation data, or shows the no-result page when a search found
			// none.
			if(position==0)
			{
				if(!TextUtils.isEmpty(_lastFlashData))
				{
					SetJSFlash(_lastFlashData);
				}
				else {
					SetFlashShow("file:///android_asset/no_flash.html");
				}
			}
			else if(position==1)
			{
				SetFlashShow("file:///android_asset/loading.html");
				String _lastExplainHtml = null;
				// The cache is read from the current page's entry, the same slot `_handler` wrote
				// into when the reply came.
				int i_index = advPager.getCurrentItem();
				if(ary_Simple!=null&&ary_Simple.size()>i_index)
				{
					_lastExplainHtml = ary_Simple.get(i_index).str_ExplainHtml;
				}
				if(TextUtils.isEmpty(_lastExplainHtml))
				{
					String _encodingWord = "";
					try {
						_encodingWord = URLEncoder.encode(sWord,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// The encoded form has its percent signs removed and is lower-cased before it
					// goes into the lookup address. For example, 马 encodes to %E9%A9%AC and
					// becomes e9a9ac.
					_encodingWord = _encodingWord.replaceAll("%", "").toLowerCase();
					if(!TextUtils.isEmpty(_encodingWord))
					{
						String sExplainUrl = "http://zidian.51240.com/"+_encodingWord+"__zidianchaxun/";
						ExplainThread _expThread = new ExplainThread(sExplainUrl);
						_expThread._handler = _handler;
						_expThread.start();
					}
					else {
						SetFlashShow("file:///android_asset/no_flash.html");
					}
				}
				else {
					// A cached result goes through the handler, so it is displayed and re-stored
					// by the same path as a fresh reply.
					Message ob = _handler.obtainMessage();
					ob.what = BHHandlerEvent.explainWord;
					ob.obj = _lastExplainHtml;
					_handler.sendMessage(ob);
				}
				
			}
			else if(position==2)
			{
				SetFlashShow("file:///android_asset/loading.html");
				
				String _lastCombineHtml = null;
				
				int i_index = advPager.getCurrentItem();
				if(ary_Simple!=null&&ary_Simple.size()>i_index)
				{
					_lastCombineHtml = ary_Simple.get(i_index).str_CombineHtml;
				}
				
				// Nothing cached yet for this page, so the current word is fetched on a worker,
				// whose reply arrives as `combineword`.
				if(TextUtils.isEmpty(_lastCombineHtml))
				{
					CombineThread _comThread = new CombineThread(sWord);
					_comThread._handler = _handler;
					_comThread.start();
				}
				else {
					Message ob = _handler.obtainMessage();
					ob.what = BHHandlerEvent.combineword;
					ob.obj = _lastCombineHtml;
					_handler.sendMessage(ob);
				}
			}
			else if(position==3)
			{
				// 创建合成对象
				SpeechSynthesizer mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(this);
				// A new synthesizer is created on every tap and told to speak the current word
				// with fixed voice, speed and volume settings.
				mSpeechSynthesizer.setParameter("voice_name", "xiaoyu");
				mSpeechSynthesizer.setParameter("speed","0");
				// 设置合成音量
				mSpeechSynthesizer.setParameter("volume","100");
				mSpeechSynthesizer.startSpeaking(sWord, mSynListener);
			}
		}
	}

	/**
	 * 启动定位
	 */
	public boolean enableMyLocation() {
		// Starts location updates only when no manager is active, so repeated calls do not
		// register twice. It returns true when nothing new was started.
		boolean result = true;
		if (mMyLocationManager == null) {
			mMyLocationManager = new MyLocationManager(locationManager);
			result = mMyLocationManager.startListening(this,mLocationUpdateMinTime, mLocationUpdateMinDistance);
		}
		return result;
	}
	
	/**
	 * 关闭定位
	 */
	public void disableMyLocation() {
		// Stops the active manager and drops it so the next `enableMyLocation` builds a fresh one
		// from the current proxy.
		if (mMyLocationManager != null) {
			mMyLocationManager.stopListening();
		}
		mMyLocationManager = null;
	}

	/**
	 * The only location callback with a body; it just logs the latitude.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i("lbs", location.getLatitude()+"");
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
	
	/**
	 * Keeps the dots, `sWord` and the main animation in step with the page the user swipes to.
	 */
	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {  
		@Override
		public void onPageScrollStateChanged(int arg0) {  
		}  
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {  
		}  
		@Override
		public void onPageSelected(int position) { 
			
			// The selected dot ends up focused and every other dot blurred.
			for(int i=0;i<pointimageViews.length;i++){  
				pointimageViews[position]  
						.setBackgroundResource(R.drawable.banner_dian_focus);  
				if (position != i) {  
					pointimageViews[i]  
							.setBackgroundResource(R.drawable.banner_dian_blur);  
				}  
			} 
			
			// Only pages backed by a search result change the word; the single default page has no
			// entry.
			if(ary_Simple!=null&&ary_Simple.size()>position)
			{
				// Cached animation data is shown at once. Otherwise it is fetched, and its reply
				// arrives as `newflashdata`, then gets cached on the page that is current at that
				// moment.
				if(ary_Simple.get(position).str_JsData!=null)
				{
					SetJSFlash(ary_Simple.get(position).str_JsData);
					if(_aryWords.size()>position)
					{
						sWord = _aryWords.get(position);
					}
				}
				else {
					if(_aryWords.size()>position)
					{
						sWord = _aryWords.get(position);
						
							NewFlashBHThread _newFlashThread = new NewFlashBHThread(sWord);
							_newFlashThread._handler = _handler;
							_newFlashThread.start();
					}
				}
			}
			
			Log.i("pageindex", advPager.getCurrentItem() + "");
		}  
		
	}  
	
}
