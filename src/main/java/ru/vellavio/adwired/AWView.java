/*
 * Shows a requested ad banner inside an Android layout and manages its lifecycle. request starts a
 * BannerRequestThread that fetches the banner from AWCore off the UI thread. The thread hands the
 * result through the onRequestComplete Handler to bannerShow. bannerShow builds a WebView and
 * places it by banner type: inline in this view, in a PopupWindow for CUSTOM, or straight in the
 * window manager for FULLSCREEN. When the page loads, TypicalBannersClient reports the impression,
 * starts the autohide and close-button timers and fires the start listener; bannerHide undoes this
 * and fires the stop listener. Touches open either the banner's menu dialog or a full-screen
 * advanced WebView whose adwired: links go to menu elements.
 */
package ru.vellavio.adwired;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;

import ru.vellavio.adwired.events.OnNoBannerListener;
import ru.vellavio.adwired.events.OnStartListener;
import ru.vellavio.adwired.events.OnStopListener;
import ru.vellavio.adwired.menu.BaseMenuElement;
import ru.vellavio.adwired.menu.CallBackMenuElement;
import ru.vellavio.adwired.menu.OpenLinkMenuElement;
import ru.vellavio.adwired.menu.PhoneCallMenuElement;
import ru.vellavio.adwired.menu.SendEmailMenuElement;
import ru.vellavio.adwired.menu.ShowOnMapMenuElement;

/**
 * The fields declared further down are shared by the inner WebView clients, listeners and timer
 * tasks, which read and replace them as banners come and go.
 */
public class AWView extends FrameLayout {
	
	private static final String TAG = "AWView:";
	@Override
	protected Parcelable onSaveInstanceState ()
	{
		return super.onSaveInstanceState();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs only when the bounds changed, such as after a rotation, so repeated layout passes
		// don't resend the orientation script.
		if(changed)
		{
			changeOrientation();
		}
	}
	
	/**
	 * Tells both WebViews the current orientation by calling the page function AWImageChange with
	 * "AWPortrait" or "AWLandscape", then adapts the banner. CUSTOM banners get their popup moved
	 * and resized; other types show or hide the inline layout according to the first orientation
	 * entry of that type. Any other orientation value returns before any script runs.
	 */
	private void changeOrientation()
	{
		ORIENTATION_TYPE orientation = Utilites.getScreenOrientation(getContext());
		String result = "";
		switch(orientation){
		case PORTRAIT:
		case REVERSE_PORTRAIT:
			result = "AWPortrait";
			break;
		case LANDSCAPE:
		case REVERSE_LANDSCAPE:
			result = "AWLandscape";
			break;
		default: return;
		}
		String script = new StringBuilder("javascript:AWImageChange(\"").append(result).append("\")").toString();
		
		if(m_BannerView!=null)
			m_BannerView.loadUrl(script);
		if(m_WebViewAdvanced!=null)
			m_WebViewAdvanced.loadUrl(script);
		
		// The layout step needs a shown banner; with only the advanced view present, just the
		// script runs.
		if(m_BannerLayout!=null && m_Banner!=null && m_BannerView!=null)
		{
			

			if(m_Banner.getType() == AWBannerType.CUSTOM){
				setCustomBannerSettings();
				return;
			}
			
			int visibility;
			for(AWOrientation o : m_Banner.m_alOrientations)
				if(o.type == orientation)
				{
					// A matching entry with isOrigin false hides the banner with INVISIBLE, which
					// keeps its space in the layout; with no matching entry the visibility stays
					// as it was.
					visibility = o.isOrigin?LinearLayout.VISIBLE:LinearLayout.INVISIBLE;
					m_BannerLayout.setVisibility(visibility);
					m_BannerLayout.invalidate();
					m_This.invalidate();
					return;
				}
		}
	
	
	}
	/**
	 * Place ID of the latest accepted request; every action sent to m_Core is tagged with it.
	 */
	private char m_PlaceId;
	private AWView m_This;
	private AWCore m_Core;
	private AWBanner m_Banner;
	private Timer m_CloseButtonTimer;
	private Timer m_AutohideTimer;
	/**
	 * Starts as an unstarted placeholder so the isAlive check in request is false on the first
	 * call; each accepted request replaces it with a fresh thread.
	 */
	private BannerRequestThread m_RequestThread = new BannerRequestThread('0', "");

