/*
 * Runs one activity as four stacked layouts: splash, two instruction screens and a main scan
 * screen. SetState switches between them by visibility and wires each screen's buttons when that
 * screen is entered. The main screen imitates a fingerprint scan: holding the scan button for
 * about 2.2 to 3 seconds without sliding off plays an unlock sound and finishes the activity,
 * while any other press plays an error. A banner is loaded at start and an interstitial is
 * preloaded, then shown on forward steps with two fallback providers, and events are logged
 * through the shared logger. On first run in a region judged European, a cookie notice is shown.
 */
package com.galvivex.fingerprintlock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AdOptions;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialListener;
import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SplashActivity extends Activity {	
	/**
	 * Set to the current instance in onCreate and cleared in onDestroy only if it still points at
	 * that instance.
	 */
	public static Activity mainActivity = null;
	public static boolean isVisible = true;	 
	/**
	 * Reset to false when an AppBrain interstitial is dismissed.
	 */
	public static boolean adVisible = false;
	
	/**
	 * Resource id of the layout now visible; SetState hides it before showing the next one, and
	 * onBackPressed switches on it.
	 */
	int m_state;
	Context m_context;
	DialogRating m_ratingDiag;
	/**
	 * Scan button bounds in its parent's coordinates, captured on each ACTION_DOWN and tested on
	 * ACTION_MOVE.
	 */
	Rect m_rect = null;
	/**
	 * Hold timer started on each press and cancelled when that press fails.
	 */
	CountDownTimer m_counter;
	ImageButton laser;
	MediaPlayer m_soundScan;
	MediaPlayer m_soundError;
	MediaPlayer m_soundUnlock;
	
	AppEventsLogger logger;
	InterstitialAd interstitial;
	AdRequest adRequest;
	
	/**
	 * True only inside the release window: set by the hold timer after about 2.2 s, and cleared at
	 * 3 s, on any failure and on each new press.
	 */
	boolean m_canUnlock;
	/**
	 * Set once a press has failed; it stops the timer from enabling unlock and prevents a second
	 * error sound on release.
	 */
	boolean m_UnlockErr;
	/**
	 * Makes the rating dialog appear only the first time the second instruction screen is entered.
	 */
	boolean rating_showed=false;
	
	@Override
	protected void onResume() {
	    super.onResume();
	    AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    m_soundScan.release();
	    m_soundError.release();
	    m_soundUnlock.release();
	    // The instance is compared before clearing so that a newer instance which already replaced
	    // the static reference keeps it.
	    if(mainActivity == SplashActivity.this)
	    	mainActivity = null;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.FullscreenTheme);
        setContentView(R.layout.activity_splash);
        
        // The second call replaces the first, leaving the activity locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_state = R.id.layout_splash;
        m_context = SplashActivity.this;
        
        // The logger must exist before banner, ads_cacheInterstitial and showCookies, because
        // showCookies logs at once and the ad listeners log later.
        logger = AppEventsLogger.newLogger(SplashActivity.this);
        
        banner();
        // This creates the interstitial field that interstitial() dereferences, so it must run
        // before any button can trigger it.
        ads_cacheInterstitial();
        showCookies();
        
        mainActivity = SplashActivity.this;
        isVisible = true;
   
        // SetState first hides whatever m_state names, so m_state must already hold a valid id;
        // with both set to the splash layout, this call hides and then reshows the same view.
        SetState(R.id.layout_splash);

        m_canUnlock = false;
        m_UnlockErr = false;
        // The players are first used by the scan touch handler, which cannot fire before onCreate
        // returns; onDestroy releases all three.
        m_soundError = MediaPlayer.create(m_context, R.raw.sound_error);
        m_soundScan = MediaPlayer.create(m_context, R.raw.sound_scan);
        m_soundUnlock = MediaPlayer.create(m_context, R.raw.sound_unlock);
    }

    @Override
    public void onBackPressed() {
        // Back steps one screen backwards; on the main scan layout no case matches, so back does
        // nothing there.
        switch(m_state) {
        	case R.id.layout_splash:
        		
        		// The dialog cannot be cancelled, and only Yes finishes the activity.
        		new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit?") 
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show(); 
        		
        		break;
        	// Going back from the first instructions to splash also tries to show an interstitial.
        	case R.id.layout_ins1:
        		SetState(R.id.layout_splash);
        		interstitial();
        		break;
        	case R.id.layout_ins2:
        		SetState(R.id.layout_ins1);
        		break;
        }
    }
    
    /**
     * Hides the layout named by m_state, shows the layout with the given id, records it, then
     * installs that screen's listeners. Listeners are set again on every entry and replace the
     * earlier ones. An id with no matching view makes findViewById return null, and the
     * setVisibility call then throws.
     */
    @SuppressWarnings("deprecation")
	public void SetState(int id) {
        RelativeLayout layout_curr = findViewById(m_state);      
        layout_curr.setVisibility(View.INVISIBLE);
        
        RelativeLayout layout_next = findViewById(id);
        layout_next.setVisibility(View.VISIBLE);
        
        m_state = id;
        
        switch(id) {
        	case R.id.layout_splash:
        		ImageButton button_start = findViewById(R.id.button_start);
        		button_start.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SetState(R.id.layout_ins1);
		        		interstitial();
					}
				});
        		break;
        	case R.id.layout_ins1:
        		ImageButton button_next = findViewById(R.id.button_next);
        		button_next.setOnClickListener(new View.OnClickListener() {
        			@Override
					public void onClick(View v) {
						SetState(R.id.layout_ins2);
					}
				});
        		break;
        	case R.id.layout_ins2:
        		

        		if(rating_showed==false) {
        			rating_showed=true;
            		m_ratingDiag = new DialogRating(m_context);
            		m_ratingDiag.show();
            		
            		ImageButton button_yes = m_ratingDiag.findViewById(R.id.button_rating_yes);
            		button_yes.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						m_ratingDiag.dismiss();
    						
    						Intent intent = new Intent(Intent.ACTION_VIEW);
    						intent.setData(Uri.parse("market://details?id=" + m_context.getApplicationContext().getPackageName()));
    					    m_context.startActivity(intent);

    					}
    				});
            		
            		ImageButton button_no = m_ratingDiag.findViewById(R.id.button_rating_no);
            		button_no.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						m_ratingDiag.dismiss();	
    		        		interstitial();
    					}
    				});
        		}

        		// The Next button is wired even when the dialog is skipped; it moves to the scan
        		// layout and tries an interstitial.
        		ImageButton button_next2 = findViewById(R.id.button_next2);
        		button_next2.setOnClickListener(new View.OnClickListener() {
        			@Override
					public void onClick(View v) {
						SetState(R.id.layout_main);
		        		interstitial();
					}
				});
        		break;
        	case R.id.layout_main:	
        			
        		// The date label uses English abbreviations for weekday and month whatever the
        		// device locale, with the day of month between them.
        		Calendar currDay = Calendar.getInstance();    		
        		Date date = currDay.getTime();

        		SimpleDateFormat dayFormat = new SimpleDateFormat("EE",Locale.ENGLISH);
        		String day = dayFormat.format(date.getTime());
        		int dayNo = currDay.get(Calendar.DAY_OF_MONTH);
        		SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        		String month_name = monthFormat.format(currDay.getTime());
        		TextView text_date = findViewById(R.id.dayofweek);
        		text_date.setText(day+" "+dayNo+" "+month_name);
        		
        		
        		final ImageButton button_scan = findViewById(R.id.button_scan);
        		button_scan.setOnTouchListener(new View.OnTouchListener() {
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
                	    ImageButton label_textmain = findViewById(R.id.label_textmain);
        				
        				switch (event.getAction()) {
                	    	case MotionEvent.ACTION_DOWN:
                	    		// Each press starts fresh: the hint is hidden and the error and
                	    		// unlock flags are cleared.
                	    		label_textmain.setVisibility(View.INVISIBLE);
                	    		
                	    		m_UnlockErr = false;
        						m_canUnlock = false;
        						
        						m_soundScan.setLooping(true);
        						m_soundScan.start();         					
        						Log.i("DOWN", "....");        						
        						// Area the finger must stay in: the button's own bounds, in parent
        						// coordinates.
        						m_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        						
        						laser = findViewById(R.id.label_laser);
        						// Moves the laser up by 75 dp converted to pixels; at density 2.0
        						// that is -150 px, and REVERSE with a 500 ms duration gives one
        						// up-and-back sweep per second.
        						TranslateAnimation laserAnim = new TranslateAnimation(0,0,0,-75*getResources().getDisplayMetrics().density);
    							laserAnim.setRepeatMode(Animation.REVERSE);
    							laserAnim.setRepeatCount(Animation.INFINITE);
    							laserAnim.setDuration(500);
    							laserAnim.setInterpolator(new LinearInterpolator());
        						laser.startAnimation(laserAnim);
        	    				
        						// The button pulses between 20% and full opacity on the same 500
        						// ms rhythm.
        						AlphaAnimation blinkanimation = new AlphaAnimation(0.2f, 1.0f);
        						blinkanimation.setDuration(500);
        						blinkanimation.setRepeatCount(Animation.INFINITE);
        						blinkanimation.setRepeatMode(Animation.REVERSE);							        						
        						button_scan.startAnimation(blinkanimation);
        						       				
        						// The timer runs 3000 ms with 1 ms ticks. Once millisUntilFinished
        						// reaches 800 or less, after about 2200 ms of holding, unlock is
        						// allowed unless the press already failed; onFinish at 3000 ms
        						// withdraws it again.
        						m_counter = new CountDownTimer(3000, 1) {								
									@Override
									public void onTick(long millisUntilFinished) {
										Log.i("COUNTER", "...."+millisUntilFinished);
										// Highlight time: 2.2s
										if(millisUntilFinished<=(3000-2200) && !m_UnlockErr)
											m_canUnlock = true;
									}									
									@Override
									public void onFinish() {
										m_canUnlock = false;
									}
        						}.start();
        						break;
                		
        						case MotionEvent.ACTION_UP:
        							Log.i("UP", "....");
        							
        							// Success needs a release inside the window: releasing at 2500
        							// ms finds m_canUnlock true, at 1500 ms false because the
        							// timer is still above 800, and at 3200 ms false because
        							// onFinish has run.
        							if(m_canUnlock && !m_UnlockErr) {
	        							m_soundScan.stop();
	        							laser.clearAnimation();
	        							button_scan.clearAnimation();
	    		            	    	m_soundUnlock.start();
	    		            	    	
	        							// Finishes the activity 500 ms after the unlock sound
	        							// starts.
	        							new CountDownTimer(500, 1) {							
											@Override
											public void onTick(long millisUntilFinished) {
											}
											
											@Override
											public void onFinish() {
												finish();
											}
	        							}.start();
        							}else{ 
        								m_soundScan.pause();
        								// If the press already failed on a move, its error sound
        								// has played and is not repeated here.
        								if(m_UnlockErr==false)
        									m_soundError.start();
        								m_UnlockErr = true;
            							m_canUnlock = false;
            							// Cancelling the timer stops later ticks and onFinish for
            							// this press.
            							m_counter.cancel();
            							laser.clearAnimation();
            							button_scan.clearAnimation();
            							label_textmain.setVisibility(View.VISIBLE);
            						}
        							break;
                		
        						case MotionEvent.ACTION_MOVE:
        							Log.i("MOVE", "....");
    		            			// Only the first exit from the bounds counts; after a failure,
    		            			// further moves are ignored until the next ACTION_DOWN.
    		            			if(!m_UnlockErr) {
    		            			
	            						// getX and getY are relative to the button, so adding its
	            						// left and top converts them to m_rect's parent
	            						// coordinates; with the button at left 100, a touch at x =
	            						// -5 gives 95, which lies outside and fails the press.
	            						if(!m_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
	            							Log.i("MOVE OUTSIDE", "....");
	            							m_soundScan.pause();	            					
	            							m_soundError.start();
	            							m_UnlockErr = true;
	            							m_canUnlock = false;
	            							m_counter.cancel();
	            							laser.clearAnimation();
	            							button_scan.clearAnimation();
	            							label_textmain.setVisibility(View.VISIBLE);
	            						}
    		            			}
    		            			break;
        							
        					}	        				
        					return false;
        				}
        			});
        		break;
        }
    }

    /**
     * This is the last fallback in interstitial(); its listener logs when the ad is presented and
     * clears adVisible on dismissal.
     */
    private void interstitial_appbrain() {
    	AdOptions options = new AdOptions();
    	options.setListener(new InterstitialListener() {			
			@Override
			public void onPresented() {
				Log.d("APPBRAIN", "onPresented");
				logger.logEvent("interstitial_appbrain_showed");
			}
			
			@Override
			public void onDismissed(boolean arg0) {
				adVisible = false;
				Log.d("APPBRAIN", "onDismissed");
			}
			
			@Override
			public void onClick() {
				Log.d("APPBRAIN", "onClick");
			}
		});
    	
    	AppBrain.getAds().showInterstitial(this, options);	
	}
    
    private void banner() {
    	AdView mAdView = findViewById(R.id.adView);
    	AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // If the AdView banner fails to load, AppBrain is initialized and its banner view is made
        // visible in its place.
        mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				logger.logEvent("banner_admob_failed");
				AppBrain.init(SplashActivity.this);
				findViewById(R.id.appbrain_banner).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAdLoaded() {
				logger.logEvent("banner_admob_showed");
			}			
		});
    }
    
    /**
     * Shows an interstitial only while this app's process is in the foreground. It tries the
     * preloaded InterstitialAd first, then MobileCore, then AppBrain when MobileCore reports a
     * show-error, not-ready, already-showing or no-connection result. Each step logs an event, and
     * nothing is shown when the process is not in the foreground.
     */
    public void interstitial() {		
    	if(isAppOnForeground(this)) {
    		logger.logEvent("isAppOnForeground_yes");
    	
        	if (interstitial.isLoaded()) {
        		interstitial.show();	        		
        		logger.logEvent("interstitial_admob_showed");
      	    } else {
      	    	logger.logEvent("interstitial_admob_failed");
      	    	
      		   	MobileCore.showInterstitial(this, new CallbackResponse()
      		  	{
      		      	@Override
      		      	public void onConfirmation(TYPE type)
      		      	{
      		      		if(type.equals(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR) ||
      		      				type.equals(CallbackResponse.TYPE.INTERSTITIAL_NOT_READY) ||
      		      				type.equals(CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING) ||
      		      				type.equals(CallbackResponse.TYPE.INTERSTITIAL_NO_CONNECTION)) {
      		      		
      		      			logger.logEvent("interstitial_mobilecore_failed");  		      			
      		      			interstitial_appbrain();
      		      		}
      		      		else {
      		      			logger.logEvent("interstitial_mobilecore_showed");
      		      		}
      		      	}
      		  	});      	    	
      	    }
    	} else {
    		logger.logEvent("isAppOnForeground_no");
    	}
    }
    
    /**
     * Shows a blank, indeterminate progress dialog until the first interstitial load succeeds or
     * fails. The listener reloads after each close so that the next interstitial() call can find a
     * loaded ad.
     */
    public void ads_cacheInterstitial() {
    	final ProgressDialog proDialog = ProgressDialog.show(this, "", "", true);
    	
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    requestNewInterstitial();
	    interstitial.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdClosed() {
	    		requestNewInterstitial();
	    	}
	    	
	    	@Override
	    	public void onAdLoaded() {
	    		if(proDialog!=null) {
		    		proDialog.dismiss();
		    	}
	    	}
	    	
	    	@Override
	    	public void onAdFailedToLoad(int e) {
	    		if(proDialog!=null) {
	    			proDialog.dismiss();
	    		}
	    	}
	    });
    }
    
    private void requestNewInterstitial() {
    	// A fresh request is built for every load and kept in the adRequest field.
    	adRequest = new AdRequest.Builder().build();

    	interstitial.loadAd(adRequest);
	}
    
    /**
     * True only if the running-process list holds a process named exactly as this package with
     * foreground importance; a null list yields false.
     */
    private boolean isAppOnForeground(Context context) {
    	boolean ret = false;
    	
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	
    	if(appProcesses != null){
    		final String packageName = context.getPackageName();
    		
    		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
    			if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
    					appProcess.processName.equals(packageName)){
    				ret = true;
    				break;
                }
    		}
    	}
    	
      return ret;
    }

    /**
     * Checks SIM country, then network country, then the default time zone, and returns true at
     * the first European match. Any exception, or a time zone ID shorter than 10 characters, marks
     * detection as failed.
     */
    public boolean isEU(Activity a) {
    	boolean errOccurred = false;
    	
    	try {
			TelephonyManager telMgr = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = telMgr.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) {
		        String sc = simCountry.toUpperCase();
		        
		        if(EUCountry.contains(sc)) {
			    	return true;
			    }	
		    }	
		} catch (Exception e) {
			errOccurred = true;
		}
		
		try {
			TelephonyManager telMgr = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = telMgr.getPhoneType();
			
			// The network country is read only for phone types other than CDMA and none.
			if(phoneType != TelephonyManager.PHONE_TYPE_CDMA && phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				String networkCountry = telMgr.getNetworkCountryIso();
			    if (networkCountry != null && networkCountry.length() == 2) { 
			        String nc = networkCountry.toUpperCase();
			        
			        if(EUCountry.contains(nc)) {
				    	return true;
				    }	
			    }
			}
		} catch (Exception e1) {
			errOccurred = true;
		}

		try {
			// For example, "Europe/Paris" lowercases to "europe/paris", 12 characters containing
			// "euro", so the method returns true; "UTC" has 3 characters and counts as a failure;
			// "America/New_York" passes the length test but does not match.
			String tzID = TimeZone.getDefault().getID().toLowerCase();		
			if(tzID.length() < 10) {
				errOccurred = true;
			} else {
				if (tzID.contains("euro")) { 
			    	return true;  
			    }
			}
		} catch (Exception e2) {
			errOccurred = true;
		}
		
		// When detection failed, assume EU
	    return errOccurred;
	}
    
	public void showCookies() {
		final SharedPreferences settings = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
		// The notice shows when isFirstRun is missing or true and isEU agrees; isEU is not
		// evaluated once the flag is false.
		if (settings.getBoolean("isFirstRun", true) && isEU(SplashActivity.this)) {
			
			TextView view_message = new TextView(this);
		    view_message.setText(R.string.cookies_msg);
		    // LinkMovementMethod lets links inside the message text be followed.
		    view_message.setMovementMethod(LinkMovementMethod.getInstance()); 
		        
			new AlertDialog.Builder(this)
			.setCancelable(false)
		    .setTitle("Cookies")
		    .setView(view_message)
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		// Only OK stores isFirstRun=false, and the dialog cannot be cancelled, so the
		    		// notice returns on later launches until OK is pressed.
		    		SharedPreferences.Editor editor = settings.edit();
		    		editor.putBoolean("isFirstRun", false);
		    		editor.commit();	                    		
		    	}
		 	}) 
		 	.show();
			
			logger.logEvent("Cookies_showed");
		 } else {
			logger.logEvent("Cookies_not_showed");
		 }
   	}
	
	/**
	 * Two-letter codes that contains checks against the uppercased country strings from isEU.
	 */
	private enum EUCountry {
	    AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV, LT, LU, MT, NL, PL, PT, RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK;
	    
	    /**
	     * Linear scan comparing constant names while ignoring case; a null or unlisted string
	     * returns false.
	     */
	    public static boolean contains(String s) {
	        boolean ret = false;
	        for (EUCountry country : EUCountry.values()) {
	            if (country.name().equalsIgnoreCase(s)) {
	                ret = true;
	                break;
	            }
	        }
	        return ret;
	    } 
	}
}