	private ImageView m_CloseButton;
	/**
	 * Inline container added as a child of this view; for CUSTOM and FULLSCREEN banners it holds
	 * only a zero-size placeholder.
	 */
	private RelativeLayout m_BannerLayout;
	/**
	 * Holder for CUSTOM and FULLSCREEN banners, which live outside this view, inside m_PopupWindow
	 * or added straight to the window manager; the close button goes here for those types.
	 */
	private RelativeLayout m_BannerLayout_Popup;
	private WebView m_WebViewAdvanced;
	/**
	 * Full-screen overlay for the advanced content, added to the window manager by
	 * advancedBannerShow and removed by advancedBannerHide.
	 */
	private FrameLayout m_AdvancedLayout;
	private ProgressBar m_AdvancedProgress;
	private WebView m_BannerView;
	private PopupWindow m_PopupWindow;
	
	private WindowManager m_WindowManager = null;
	/**
	 * Shared by the FULLSCREEN popup and the advanced overlay: a fill-parent application window
	 * with a transparent pixel format and bottom gravity that doesn't force fullscreen.
	 */
	private WindowManager.LayoutParams m_StartupLayoutParams;
	
	
	/**
	 * Common setup for all three constructors; without a window manager, FULLSCREEN banners and
	 * the advanced overlay can't be shown.
	 */
	private void init(Context context)
	{
		m_Core = AWCore.getInstance(context);
		m_This = this;
		m_WindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		m_StartupLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
				PixelFormat.TRANSPARENT);
		m_StartupLayoutParams.gravity = Gravity.BOTTOM;
	}
	
	public AWView(Context context) {
		super(context);
		init(context);
	}

	public AWView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public AWView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context); 
	}
	
	private OnNoBannerListener m_OnNoBannerListener;
	public void setOnNoBannerListener(OnNoBannerListener listener)
	{
		m_OnNoBannerListener = listener;
	}
	
	private OnStartListener m_OnStartListener;
	public void setOnStartListener(OnStartListener listener) {
		m_OnStartListener = listener;
	}

	private OnStopListener m_OnStopListener;
	public void setOnStopListener(OnStopListener listener) {
		m_OnStopListener = listener;
	}
	
	/**
	 * If the previous request thread is still running, this call is dropped and reported as no
	 * banner, so only one fetch is in flight at a time. Otherwise the old banner is hidden and a
	 * new thread fetches for placeID with no keywords; the result arrives later through
	 * onRequestComplete.
	 */
	public void request(char placeID)
	{
		Log.i("adwired", "request banner with placeID: "+placeID);
		if(m_RequestThread==null)
			m_RequestThread = new BannerRequestThread(placeID, "");
		if(m_RequestThread.isAlive())
		{
			if(m_OnNoBannerListener!=null)
				m_OnNoBannerListener.onNoBanner();
			return;
		}
		m_PlaceId = placeID;
		// The previous banner and its advanced overlay are torn down before the new request
		// starts, so there is no overlap between old and new content.
		advancedBannerHide();
		bannerHide();
		m_RequestThread = new BannerRequestThread(placeID, "");
		m_RequestThread.start();
	}
	
	/**
	 * Same flow as request(char), but keyWords are passed to AWCore along with the place ID.
	 */
	public void request(char placeID, String keyWords)
	{
		Log.i("adwired", "request banner with placeID: "+placeID);
		if(m_RequestThread==null)
			m_RequestThread = new BannerRequestThread(placeID, keyWords);
		if(m_RequestThread.isAlive())
		{
			if(m_OnNoBannerListener!=null)
				m_OnNoBannerListener.onNoBanner();
			return;
		}
		m_PlaceId = placeID;
		advancedBannerHide();
		bannerHide();
		m_RequestThread = new BannerRequestThread(placeID, keyWords);
		m_RequestThread.start();
	}
	
	/**
	 * Views are torn down and the stop listener fired only when a banner had been shown, with
	 * m_BannerView and m_Banner both set. Timers are cancelled and the view references cleared in
	 * every case. m_Banner is not cleared here.
	 */
	private void bannerHide()
	{
		if(m_BannerView!=null && m_Banner!=null)
		{

			AWBannerType btype = m_Banner.getType();
			m_This.removeAllViews();
			m_This.setVisibility(View.INVISIBLE);
			m_This.invalidate();
			
			if(m_OnStopListener!=null)
				m_OnStopListener.onStop();
			
			// A FULLSCREEN banner was added to the window manager directly, so it must be removed
			// from there; the IllegalArgumentException thrown for a view that isn't attached is
			// ignored.
			if (btype == AWBannerType.FULLSCREEN && m_WindowManager!=null)
				try{
					if(m_BannerLayout_Popup!=null){
						m_BannerLayout_Popup.removeAllViews();
						m_BannerLayout_Popup.setVisibility(View.INVISIBLE);
						m_BannerLayout_Popup.invalidate();
					}
					m_WindowManager.removeView(m_BannerLayout_Popup);

				}catch (IllegalArgumentException e) {
				}
			else if(btype == AWBannerType.CUSTOM && m_PopupWindow != null){
				if(m_BannerLayout_Popup!=null){
					m_BannerLayout_Popup.removeAllViews();
					m_BannerLayout_Popup.setVisibility(View.INVISIBLE);
					m_BannerLayout_Popup.invalidate();
				}
				m_PopupWindow.dismiss();
			}
		}

		
		if(m_AutohideTimer!=null)
		{
			m_AutohideTimer.cancel();
			m_AutohideTimer = null;
		}

		if(m_CloseButtonTimer!=null)
		{
			m_CloseButtonTimer.cancel();
			m_CloseButtonTimer.purge();
			m_CloseButtonTimer = null;
		}
	
		m_BannerView = null;
		m_BannerLayout = null;
		
		System.gc();
	}
	
	/**
	 * Created with the constructing thread's looper, so bannerShow runs on that thread even though
	 * BannerRequestThread sends the message from the background.
	 */
	private Handler onRequestComplete = new Handler(){
		public void handleMessage(Message msg) {
			bannerShow((AWBanner) msg.obj);
		}
	};
	
	/**
	 * Returns silently, with no listener notified, in these cases: the view is detached; its
	 * parent isn't VISIBLE; the banner has no content; an advanced banner lacks advanced content;
	 * or the type is INVALID. Only a null banner reaches the no-banner listener.
	 */
	private void bannerShow(AWBanner banner)
	{
		if(getParent()==null)
			return;
		
		if(((View)getParent()).getVisibility() != View.VISIBLE)
			return;
			
		if(banner!=null){
			if(banner.getContent()==null)
			{
				return;
			}
			if(banner.isAdvanced() && banner.getAdvancedContent()==null)
			{
				return;
			}
			if(banner.getType() == AWBannerType.INVALID)
			{
				return;
			}
			
			// m_Banner is replaced only after the banner has passed every check above.
			m_Banner = banner;
			
			m_BannerView = new WebView(getContext());
			m_BannerView.setWebViewClient(new TypicalBannersClient(getContext()));
			m_BannerView.setVerticalScrollBarEnabled(false);
			m_BannerView.setHorizontalScrollBarEnabled(false);
			m_BannerView.setDrawingCacheEnabled(false);
			m_BannerView.clearCache(true);
			WebSettings settings = m_BannerView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(false);
			m_BannerLayout = new RelativeLayout(getContext());
			// Unless the banner allows direct interaction, the touch listener takes all touches,
			// so the page itself never receives them.
			if(!m_Banner.isDirectInteraction())
				m_BannerView.setOnTouchListener(new onBannerTouchListener());


				// CUSTOM: the WebView fills a PopupWindow shown at the origin and then moved and
				// sized by setCustomBannerSettings; this view only gets a zero-size placeholder.
				if(m_Banner.getType() == AWBannerType.CUSTOM){
						RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																										FrameLayout.LayoutParams.FILL_PARENT);
						m_BannerView.setLayoutParams(bannerLayoutParams);
						m_BannerLayout_Popup = new RelativeLayout(getContext());
						m_BannerLayout_Popup.addView(m_BannerView);

						m_PopupWindow = new PopupWindow(this);
						m_PopupWindow.setContentView(m_BannerLayout_Popup);
						m_PopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
						setCustomBannerSettings();
						
						View view = new View(getContext());
						RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						
						blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						blp.addRule(RelativeLayout.ALIGN_TOP);
						blp.height = 0;
						blp.width = 0;
						view.setLayoutParams(blp);
						
						m_BannerLayout.addView(view);
						FrameLayout.LayoutParams inThisLayout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						m_BannerLayout.setLayoutParams(inThisLayout);
						addView(m_BannerLayout);
				}
		else if(m_Banner.getType() != AWBannerType.FULLSCREEN)
			{
				// Inline banner: the WebView wraps its content inside m_BannerLayout, and this
				// view is made visible again after bannerHide set it INVISIBLE.
				RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
																								 RelativeLayout.LayoutParams.WRAP_CONTENT);
	 			m_BannerView.setLayoutParams(bannerLayoutParams);
	 			m_BannerLayout.addView(m_BannerView);
				FrameLayout.LayoutParams inThisLayout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				m_BannerLayout.setLayoutParams(inThisLayout);
				addView(m_BannerLayout);
				
				setVisibility(View.VISIBLE);
				invalidate();
			}else{
				// FULLSCREEN: the WebView fills m_BannerLayout_Popup, which goes straight into the
				// window manager with m_StartupLayoutParams.
				RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
				m_BannerView.setLayoutParams(bannerLayoutParams);
				m_BannerLayout_Popup = new RelativeLayout(getContext());
				m_BannerLayout_Popup.addView(m_BannerView);
				
				// Children fade from transparent to opaque over 500 ms after a 500 ms delay, so
				// the banner is fully shown about one second after layout.
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(500);
				anim.setStartOffset(500);
				LayoutAnimationController lac = new LayoutAnimationController(anim);

				m_BannerLayout_Popup.setLayoutAnimation(lac);
				
				RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				blp.addRule(RelativeLayout.ALIGN_TOP);
				blp.height = 0;
				blp.width = 0;
				
				View view = new View(getContext());
				view.setLayoutParams(blp);

				m_BannerLayout.addView(view);
				addView(m_BannerLayout);
				// If the window manager refuses the view, the method returns before loading
				// content, so no page-finished callback, timers or SHOWN action follow.
				try{
					m_WindowManager.addView(	m_BannerLayout_Popup, 
										   		m_StartupLayoutParams);
				}catch (Exception e) {
					return;
				}
			}
	 	
			// Content is loaded last, as HTML with no base URL;
			// TypicalBannersClient.onPageFinished then carries out the rest of the show sequence.
			m_BannerView.loadDataWithBaseURL(null, m_Banner.getContent(), "text/html", "utf-8", null);
		}else{
			if(m_OnNoBannerListener!=null)
				m_OnNoBannerListener.onNoBanner();
		} 
		
	}

	/**
	 * Picks the orientation entry that matches the screen. left and top are percentages of the
	 * display, while width and height are used as pixels. For example, left 10 on a 480-pixel-wide
	 * display gives x = 48. Without a matching entry the popup is left as it was.
	 */
	private void setCustomBannerSettings(){
		ArrayList<AWOrientation> ors = m_Banner.getAlOrientations();
		ORIENTATION_TYPE or = Utilites.getScreenOrientation(getContext());
		int i = 0;
		
		// Linear search for the first entry whose type equals the current orientation; i ends
		// equal to size when none match.
		while(i<ors.size() && ors.get(i).type != or){
			++i;
		}
		if(i == ors.size())
			return;
		Display display = m_WindowManager.getDefaultDisplay(); 
		Log.e("custom",String.valueOf((int)ors.get(i).left)+"   "+(int)ors.get(i).top);
		Log.e("custom",String.valueOf((int)ors.get(i).width)+"   "+(int)ors.get(i).height);
		
		// left/top are percentages of the display size
		if(ors.get(i).isOrigin)
		m_PopupWindow.update((int)(ors.get(i).left*display.getWidth()/100.0F) , (int)(ors.get(i).top*display.getHeight()/100.0F) , (int)ors.get(i).width, (int)ors.get(i).height);
		else
		m_PopupWindow.update(0,0,0,0);	
	}
	
	/**
	 * Consumes every key event, including keys other than back and key-up events, so none reach
	 * the WebView's default handling. Back on key-down walks the advanced page's history first and
	 * closes the overlay only when there is nothing to go back to.
	 */
	private OnKeyListener m_AdvancedOnKeyListener = new OnKeyListener() 
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
	        if (event.getAction() == KeyEvent.ACTION_DOWN)
	        {
	        	if((keyCode == KeyEvent.KEYCODE_BACK) && m_WebViewAdvanced != null)
	        	{
		            if (m_WebViewAdvanced.canGoBack())
		            {
		            	m_WebViewAdvanced.goBack();
		            }
		            else
		            {
		            	advancedBannerHide();
		            }
	        	}
	        }
	        return true;
		}
	};
	
	/**
	 * Scheduled on m_AutohideTimer to remove the banner once the autohide delay runs out.
	 */
	class HideTimerTask extends MainThreadTimerTask{
		@Override
		public void executeInMainThread() {
			bannerHide();
			
		}
	}
	
	
	/**
	 * Scheduled on m_CloseButtonTimer; does nothing if bannerHide already cleared m_BannerLayout.
	 * The button uses btn_dialog for FULLSCREEN and presence_offline otherwise, and is placed
	 * where the banner's WebView lives: inline, or in m_BannerLayout_Popup for CUSTOM and
	 * FULLSCREEN.
	 */
	class ShowCloseButtonTask extends MainThreadTimerTask{
		@Override
		public void executeInMainThread() {
			if(m_BannerLayout!=null && m_Banner!=null)
			{
				m_CloseButton = new ImageView(getContext());
				switch(m_Banner.getType())
				{
				case FULLSCREEN:
					m_CloseButton.setBackgroundResource(android.R.drawable.btn_dialog);
					break;
				default: 
					m_CloseButton.setBackgroundResource(android.R.drawable.presence_offline);
					break;
				}
				RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                												  				  RelativeLayout.LayoutParams.WRAP_CONTENT);
				blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				blp.addRule(RelativeLayout.ALIGN_TOP);
				m_CloseButton.setLayoutParams(blp);
				m_CloseButton.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
				if(m_Banner.getType() != AWBannerType.CUSTOM && m_Banner.getType() != AWBannerType.FULLSCREEN)
					m_BannerLayout.addView(m_CloseButton);
				else
					m_BannerLayout_Popup.addView(m_CloseButton);
				// CLOSE is reported before hiding, while m_Banner still refers to the closed
				// banner.
				m_CloseButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						m_Core.sendAction(m_PlaceId, m_Banner, ActionItem.CLOSE);
						bannerHide();
					}
				});
			}
		}
	}
	
	/**
	 * Client of the advanced WebView: it shows the progress bar while a page loads, reveals the
	 * WebView when loading finishes and routes link clicks.
	 */
	private class AdvancedBannersClient extends WebViewClient
	{
		private Context m_Context; 
		public AdvancedBannersClient(Context context)
		{
			m_Context = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The null check covers a load that begins before advancedBannerShow has created the
			// progress bar.
			if(m_AdvancedProgress != null)
				m_AdvancedProgress.setVisibility(View.VISIBLE);
		}
		
        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }
        
		@Override
		public void onPageFinished(WebView view, String url)
		{
            super.onPageFinished(view, url);
            // The WebView starts GONE, so the black background and spinner show until the first
            // page is ready; changeOrientation then sends the orientation to the new page.
            m_WebViewAdvanced.setVisibility(View.VISIBLE);
            if(m_AdvancedProgress != null)
                m_AdvancedProgress.setVisibility(View.INVISIBLE);
            changeOrientation();
		}
		/**
		 * Links of the form "adwired:<command>;<argument>" are handled in-app. "adwired:close" and
		 * "adwired:cancel" take no argument; the others read params[1] as their target and are
		 * swallowed without one. Any other URL is opened as a plain link and reported. Navigation
		 * inside the WebView is always blocked.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
	        // For example, "adwired:tel;X" splits into params {"adwired:tel", "X"} and command
	        // {"adwired", "tel"}, so a PhoneCallMenuElement gets "X" and the result of its execute
	        // is sent as the action. A URL that starts with "adwired" but has no colon, or whose
	        // scheme part isn't exactly that word, falls through to the plain-link path.
	        if(url!=null && m_Banner != null && m_Core != null && url.startsWith("adwired"))
	        {
	        	String[] params = url.split(";");
	        	String[] command = params[0].split(":");

	        	
	        	if(command.length>1 && command[0].trim().equalsIgnoreCase("adwired"))
	        	{
	        		BaseMenuElement menuElement = null;
	        		if(command[1].equalsIgnoreCase("close"))
	        		{
		        			advancedBannerHide();
	        	    		m_Core.sendAction(m_PlaceId, m_Banner, ActionItem.CLOSE);
	        		}
	        		else if(command[1].equalsIgnoreCase("cancel"))
	        		{
	        			advancedBannerHide();
	        			m_Core.sendAction(m_PlaceId, m_Banner, ActionItem.CANCEL);
	        		}
	        		else if(params.length < 2)
	        		{
	        			// The commands below need an argument.
	        		}
	        		else if(command[1].equalsIgnoreCase("http"))
	        		{
	        			menuElement = new OpenLinkMenuElement(m_Context, params[1]);
	        		}
	        		else if(command[1].equalsIgnoreCase("callback"))
	        		{
	        			menuElement = new CallBackMenuElement(m_Context, params[1]);
	        		}
		        	else if(command[1].equalsIgnoreCase("mailto"))
	        		{
	        			menuElement = new SendEmailMenuElement(m_Context, params[1]);
	        		}
	        		else if(command[1].equalsIgnoreCase("tel"))
	        		{
	        			menuElement = new PhoneCallMenuElement(m_Context, params[1]);
	        		}
	        		else if(command[1].equalsIgnoreCase("map"))
	        		{
	        			menuElement = new ShowOnMapMenuElement(m_Context, params[1]);
	        		}
	        		else if(command[1].equalsIgnoreCase("video"))
	        		{
	        			OpenLinkMenuElement olme = new OpenLinkMenuElement(m_Context, params[1]);
	        			olme.setType("video");
	        			menuElement = olme;
	        		}
	        		// Only commands that built an element report here; close and cancel have
	        		// already reported theirs, and unknown commands report nothing.
	        		if(menuElement!=null)
		    			m_Core.sendAction(m_PlaceId, m_Banner, menuElement.execute(m_Context));
	        		return true;
	        	}
	        	
	        }
	        // execute, and so the report, happens only while a banner is set; otherwise the
	        // element is built and dropped.
	        OpenLinkMenuElement olme = new OpenLinkMenuElement(m_Context, url);
	        if(m_Banner != null)
				m_Core.sendAction(m_PlaceId, m_Banner, olme.execute(m_Context));
			return true;
		}
	}
	
	/**
	 * Builds a black full-screen overlay holding the advanced WebView, kept GONE until its page
	 * finishes, and a centred progress bar. It adds the overlay to the window manager with
	 * m_StartupLayoutParams and reports ADVOPEN. Each call builds a new overlay and overwrites
	 * m_WebViewAdvanced, m_AdvancedProgress and m_AdvancedLayout.
	 */
	private void advancedBannerShow()
	{
		if(m_Banner==null || m_WindowManager == null)
			return;
		Context context = getContext();
		FrameLayout.LayoutParams advBannerlayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
																	FrameLayout.LayoutParams.FILL_PARENT);
		advBannerlayoutParam.gravity = Gravity.CENTER;
		m_WebViewAdvanced = new WebView(context);
		m_WebViewAdvanced.setBackgroundColor(Color.BLACK);
		m_WebViewAdvanced.setWebViewClient(new AdvancedBannersClient(context));
		
		WebSettings settings = m_WebViewAdvanced.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        
        m_WebViewAdvanced.setLayoutParams(advBannerlayoutParam);
        m_WebViewAdvanced.setOnKeyListener(m_AdvancedOnKeyListener);
        m_WebViewAdvanced.setVisibility(View.GONE);
        
        m_WebViewAdvanced.loadDataWithBaseURL(null, m_Banner.getAdvancedContent(),
        										"text/html", "utf-8", null);
        m_AdvancedProgress = new ProgressBar(context);
        FrameLayout.LayoutParams progressLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        																   FrameLayout.LayoutParams.WRAP_CONTENT);
        progressLP.gravity = Gravity.CENTER;
        m_AdvancedProgress.setLayoutParams(progressLP);
        m_AdvancedProgress.setVisibility(View.GONE);
        
        m_AdvancedLayout = new FrameLayout(context);
        m_AdvancedLayout.setLayoutParams(new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        m_AdvancedLayout.setBackgroundColor(Color.BLACK);
        m_AdvancedLayout.addView(m_WebViewAdvanced);
        m_AdvancedLayout.addView(m_AdvancedProgress);

        m_WindowManager.addView(m_AdvancedLayout, 
                					m_StartupLayoutParams);
        
        if(m_Banner != null && m_Core!=null)
        	m_Core.sendAction(m_PlaceId, m_Banner, ActionItem.ADVOPEN);
	}
	
	/**
	 * Removes the overlay from the window manager and swallows any exception, such as for an
	 * overlay already removed; the field references are kept.
	 */
	private void advancedBannerHide()
	{
		if(m_WindowManager!=null && m_AdvancedLayout != null)
			try
			{
				m_WindowManager.removeView(m_AdvancedLayout);
			}catch (Exception e) {
				
			}
	}
	
	/**
	 * Runs AWCore.getBannerForPid on its own thread and posts the result, null included, to
	 * onRequestComplete; bannerShow passes a null banner to the no-banner listener.
	 */
	private class BannerRequestThread extends Thread{
		/**
		 * Its own copy of the place ID, separate from AWView.m_PlaceId.
		 */
		private char m_PlaceId;
		private String m_keyWords;
		
		public BannerRequestThread(char placeId, String keyWords){
			m_PlaceId = placeId;
			m_keyWords = keyWords;
			setName("AWBannerRequestThread");
		}

		@Override
		public void run() {
			super.run();
			AWBanner banner = m_Core.getBannerForPid(m_PlaceId, m_keyWords);
			Message msg = new Message();
			msg.obj = banner;
			onRequestComplete.sendMessage(msg);
		}
	}
	
	/**
	 * Consumes every touch event, and only ACTION_UP acts. Plain banners show the menu dialog the
	 * banner builds for this place ID, if there is one; advanced banners open the overlay.
	 */
	private class onBannerTouchListener implements OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			if(m_Banner!=null && event.getAction()==MotionEvent.ACTION_UP)
			{
				Context context = AWView.this.getContext();
				if(!m_Banner.isAdvanced())
				{
					AlertDialog menu = m_Banner.getMenuForContext(context, m_PlaceId);
					if(menu != null) menu.show();
				}
				else
				{
					advancedBannerShow();
				}
			}
			return true;
		}	
	}
	
	private class TypicalBannersClient extends WebViewClient
	{
		private Context m_Context;
		
		public TypicalBannersClient(Context context)
		{
			m_Context = context;
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// Guards against a page finishing after bannerHide has cleared m_BannerView.
			if(m_BannerView!=null && m_Banner!=null)
			{
				changeOrientation();
				if(m_Banner.isCloseable())
				{
					// Delays are in seconds, so an autohide delay of 3 schedules bannerHide after
					// 3000 ms. Autohide runs only for a positive delay, while a closeable banner
					// always gets its close button scheduled, even with a zero delay.
					if(m_Banner.getAutohideDelay()>0)
					{
						m_AutohideTimer = new Timer("AdWired autohide delay");
						m_AutohideTimer.schedule(new HideTimerTask(), (long)(m_Banner.getAutohideDelay()*1000));
					}
					m_CloseButtonTimer = new Timer("AdWired close button delay");
					m_CloseButtonTimer.schedule(new ShowCloseButtonTask(), (long)(m_Banner.getCloseButtonDelay()*1000));
				}
	    		// SHOWN is reported and the start listener fired for every banner, closeable or
	    		// not.
	    		m_Core.sendAction(m_PlaceId, m_Banner, ActionItem.SHOWN);
				if(m_OnStartListener!=null)
					m_OnStartListener.onStart();
			}
		}
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, final String url)
	    {
	    	// Every link in a regular banner asks for confirmation, and returning true keeps the
	    	// WebView from loading it. Yes starts an ACTION_VIEW intent with the client's context;
	    	// failures, such as no matching activity, are only logged.
	    	super.shouldOverrideUrlLoading(view, url);
	    	AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
	    	Resources res = Resources.getInstance(getContext());
	    	ad.setTitle(res.open_link_title);

	    	ad.setMessage(res.open_link_message);

			ad.setPositiveButton(res.dialog_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						m_Context.startActivity(browserIntent);
					}
					catch(Exception e)
					{
						Log.e(TAG + "webViewClient", "Can't open link: " + e.getMessage());
					}
				}
			});
			ad.setNegativeButton(res.dialog_no, null);
			ad.create().show();
	    	return true;
	    }
	}
	
}
