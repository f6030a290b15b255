/*
 * Runs an HTML5 game from private storage inside a WebView and keeps that copy in step with a
 * server. On first run, or when the stored page is missing, the bundled game is copied from the
 * APK assets. On every start a version file is downloaded. When the version differs, a define file
 * listing each game file with its MD5 hash is downloaded, and only new or changed files are
 * fetched. Before the game is shown, stored files are hashed again; a damaged define wipes and
 * reinstalls the game. Worker steps return to the main thread through one Handler keyed by
 * msg.arg1, and downloads report back through AsyncResponse callbacks.
 */
package com.talvatec.castledefense;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // For Firebase Log Messages
    private static final String TAG = "MainActivity_Tag";

    // interstitialAd
    private com.facebook.ads.InterstitialAd interstitialAd;

    // Admob
    private static final String AD_REWARDED_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private static final String AD_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private RewardedAd amRewardedAd;
    private InterstitialAd amInterstitialAd;

    // Game Asset Name - Locale Name
    private static final String ASSET_GAME_NAME = "castle_defense";	// Game Name
    /**
     * Entry page inside the storage folder; if it is missing, init and onRequestPermissionsResult
     * copy the whole game from the assets again instead of checking the server version.
     */
    private static final String INDEX_HTML = "index.html";

    // Asset File Copy
    private static final int UPDATE_REQUEST_CODE = 65;
    private static final String GAME_NAME = "castle_defense";
    /**
     * Name of the folder under getFilesDir() that holds the installed game. Every local game path
     * is built from it, and isInGameDirectory rejects any path that resolves outside it.
     */
    private static final String STORAGE_GAME_NAME = "castle_defense";
    private String ASSET_PATH = "file:///android_asset/";

    // Directory Setting
    public static int download_file_count;
    /**
     * Set when a file of the current DownloadGameFile batch fails. It is read once the shared
     * counter download_file_count reaches the batch size, to decide whether the new version is
     * recorded.
     */
    private boolean download_failed;
    public static final int progress_bar_type = 0;
    private static final String SERVER_GAME_NAME = "castle_defense";
    /**
     * Prefix shared by the two control files. DownloadFileFromURL finds them by substring match on
     * the full names below, which sends them to the JSON server base instead of the versioned game
     * folder.
     */
    private static final String SERVER_CHECK_NAME = "__server__";
    private static final String VERSION_CHECK_JSON = SERVER_CHECK_NAME + "versioncheck.json";
    /**
     * Kept in the game folder next to the game, at castle_defense/__server__gamedefine.json. Each
     * define download overwrites it, so SetLocalGameDefineJSON must read the old copy first.
     */
    private static final String GAME_DEFINE_JSON = SERVER_CHECK_NAME + "gamedefine.json";
    /**
     * Appended to the local game URL as the env query parameter in loadGameWebview, so the page
     * can tell which build it runs in.
     */
    private static final String GAME_BUILD_TYPE = "real";	// dev(개발), qa(테스트), real(정식)

    private static final String SERVER_QA_PATH = "https://cdn.example/local_games_qa/"+SERVER_GAME_NAME+"/";
    /**
     * Base for game file downloads. DownloadFileFromURL appends V_, the current gameversion and
     * /unzip, then the file name with no separator added.
     */
    private static final String SERVER_LIVE_PATH = "https://cdn.example/local_games/"+SERVER_GAME_NAME+"/";

    private static final String JSON_SERVER_QA_PATH = "https://api.example/local_games_qa/"+SERVER_GAME_NAME+"/";
    /**
     * Base for the version file and the define file; the control file name is appended to it
     * directly.
     */
    private static final String JSON_SERVER_LIVE_PATH = "https://api.example/local_games/"+SERVER_GAME_NAME+"/";

    private static final String TYPE_DEV = "dev";
    private static final String TYPE_QA = "qa";
    private static final String TYPE_REAL = "real";

    /**
     * WebView that runs the game page. Most javascript: callbacks (ads, login, lifecycle, back
     * key) target it. It stays null until ShowGame runs, and onDestroy sets it back to null.
     */
    public WebView gameWebView;
    /**
     * Second WebView from the layout. ShowGame gives it the same settings, clients and bridge as
     * the game view.
     */
    public WebView webView;

    private WebViewInterface mWebViewInterface;

    /**
     * Step codes carried in msg.arg1 to handler. Each code starts one step of the install, update
     * and check chain on the main thread.
     */
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_COPIED_STORAGE = 1;
    private static final int MESSAGE_CHEAT_CHECK = 2;
    private static final int MESSAGE_SHOW_GAME = 3;
    private static final int MESSAGE_CHEAT_GAME = 4;


    /**
     * Becomes true in ShowGame. Until then the back key does nothing, resume and pause are not
     * passed to the page, and interstitial load errors are not reported to it.
     */
    private boolean isShowGame = false;
    private View decorView;
    private int uiOption;
    /**
     * Set by the bridge's orientationChange. While it is true, onPageFinished forces landscape
     * again after each page load.
     */
    boolean rotationRequired = false;
    /**
     * Preferences file "pref", opened in init. It holds gameversion, gamedefine, gamedefine_hash,
     * the login flag, the shortcut flag and the page's web__ keys. Methods using this field need
     * init to have run first.
     */
    SharedPreferences pref = null;
    SharedPreferences.Editor pref_editor = null;
    /**
     * Installed game version. It is -1 when the key is absent, which makes init copy the game from
     * the assets. It is set to the server version before any define or game download task is
     * built, because each task reads it once to form its server folder.
     */
    private static int gameversion = 1;
    /**
     * Value SaveVersion stores when gameversion is still -1, for example right after a reinstall
     * from the assets sets it to -1 on purpose.
     */
    private static final int DEFAULT_VERSION = 1;

    // Version code of this app build, compared with "appversion" from the server
    private static final int APP_VERSION_CODE = 27;

    /**
     * Folder and file lists of the define as it was before the new define overwrites it.
     * JSONArrayMerge diffs them against the server lists. Both are reset to null and refilled by
     * SetLocalGameDefineJSON.
     */
    JSONArray default_folders = null;
    JSONArray default_files = null;

    /**
     * file: URI of the temp file a camera capture writes to. onActivityResult uses it as the
     * chosen file when the camera result carries no data URI.
     */
    private String mCameraPhotoPath;
    /**
     * Callbacks of the page's file input: this one for the older single-URI chooser paths, the
     * next for onShowFileChooser. onActivityResult answers whichever is set and then clears both.
     */
    ValueCallback mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Fixed user-agent string. The game view, the second view and every popup WebView send it.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_2 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Mobile/14F89 Safari/602.1";
    /**
     * Same value as INPUT_FILE_REQUEST_CODE. Results of the older openFileChooser paths are
     * therefore handled by the same branch in onActivityResult as the image chooser.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    private static final String OAUTH_CLIENT_ID_REAL = "YOUR_OAUTH_CLIENT_ID_REAL.apps.googleusercontent.com";
    private static final String OAUTH_CLIENT_ID_QA = "YOUR_OAUTH_CLIENT_ID_QA.apps.googleusercontent.com";

    /**
     * Server client ID passed to requestIdToken. The Google account then carries an ID token,
     * which firebaseAuthWithGoogle exchanges for a Firebase credential.
     */
    private static final String OAUTH_CLIENT_ID = OAUTH_CLIENT_ID_REAL;

    private static final int RC_SIGN_IN = 900;

    private FirebaseAuth firebaseAuth;
    CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    public static final String LOGIN_WEBVIEW_URL = "https://dev.example/spike/src/login.html";
    private FrameLayout container;
    /**
     * Becomes true when a popup navigates to a Facebook or Google sign-in page. The next allowed
     * login-host navigation then removes the popup and clears the flag.
     */
    private boolean isPopup = false;
    private boolean isExitPopup = false;
    private ImageView imageView;
    private Animation anim;

    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Popup WebView created for window.open. Only the latest popup is referenced, and a new popup
     * replaces the reference.
     */
    public WebView webViewPop;
    /**
     * True while an interstitial or rewarded ad is open. onPause reads it, so an ad taking the
     * screen does not pause the game page.
     */
    private boolean isAdShow;

    private static final int PERMISSIONS_REQUEST_STORAGE = 1;

    /**
     * Firebase instance token. It stays empty until the request started in onCreate succeeds, and
     * the page reads it through getPushToken.
     */
    private String pushToken = "";
    private String loginInfo = "";

    /**
     * Display size in pixels, taken once in onCreate. resizeWebview uses it as the right and
     * bottom edges.
     */
    Point webview_size;
    private RewardedVideoAd rewardedVideoAd;

    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Photo URL of the last Google account. getFirebaseToken sends it when the Firebase user has
     * no photo URL.
     */
    private String google_photo = "";

    /**
     * At most one progress dialog is open. showPercentProgress, ShowGame, CheckGameCheatFile and
     * onDestroy close the current one before replacing or dropping it.
     */
    GameProgressDialog gameProgressDialog = null;
    AppUpdateDialog appUpdateDialog = null;

    /**
     * Order matters here. The update listener is registered before the keyguard check, so
     * onDestroy can always unregister it. Ads and window flags are set up next. init then starts
     * the game chain, and createDesktopIcon runs after init because it needs pref.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Reacts to in-app update progress. A finished download offers the Install snackbar. Once
        // the update is installed, the listener removes itself; other states are only logged.
        installStateUpdatedListener = new
                InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        if (state.installStatus() == InstallStatus.DOWNLOADED){
                            popupSnackbarForCompleteUpdate();
                        } else if (state.installStatus() == InstallStatus.INSTALLED){
                            if (appUpdateManager != null){
                                appUpdateManager.unregisterListener(installStateUpdatedListener);
                            }

                        } else {
                            Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
                        }
                    }
                };
        appUpdateManager.registerListener(installStateUpdatedListener);


        // check if the device's screen is locked
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // With the lock screen showing, onCreate returns here. No layout, ads, preferences or game
        // start are set up in this instance.
        if(keyguardManager.inKeyguardRestrictedInputMode()) {
            return;
        }

        if(gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
        }
        gameProgressDialog = null;
        setContentView(R.layout.activity_main);

        // Admob - initialize
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The interstitial is requested at once so one can be ready when the page calls
        // showInterstitialAd. The listener set below reloads it after each close or failure.
        amInterstitialAd = new InterstitialAd(this);
        amInterstitialAd.setAdUnitId(AD_INTERSTITIAL_UNIT_ID);

        final AdRequest adRequest = new AdRequest.Builder().build();
        amInterstitialAd.loadAd(adRequest);

        amInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "onInterstitialAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load is passed to the page only once the game is shown. A new load is
                // then tried after 10 seconds, and this repeats while loads keep failing.
                Log.i(TAG, "onInterstitialAdLoadError error code = " + i );

                if (gameWebView != null && isShowGame) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('interstitial', 'onError')");
                }

                final Handler adHandler = new Handler();
                adHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        amInterstitialAd.loadAd(new AdRequest.Builder().build());

                    }
                }, 10000);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "onInterstitialAdOpened");
                // Marks the ad as open so onPause leaves the page running while the ad covers the
                // activity.
                isAdShow = true;
            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {
                // After a close, the page is told the ad was dismissed and a new ad is requested,
                // because a shown InterstitialAd is not shown a second time.
                Log.i(TAG, "onInterstitialAdDismissed");
                if (gameWebView != null) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('interstitial', 'onDismissed')");
                }

                isAdShow = false;
                amInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Admob - RewardedAd
        amRewardedAd = createAndLoadRewardedAd();

        // Allows every operation on the main thread under StrictMode, so disk and network work
        // started from main-thread callbacks is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("app_open", null);
        decorView = getWindow().getDecorView();



        // Adds hide-navigation, full-screen and sticky-immersive flags to the current ones, each
        // behind the API level that introduced it. onWindowFocusChanged applies the same three
        // flags again when focus returns.
        uiOption = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOption);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Log.d("Start! ", "start app");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView debugging is a process-wide switch. It is turned off here, and ShowGame and
            // loadGameWebview turn it on when the game is shown.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fetches the Firebase instance ID in the background. The token is stored in pushToken for
        // the page; a failure is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            InstanceIdResult result = task.getResult();
                            String appId = result.getId();
                            pushToken = result.getToken();
                            Log.d("MainActivity_Tag", "Token id : " + appId);
                        } else {
                            Log.d("MainActivity_Tag", "Token Exception : " + task.getException().toString());
                        }
                    }
                });

        // Captured once; a later rotation does not update webview_size.
        webview_size = getScreenSize(this);

        // init starts either the asset copy or the server version check. createDesktopIcon then
        // asks for a home-screen shortcut on the first launch only.
        init();
        createDesktopIcon();
    }

    /**
     * Creates a rewarded ad and starts its load, returning before the load ends; callers keep it
     * in amRewardedAd and check isLoaded before showing. A failed load is reported to the page as
     * onLoadFail, and another ad is created after 10 seconds.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this,
                AD_REWARDED_UNIT_ID);

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

                super.onRewardedAdLoaded();
                Log.i(TAG, "onRewardedAdLoaded" );

            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {

                super.onRewardedAdFailedToLoad(i);

                Log.i(TAG, "onRewardedAdFailedToLoad error code = " + i );

                if (gameWebView != null) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('video', 'onLoadFail')");
                }

                final Handler adHandler = new Handler();
                adHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        createAndLoadRewardedAd();

                    }
                }, 10000);
            }
        };

        // Loading starts here. The callback above fires later on the main thread.
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    /**
     * Starts a Play update flow of the given type. Its result comes back in onActivityResult under
     * UPDATE_REQUEST_CODE. A send failure is only printed.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo, int type){
        try {
                appUpdateManager.startUpdateFlowForResult(
                    // Pass the intent that is returned by 'getAppUpdateInfo()'.
                    appUpdateInfo,
                    // The update type of the flow.
                    type,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e){
            e.printStackTrace();
        }
    }

    /** Displays the snackbar notification and call to action. */
    private void popupSnackbarForCompleteUpdate() {
        // Shows an indefinite snackbar that stays until acted on. Install calls completeUpdate,
        // which installs the downloaded update and restarts the app.
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.activity_main_layout),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("     Install     ", view -> {

            if (appUpdateManager != null){
                appUpdateManager.completeUpdate();
            }

        });
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        snackbar.show();
    }

    /**
     * Releases the ad, both WebViews, the progress dialog and the container's children.
     * appUpdateManager is created before the keyguard check in onCreate, so it is set even when
     * onCreate returned early.
     */
    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        if (gameWebView != null) {
            gameWebView.destroy();
            gameWebView = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if(gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
            gameProgressDialog = null;
        }

        if(container != null)
            container.removeAllViews();

        appUpdateManager.unregisterListener(installStateUpdatedListener);
        super.onDestroy();
    }

    /**
     * Opens the store page in whatever app handles ACTION_VIEW for that URI. showAppUpdateDialog
     * calls it from its OK button.
     */
    public void goToMarket() {
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setData(Uri.parse("https://store.example/"));
        startActivity(marketLaunch);

    }

    /**
     * Modal dialog for an update found by DownloadVersionCheckJSONFile; back and outside taps
     * can't close it. OK opens the store and ends the activity. Cancel ends the activity for
     * VERSIONTYPE_FORCE_UPDATE. For other types, Cancel continues as the version check would: the
     * same game version goes to the integrity check, and a new one is downloaded.
     */
    public void showAppUpdateDialog(int json_version, String title, String message, int dialogtype) {
        if(appUpdateDialog != null) {
            appUpdateDialog.CloseDialog();
            appUpdateDialog = null;
        }

        appUpdateDialog = new AppUpdateDialog(this, title, message, "OK", "CANCEL", dialogtype);
        appUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        appUpdateDialog.setCancelable(false);
        appUpdateDialog.setCanceledOnTouchOutside(false);
        appUpdateDialog.getWindow().setGravity(Gravity.CENTER);
        appUpdateDialog.show();

        appUpdateDialog.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Button Click", "Btn Cancel Click!!");
                if(dialogtype != VERSIONTYPE_FORCE_UPDATE) {
                    closeAppUpdateDialog();

                    if(json_version == gameversion) {
                        mHandleMessage(MESSAGE_CHEAT_CHECK);
                    } else {
                        // gameversion must change before DownloadGameDefineJSONFile, because each
                        // download task reads it once, when built, to form its server folder.
                        gameversion = json_version;
                        DownloadGameDefineJSONFile();
                    }

                } else {
                    MainActivity.this.finish();
                }
            }
        });

        appUpdateDialog.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Button Click", "Btn Cancel Click!!");

                goToMarket();
                finish();
            }
        });

    }

    public void closeAppUpdateDialog() {
        if(appUpdateDialog != null) {
            appUpdateDialog.CloseDialog();
        }
        appUpdateDialog = null;
    }

    /**
     * Replaces any open progress dialog with a new one showing progress out of max, centred on a
     * transparent background. Back and outside taps can't dismiss it.
     */
    public void showPercentProgress(String message, int progress, int max) {

        if (gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
            gameProgressDialog = null;
        }

        gameProgressDialog = new GameProgressDialog(this, progress, max, message);
        gameProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        gameProgressDialog.setCancelable(false);
        gameProgressDialog.setCanceledOnTouchOutside(false);
        gameProgressDialog.getWindow().setGravity(Gravity.CENTER);
        gameProgressDialog.show();
    }


    /**
     * Loads the saved version and the views, then chooses the first step of the game chain. Google
     * and Facebook sign-in are set up afterwards whatever the permission state, so the bridge's
     * login calls can work once the page is up.
     */
    public void init() {

        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref_editor = pref.edit();
        // -1 when the key was never written or was removed after a failed batch download.
        gameversion = pref.getInt("gameversion", -1);

        container = findViewById(R.id.webView_frame);

        imageView =  findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);
        nLoadingBar = findViewById(R.id.nLoadingBar);

        showProgressBar(context);

        // The game chain waits for storage permission. Without it, the same choice runs later in
        // onRequestPermissionsResult. Both rationale branches request the permission in the same
        // way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("Permision", "permision cancel!");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
            }
        } else {
            try {
                // Example: with no saved version, or no castle_defense/index.html under the files
                // directory, the game is copied from the assets first. Otherwise the stored
                // version is checked against the server.
                String indexPath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + INDEX_HTML;
                File index_file = new File(indexPath);

                // No saved version or no index file: copy the game from the assets first
                if (gameversion == -1 || !index_file.exists()) {
                    startProcess();
                } else {
                    // Otherwise start with the version check
                    DownloadVersionCheckJSONFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        firebaseAuth = FirebaseAuth.getInstance();
        callbackManager = CallbackManager.Factory.create();

        // Facebook results reach this callback through callbackManager in onActivityResult.
        // Success signs in to Firebase; a cancel or an error tells the page the sign-in was
        // cancelled.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                SNSLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                SNSLoginCancel();
            }
        });

        // Asks for an ID token for OAUTH_CLIENT_ID and the email address, which
        // firebaseAuthWithGoogle and getFirebaseToken use.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(OAUTH_CLIENT_ID)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Tells the page that a sign-in ended without a user. gameWebView must already exist, so this
     * works once ShowGame has run.
     */
    public void SNSLoginCancel() {
        gameWebView.loadUrl("javascript:SNSLoginCanceled()");
    }

    /**
     * Copies the bundled game on a worker thread and stores the copied define text and hash. It
     * then posts MESSAGE_COPIED_STORAGE, so the main thread moves on to the version check. An
     * exception stops the chain with only a stack trace.
     */
    public void startProcess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyAssetFileToStorage(ASSET_GAME_NAME, STORAGE_GAME_NAME);

                    Log.d("HideLoading", "HideLoading...");

                    SaveGameDefineString();
                    closeProgressBar();

                    mHandleMessage(MESSAGE_COPIED_STORAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /* Progressbar */
    public ProgressBar nLoadingBar;

    /**
     * Any exception is swallowed, so a call before nLoadingBar has been found has no effect.
     */
    public void showProgressBar (Context context) {
        try {
            nLoadingBar.setVisibility(ProgressBar.VISIBLE);
        } catch (Exception e) {}
    }
    /**
     * Also called from worker threads, in startProcess and the handler's steps. Any exception
     * there is ignored.
     */
    public void closeProgressBar () {
        try {
            nLoadingBar.setVisibility(ProgressBar.INVISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Dialog types for showAppUpdateDialog. Only VERSIONTYPE_FORCE_UPDATE changes what Cancel
     * does.
     */
    private static final int VERSIONTYPE_NONE = 0;
    private static final int VERSIONTYPE_NO_FORCE_UPDATE = 1;
    private static final int VERSIONTYPE_FORCE_UPDATE = 2;

    /*
     * Checks the stored game files against the saved game define and its hashes.
     */

    private boolean CheckGameCheatFile() {
        // Runs on the worker thread started for MESSAGE_CHEAT_CHECK. It returns true when the
        // stored game must be wiped and reinstalled, and false when it may be shown. Single
        // changed files are fixed by downloading them again rather than by a reinstall.
        if(gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
            gameProgressDialog = null;
        }

        String local_gamedefine = GetGameDefineString();
        String local_gamedefine_hash = GetGameDefineHash();

        // A define that was never stored counts as damaged.
        if (local_gamedefine.equals("")) {
            Log.d("SaveString ", "empty!");
            return true;
        }

        // The saved text and this one both come from readFromFile, which drops line breaks, so an
        // unchanged file compares equal to its saved copy.
        String definePath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/"+GAME_DEFINE_JSON;
        String savedFile =  readFromFile(definePath);

        // 해시 일치 여부 확인
        try {
            // The define file's MD5 must equal the hash saved with it. A missing or unreadable
            // file throws, and that also counts as damaged.
            String gamedefine_hash = MD5Check(definePath);
            if (!local_gamedefine_hash.equals(gamedefine_hash)) {
                return true;
            }

        } catch (Exception e) {
            return true;
        }

        ArrayList<String> downloadFileList = new ArrayList<String>();
        JSONObject json = null;
        JSONArray file = null;

        // Even with a matching hash, the file's text must match the saved text; any difference
        // counts as damaged.
        if(local_gamedefine.equals(savedFile)) {

            try {
                json = new JSONObject(local_gamedefine);

                JSONObject default_contents = null;
                if (json.has("default"))
                    default_contents = json.getJSONObject("default");

                // A define without a default section or a file list makes these lines throw. The
                // catch below turns that into true.
                if (default_contents.has("file"))
                    file = default_contents.getJSONArray("file");

                for (int i = 0; i < file.length(); i++) {

                    JSONArray fileinfo = file.getJSONArray(i);

                    String filename = fileinfo.get(0).toString();
                    String server_hash = fileinfo.get(1).toString();

                    // Each entry is an array holding a name and an uppercase MD5 hex string. The
                    // name is appended to the game folder path as it stands.
                    String filepath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + filename;

                    // Names containing .DS_Store are skipped rather than hashed.
                    if (filepath.indexOf(".DS_Store") >= 0) {
                        Log.d("dot file", "Error dot file");
                    } else {
                        // A listed file that is missing throws here, so the whole check returns
                        // true and the game is reinstalled instead of that file being downloaded.
                        String local_hash = MD5Check(filepath);

                        if (!server_hash.equals(local_hash)) {
                            downloadFileList.add(filename);
                        }

                    }
                }

                // Files whose hash differs are downloaded again from the current version's folder.
                // The method still returns false, so the handler also posts MESSAGE_SHOW_GAME.
                if (downloadFileList.size() > 0) {
                    DownloadGameFile(downloadFileList);
                }

            } catch (Exception e) {
                return true;
            }

        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, for example after a dialog or an ad closes, the immersive flags
        // are set again. Once the game is up, any leftover loading views are also closed.
        if (hasFocus) {
            if (isShowGame) {
                closeProgressBar();
                if (gameProgressDialog != null) {
                    gameProgressDialog.CloseDialog();
                    gameProgressDialog = null;
                }
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The login result arrives in onActivityResult. It is passed to callbackManager and reaches
     * the callback registered in init.
     */
    private void FacebookSignIn() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        // Reads the Firebase user's profile only when the email login flag isn't "logined" and a
        // user is signed in. A user with no photo URL throws at toString, which the catch logs.
        super.onStart();
        String isEmailLogin = getEmailLogin();
        try {
            FirebaseUser firebaseuser = firebaseAuth.getCurrentUser();

            if (!isEmailLogin.equals("logined") && firebaseuser != null) {
                String name = firebaseuser.getDisplayName();
                String email = firebaseuser.getEmail();
                String uid = firebaseuser.getUid();
                String photoUrl = firebaseuser.getPhotoUrl().toString();
                Log.d("end", "end");
            }
        } catch (Exception e) {
            Log.d("StartError", "onStartError!!");
        }
    }

    @Override
    public void onResume() {
        // Asks Play for the update state on each resume. A downloaded update shows the Install
        // snackbar again.
        super.onResume();
        // Checks that the update is not stalled during 'onResume()'.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            Log.d("loglog", appUpdateInfo.updateAvailability()+"");
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate();
                            }

                            // An available update is started as IMMEDIATE, which holds the app
                            // until it ends or is cancelled. A developer-triggered update already
                            // in progress is resumed with the same flow type.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                                requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                            } else if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                // If an in-app update is already running, resume the update.
                                try {
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            // The current activity making the update request.
                                            this,
                                            // Include a request code to later monitor this update request.
                                            UPDATE_REQUEST_CODE);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

        // The page hears about the resume through a post to the view, with a second null check
        // because onDestroy may clear the field before the post runs.
        if (isShowGame && gameWebView != null) {
            gameWebView.post(new Runnable() {

                @Override
                public void run() {
                    if (gameWebView != null) {
                        gameWebView.loadUrl("javascript:onResumeWebview()");
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Opening an ad pauses the activity; isAdShow keeps that from pausing the game page.
        if (isShowGame && !isAdShow && gameWebView != null) {

            gameWebView.post(new Runnable() {

                @Override
                public void run() {
                    if (gameWebView != null) {
                        gameWebView.loadUrl("javascript:onPauseWebview()");
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gameWebView is set only after ShowGame, so an earlier save or restore passes over it.
        if (gameWebView != null) {
            gameWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (gameWebView != null) {
            gameWebView.restoreState(savedInstanceState);
        }
    }

    /**
     * Requests a fresh ID token (true forces a refresh) and passes it to the page with the user's
     * id, email, name and photo. Only a successful fetch is handled; a failed one sends nothing
     * and does not call SNSLoginCancel.
     */
    public void getFirebaseToken(final FirebaseUser mUser) {
        mUser.getIdToken(true)
            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        String name = mUser.getDisplayName();
                        String email = mUser.getEmail();
                        String uid = mUser.getUid();
                        String photoUrl = "";
                        // When the Firebase user has no photo URL, the photo kept from the Google
                        // account is used, which is empty if the sign-in was not through Google.
                        if(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() == null)
                            photoUrl = google_photo;
                        else
                            photoUrl = mUser.getPhotoUrl().toString();
                        sendToWebGame(uid, email, name, photoUrl, token);
                    }
                }
            });

    }

    /**
     * The chosen account returns in onActivityResult under RC_SIGN_IN.
     */
    private void GoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of Firebase and Facebook and clears the email login flag. Any exception is logged
     * and the remaining steps are skipped.
     */
    private void GoogleFacebookSignOut() {
        try {
            FirebaseAuth.getInstance().signOut();

            LoginManager.getInstance().logOut();

            saveEmailLogin("");
        } catch (Exception e) {
            Log.d("SignOut Error", "signout error");
        }
    }

    /**
     * commit writes synchronously, so a later _getData call sees the value. The bridge's saveData
     * adds the web__ prefix before calling this.
     */
    public void _saveData(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Opens the same "pref" file as the field rather than using it.
     */
    public String _getData(String key, String defaultValue){
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

        return pref.getString(key, defaultValue);
    }

    /**
     * The flag onStart reads. loginEmail stores "logined", and sign-out stores an empty string.
     */
    private void saveEmailLogin(String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("isEmailLogin", value);
        editor.commit();
    }

    private String getEmailLogin() {
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString("isEmailLogin", "");
    }

    /**
     * Builds an object with id, email, nickname, image and access_token, and calls the page's
     * setSignUp with it. JSONObject.quote wraps the JSON text in double quotes and escapes its
     * quotes and backslashes, so the page gets one string argument even if a name contains quotes.
     * Errors are dropped.
     */
    private void sendToWebGame(String uid, String email, String name, String photo, String token) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", uid);
            object.put("email", email);
            object.put("nickname", name);
            object.put("image", photo);
            object.put("access_token", token);
            // Pass the JSON text as a properly escaped string literal
            gameWebView.loadUrl("javascript:setSignUp("+JSONObject.quote(object.toString())+")");
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the account photo for getFirebaseToken, then signs in to Firebase with the Google ID
     * token. Success goes on to getFirebaseToken, failure to SNSLoginCancel. An account without a
     * photo throws at toString before sign-in starts.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        String account_id = acct.getId();
        String account_email = acct.getEmail();
        String account_name = acct.getDisplayName();
        String account_photourl = acct.getPhotoUrl().toString();
        google_photo = account_photourl;

        Log.d("Result : getEmail", account_email);
        Log.d("Result : getDisplayName", account_name);
        Log.d("Result : getId", account_id);
        Log.d("Result : getPhotoUrl", account_photourl);
        final AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("Result", "" + task.getResult().toString());
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            Log.d("user", user.toString());
                            getFirebaseToken(user);
                        } else {
                            SNSLoginCancel();
                        }
                    }
                });
    }

    /**
     * Handles three kinds of result: the Play update flow, Google sign-in, and the page's file
     * chooser. Facebook results go through callbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == UPDATE_REQUEST_CODE){
            System.out.println("App Update = " + resultCode);
            if (resultCode == RESULT_OK) {
                System.out.println("Update flow failed! Result code: " + resultCode);
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled IMMEDIATE update ends the app: the task moves to the back, is
                // finished (and removed from recents on API 21+), and the process is killed.
                moveTaskToBack(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
                else {
                    finish();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
        // Each result is also handed to Facebook's callbackManager, which acts on its own login
        // requests.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case RC_SIGN_IN:
                // An ApiException, including a user cancelling the account picker, tells the page
                // the sign-in was cancelled.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = task.getResult(ApiException.class);

                    firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                   SNSLoginCancel();
                    Log.d("Error!! ", "err :" +e);
                }
                break;
        }
        // Request code 1 covers both chooser paths. The picked URI is null for a non-OK result.
        // Otherwise it is the returned data, or for a camera capture with no data, the file: URI
        // in mCameraPhotoPath. Both callbacks are cleared afterwards, because a chooser callback
        // must be answered only once.
        if (requestCode == INPUT_FILE_REQUEST_CODE && (mFilePathCallback != null || mUploadMessage != null)) {
            Uri picked = resultCode != Activity.RESULT_OK ? null : intent != null && intent.getData() != null ? intent.getData() : mCameraPhotoPath != null ? Uri.parse(mCameraPhotoPath) : null;
            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(picked != null ? new Uri[]{picked} : null);
            if (mUploadMessage != null)
                mUploadMessage.onReceiveValue(picked);
            mFilePathCallback = null;
            mUploadMessage = null;
        }


    }

    /**
     * Exchanges the Facebook access token for a Firebase credential. Success goes on to
     * getFirebaseToken; failure shows a toast and calls SNSLoginCancel.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            getFirebaseToken(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            SNSLoginCancel();
                        }
                    }
                });
    }

    /**
     * Asks once for a pinned home-screen shortcut that starts this activity, on API 26+ where the
     * launcher supports pinning. The shortcutcheck flag is saved even when no request could be
     * made, so later starts never ask again.
     */
    public void createDesktopIcon() {
        String shortcutcheck = _getData("shortcutcheck", "");
        if (shortcutcheck.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent shortcutIntent = new Intent(context, MainActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.putExtra("contentURL", "");
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if(shortcutManager.isRequestPinShortcutSupported()) {

                    Bitmap shortcutIconBitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_launcher, null)).getBitmap();
                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(context, "CastleDefense")
                                    .setShortLabel("CastleDefense")
                                    .setLongLabel("long")
                                    .setIcon(Icon.createWithBitmap(shortcutIconBitmap))
                                    .setIntent(shortcutIntent)
                                    .build();

                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                    PendingIntent successCallback = PendingIntent.getBroadcast(context,0/* request code */, pinnedShortcutCallbackIntent,0/* flags */);
                    shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());

                }
            }
        }

        _saveData("shortcutcheck", "exist");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // When storage is granted, the start choice is the same as in init. A denied or dismissed
        // request (an empty result array) exits the process, since the game chain can't start
        // without the permission.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        String indexPath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + INDEX_HTML;

                        File index_file = new File(indexPath);

                        // No saved version or no index file: copy the game from the assets first
                        if (gameversion == -1 || !index_file.exists()) {
                            startProcess();
                        } else {
                            // Otherwise start with the version check
                            DownloadVersionCheckJSONFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.exit(0);
                }
                return;
            }
        }
    }

    /**
     * Reads an asset into a String with the platform default charset. The buffer is sized by
     * available() and filled by one read call.
     */
    public static String AssetJSONFile (String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();

        return new String(formArray);
    }

    /**
     * Snapshots the folder and file lists of the define now in storage, before a download
     * overwrites it. With no file, readFromFile returns an empty string, the JSONObject
     * constructor throws, and both lists stay null.
     */
    public void SetLocalGameDefineJSON() {
        String gamedefine = readFromFile(getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + GAME_DEFINE_JSON);

        default_folders = null;
        default_files = null;

        try {
            JSONObject json = new JSONObject(gamedefine);
            JSONObject default_info = json.has("default") ? json.getJSONObject("default") : null;
            default_folders = default_info.has("folder") ? default_info.getJSONArray("folder") : null;
            default_files = default_info.has("file") ? default_info.getJSONArray("file") : null;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the server define and applies it. Folder and file lists are diffed against the old
     * snapshot, removed entries are deleted, new folders are created, and new or changed files are
     * downloaded. When nothing needs downloading, the version is saved and the game shown. A
     * failed define download falls back to the integrity check.
     */
    public void DownloadGameDefineJSONFile() {
        ArrayList<String> fileIndex = new ArrayList<String>();

        fileIndex.add(GAME_DEFINE_JSON);

        // Make Default File List
        SetLocalGameDefineJSON();

        // The dialog starts at 0 of 1. The callback sets it to 100 percent when the define
        // download ends.
        showPercentProgress("Checking file list ...", 0, 1);
        AsyncResponse downloadResponse = new AsyncResponse() {
            @Override
            public void processFinish(boolean output) {
                if(gameProgressDialog != null)
                    gameProgressDialog.UpdatePercent(100);
                if (!output) {
                    // No new define: the stored game is checked and shown, as with no server
                    mHandleMessage(MESSAGE_CHEAT_CHECK);
                    return;
                }

                String definePath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/"+ GAME_DEFINE_JSON;

                String define_json = readFromFile(definePath);

                // The new define text and hash become the reference for CheckGameCheatFile at
                // once, before the files it lists are downloaded.
                SaveGameDefineString();

                JSONObject json = null;
                JSONObject default_contents = null;
                JSONArray server_folders = null;
                JSONArray server_files = null;

                try {
                    json = new JSONObject(define_json);

                    if (json.has("default"))
                        default_contents = json.getJSONObject("default");

                    if (default_contents.has("folder"))
                        server_folders = default_contents.getJSONArray("folder");

                    if (default_contents.has("file"))
                        server_files = default_contents.getJSONArray("file");

                    // Example: old [[a,1],[b,2]] and server [[a,9],[c,3]] give update
                    // [[a,1],[c,3]] and delete [[b,2]]. Only the names in update are used to
                    // download.
                    JSONObject res_folders_json = JSONArrayMerge(default_folders, server_folders);
                    JSONObject res_files_json = JSONArrayMerge(default_files, server_files);

                    // Folders are handled before files. Deleting a removed folder also removes
                    // anything still inside it.
                    SetStorageFolders(res_folders_json);
                    RemoveStorageFiles(res_files_json);

                    JSONArray update_files = null;
                    if(res_files_json.has("update"))
                        update_files = res_files_json.getJSONArray("update");

                    ArrayList<String> downloadFileList = new ArrayList<String>();
                    for (int i = 0; i < update_files.length(); i++) {
                        JSONArray fileinfo = update_files.getJSONArray(i);
                        String filename = fileinfo.get(0).toString();
                        downloadFileList.add(filename);
                    }

                    if (downloadFileList.size() > 0) {
                        Log.d("FileList Len", downloadFileList.size()+"");
                        DownloadGameFile(downloadFileList);
                    } else {
                        // No file changed, so the new version is recorded now. Otherwise
                        // DownloadGameFile records it after its last callback, and only if every
                        // file arrived.
                        SaveVersion();
                        ShowGame();
                    }
                } catch (Exception e) {
                    // A failure here, such as a define without a default section, is only printed,
                    // and no further step is started.
                    System.out.print("Error "+e);
                }
            }
        };
        DownloadFileFromURL downloadDefine = new DownloadFileFromURL(downloadResponse);
        downloadDefine.execute(fileIndex);
    }

    /**
     * Deletes each name in the diff's delete list under the game folder, after isInGameDirectory
     * confirms the path stays inside. A missing list throws, which is printed, and nothing is
     * deleted.
     */
    public void RemoveStorageFiles(JSONObject filecontents) {
        try {
            JSONArray content_remove = null;
            if(filecontents.has("delete"))
                content_remove = filecontents.getJSONArray("delete");

            for (int z = 0; z < content_remove.length(); z++) {
                JSONArray content = content_remove.getJSONArray(z);
                String filename = content.get(0).toString();
                // Example: js/a.js and /js/a.js both map to castle_defense/js/a.js under the files
                // directory.
                String filepath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + addLeadingSlash(filename);
                File target = new File(filepath);
                if (isInGameDirectory(target)) {
                    deleteFileOrDirectory(target);
                } else {
                    Log.e("RemoveFiles", "Path outside game directory: " + filename);
                }
            }

        } catch (Exception e) {
            System.out.println("RemoveFiles Error "+ e);
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the prefix test. Example:
     * /../x under the game folder resolves to x directly under the files directory and fails. The
     * separator after base also rejects a sibling such as castle_defense2, and the game folder
     * itself. An IOException counts as outside.
     */
    private boolean isInGameDirectory(File target) {
        try {
            String base = new File(getApplicationContext().getFilesDir(), STORAGE_GAME_NAME).getCanonicalPath();
            return target.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes a directory tree with the shell's rm -rf and waits for it to end. It returns false
     * only when the path doesn't exist, and true otherwise whatever rm did.
     */
    public static boolean deleteDirectory(File directory) throws IOException, InterruptedException {
        boolean r = true;
        Runtime runtime = Runtime.getRuntime();
        if (directory.exists()) {
            String str = "rm -rf " + directory.getAbsolutePath();
            Process proc = runtime.exec(str);
            proc.waitFor();
        } else {
            r = false;
        }
        return r;
    }

    public void SetStorageFolders(JSONObject filecontents) {
        // Store Folder List
        try {
            // Creates the folders in the diff's update list, last entry first, then deletes the
            // folders in its delete list with their contents. Each path must pass
            // isInGameDirectory. Both lists must be present, or the first loop throws and nothing
            // past that point runs.
            JSONArray content_update = null;
            if(filecontents.has("update"))
                content_update = filecontents.getJSONArray("update");

            JSONArray content_remove = null;
            if(filecontents.has("delete"))
                content_remove = filecontents.getJSONArray("delete");

            // Create Dir
            for (int z = content_update.length()-1; z >= 0; z--) {
                JSONArray content = content_update.getJSONArray(z);
                String filename = content.get(0).toString();
                String filepath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + addLeadingSlash(filename);
                File dir = new File(filepath);
                if (isInGameDirectory(dir)) {
                    createDir(dir);
                } else {
                    Log.e("SetFolders", "Path outside game directory: " + filename);
                }
            }

            // Remove Dir
            for (int z = 0; z < content_remove.length(); z++) {
                JSONArray content = content_remove.getJSONArray(z);
                String filename = content.get(0).toString();
                String filepath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + addLeadingSlash(filename);
                File target = new File(filepath);
                if (isInGameDirectory(target)) {
                    deleteFileOrDirectory(target);
                } else {
                    Log.e("SetFolders", "Path outside game directory: " + filename);
                }
            }

        } catch (Exception e) {
            System.out.println("SetFolders Error "+ e);
        }
    }

    /**
     * First network step of each start. Based on the downloaded version file, a newer appversion
     * than APP_VERSION_CODE opens the forced update dialog, an equal game version goes to the
     * integrity check, and a different one is recorded and its define downloaded.
     */
    public void DownloadVersionCheckJSONFile() {
        ArrayList<String> fileIndex = new ArrayList<String>();

        fileIndex.add(VERSION_CHECK_JSON);

        nLoadingBar.setVisibility(ProgressBar.VISIBLE);

        AsyncResponse downloadResponse = new AsyncResponse() {
            @Override
            public void processFinish(boolean output) {
                // The success flag is not read. After a failed download, the version file already
                // in storage is parsed. With none stored, parsing fails and the catch runs the
                // integrity check.
                nLoadingBar.setVisibility(ProgressBar.INVISIBLE);
                String versionCheckPath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/" + VERSION_CHECK_JSON;
                String sync_json = readFromFile(versionCheckPath);

                JSONObject json = null;
                try {
                    json = new JSONObject(sync_json);

                    // A missing version gives -1, and a missing appversion equals the build's own
                    // code, so no forced update follows. Example: server appversion 28 against 27
                    // forces the update; version 5 against a stored 4 downloads the define for
                    // version 5.
                    int json_ver = json.has("version") ? json.getInt("version") : -1;
                    int json_ver_app = json.has("appversion") ? json.getInt("appversion") : APP_VERSION_CODE;

                    if(APP_VERSION_CODE < json_ver_app) {
                        String msg = getString(R.string.str_message_force_update);
                        showAppUpdateDialog(json_ver, getString(R.string.str_update_popup_title), msg, VERSIONTYPE_FORCE_UPDATE);

                    } else if (json_ver == gameversion) {
                        mHandleMessage(MESSAGE_CHEAT_CHECK);
                    } else {
                        gameversion = json_ver;
                        DownloadGameDefineJSONFile();
                    }
                } catch (Exception e) {
                    System.out.print("DownloadVersionCheckJSONFile Error "+e);
                    mHandleMessage(MESSAGE_CHEAT_CHECK);
                }
            }
        };

        DownloadFileFromURL downloadInitial = new DownloadFileFromURL(downloadResponse);
        downloadInitial.execute(fileIndex);
    }

    /**
     * Shows a long toast, then ends the process with status 1 after 2 seconds, giving the toast
     * time to appear.
     */
    private void ExitApp() {
        Toast.makeText(MainActivity.this, "The game file is damaged and will exit the app.", Toast.LENGTH_LONG).show();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(1);
            }
        }, 2000);
    }

    /**
     * Starts one download task per file, all at once. Callbacks run on the main thread and are
     * counted in download_file_count. After the last callback, the version is saved only if every
     * file succeeded, and the game is shown either way. An empty or null list just shows the game.
     */
    public void DownloadGameFile(ArrayList<String> filelist) {

        if(filelist == null || filelist.size() <= 0) {
            ShowGame();
        } else {
            final int len = filelist.size();
            download_file_count = 0;
            download_failed = false;
            String msg = "Updating game. Please wait...";
            showPercentProgress(msg, 0, len);

            for (int i = 0; i < filelist.size(); i++) {
                ArrayList<String> fileIndex = new ArrayList<String>();

                fileIndex.add(filelist.get(i));
                
                AsyncResponse downloadResponse = new AsyncResponse() {
                    @Override
                    public void processFinish(boolean output) {
                        download_file_count++;
                        if (!output) download_failed = true;
                        // Example: with 4 files, the dialog moves to 25, 50, 75 and 100 percent as
                        // callbacks arrive, in whatever order the downloads finish.
                        int percent = (download_file_count*100/len);
                        if(gameProgressDialog != null)
                            gameProgressDialog.UpdateDialog(msg, percent, download_file_count);
                        if(download_file_count >= len) {
                            if (download_failed) {
                                // A file is missing: no version is kept, so the next start installs the game again
                                pref_editor.remove("gameversion");
                                pref_editor.commit();
                            } else {
                                SaveVersion();
                            }
                            ShowGame();
                        }
                    }
                };

                DownloadFileFromURL downloadNextFile = new DownloadFileFromURL(downloadResponse);
                downloadNextFile.execute(fileIndex);
            }
        }
    }

    /**
     * Stores gameversion, turning -1 into DEFAULT_VERSION first. Example: after a reinstall from
     * the assets, version 1 is stored.
     */
    private void SaveVersion() {
        if(gameversion == -1) gameversion = DEFAULT_VERSION;
        pref_editor.putInt("gameversion", gameversion);
        pref_editor.commit();

    }

    /**
     * Stores the define text as read by readFromFile, with line breaks dropped, and its uppercase
     * MD5 under gamedefine and gamedefine_hash. If hashing fails, the hash is stored as an empty
     * string.
     */
    private void SaveGameDefineString() {

        String definePath = getApplicationContext().getFilesDir() + "/"+STORAGE_GAME_NAME+"/"+GAME_DEFINE_JSON;
        String savethis = readFromFile(definePath);

        String define_hash = "";
        try {
            define_hash = MD5Check(definePath);
        } catch (Exception e) {
        }

        pref_editor.putString("gamedefine", savethis);
        pref_editor.putString("gamedefine_hash", define_hash);
        pref_editor.commit();
    }

    private String GetGameDefineString() {
        return pref.getString("gamedefine", "");
    }

    private String GetGameDefineHash() {
        return pref.getString("gamedefine_hash", "");
    }

    /**
     * Copies the keys of each object into a new one in argument order, so a later object's value
     * replaces an earlier one. Example: {a:1,b:2} then {b:3} gives {a:1,b:3}.
     */
    private static JSONObject JSONObjectMerge(JSONObject... jsonObjects) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        for (JSONObject temp : jsonObjects) {
            Iterator<String> keys = temp.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonObject.put(key, temp.get(key));
            }
        }

        return jsonObject;
    }

    /**
     * Diffs two lists of [name, hash] arrays by name. Names only in the old list go to delete.
     * Names in both lists with different hashes go to update as the old entry. Names only in the
     * server list go to update as the new entry. Both arrays must be non-null, and equals compares
     * hashes by type and exact text.
     */
    public static JSONObject JSONArrayMerge(JSONArray oldArray, JSONArray serverArray) {
        JSONObject result = new JSONObject();
        JSONArray updatesJson = new JSONArray();
        JSONArray deletesJson = new JSONArray();

        JSONArray newArray = serverArray;

        try {

            for (int i = 0; i < oldArray.length(); i++) {

                boolean match_path = false;
                boolean match_values = false;

                JSONArray old = oldArray.getJSONArray(i);

                for (int k = 0; k < newArray.length(); k++) {
                    JSONArray json = newArray.getJSONArray(k);

                    // The first server entry with the same name decides the result; later
                    // duplicates are not looked at.
                    if (old.get(0).equals(json.get(0))) {
                        match_path = true;
                        if (old.get(1).equals(json.get(1)))
                            match_values = true;

                        break;
                    }
                }

                // Old = Delete true
                if (!match_path) {
                    deletesJson.put(old);
                } else if (!match_values) {
                    // The old entry is kept, so its hash is the stale one; callers use only the
                    // name.
                    updatesJson.put(old);
                }

            }

            for (int p = 0; p < newArray.length(); p++) {

                boolean match_path2 = false;

                JSONArray nw = newArray.getJSONArray(p);

                for (int q = 0; q < oldArray.length(); q++) {
                    JSONArray json2 = oldArray.getJSONArray(q);

                    if (nw.get(0).equals(json2.get(0))) {
                        match_path2 = true;
                        break;
                    }
                }

                if (!match_path2) {
                    updatesJson.put(nw);
                }
            }

            result.put("update", updatesJson);
            result.put("delete", deletesJson);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the whole file with line breaks removed, or an empty string when it can't be opened
     * or read. Uses the platform default charset.
     */
    public static String readFromFile(String path) {
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(new File(path));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            Log.e("FileToJson", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("FileToJson", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Final step of the chain, run on the main thread. It marks the game as shown, closes the
     * loading views, and loads the game page. It then sets up the second WebView with the same
     * settings, chrome client, page client and bridge.
     */
    private void ShowGame() {

        isShowGame = true;

        closeProgressBar();

        if(gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
            gameProgressDialog = null;
        }

        try {

            // loadGameWebview runs before this view is set up, so mWebViewInterface ends up
            // pointing to the bridge bound to this second view.
            webView = findViewById(R.id.webView);

            loadGameWebview();

            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);

                WebSettings webSettings = webView.getSettings();
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(false);

                getApplicationContext().getDir("database",Context.MODE_PRIVATE);
                CookieManager cookieManager = CookieManager.getInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setAppCacheEnabled(false);
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webSettings.setAllowFileAccess(true);
                webSettings.setSupportZoom(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowFileAccessFromFileURLs(true);
                }

                webSettings.setEnableSmoothTransition(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowUniversalAccessFromFileURLs(true);
                    webSettings.setAllowFileAccessFromFileURLs(true);
                }

                //for window.open
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setSupportMultipleWindows(true);
                webSettings.setUserAgentString(USER_AGENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onPermissionRequest(final PermissionRequest request) {
                        Log.d(TAG, "onPermissionRequest");
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, request.getOrigin().toString());
                                if (request.getOrigin().toString().equals("file:///")) {
                                    Log.d(TAG, "GRANTED");
                                    request.grant(request.getResources());
                                } else {
                                    Log.d(TAG, "DENIED");
                                    request.deny();
                                }
                            }
                        });
                    }

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                        // window.open gets a full-size popup WebView added over the container.
                        // Handing it back through WebViewTransport connects it to the opening
                        // page.
                        webViewPop = new WebView(context);
                        webViewPop.setVerticalScrollBarEnabled(false);
                        webViewPop.setHorizontalScrollBarEnabled(false);
                        webViewPop.setWebViewClient(new WebViewClientClass());
                        webViewPop.getSettings().setJavaScriptEnabled(true);
                        webViewPop.getSettings().setSavePassword(false);
                        webViewPop.getSettings().setUserAgentString(USER_AGENT);
                        webViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            webViewPop.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }

                        container.addView(webViewPop);

                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(webViewPop);
                        resultMsg.sendToTarget();
                        return true;
                    }

                    @Override
                    public void onCloseWindow(WebView window) {
                        Log.d("onCloseWindow", "called");
                    }

                    // These overloads have no @Override. Older WebViews find them by name to open
                    // a chooser for the page's file input.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
                    }

                    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(
                                Intent.createChooser( i, "File Browser" ),
                                FILECHOOSER_RESULTCODE );
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        Log.d(getClass().getName(), "openFileChooser : "+acceptType+"/"+capture);
                        mUploadMessage = uploadMsg;
                        imageChooser();
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        // A still-pending callback is answered with null first, because the new
                        // chooser replaces it.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;
                        imageChooser();
                        return true;
                    }
                });

                WebViewClientClass webViewClientClass = new WebViewClientClass();
                webView.setWebViewClient(webViewClientClass);

                mWebViewInterface = new WebViewInterface(this, webView);
                webView.addJavascriptInterface(mWebViewInterface, "Android");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the display size in pixels, read once from the default display.
     */
    public Point getScreenSize(Activity activity){
        Display display  = activity.getWindowManager().getDefaultDisplay();
        Point sizePoint  = new Point();

        display.getSize(sizePoint);

        return sizePoint;
    }

    Toast toast;
    /**
     * Sets up the game WebView, loads the local page, and installs the chrome client, page client
     * and bridge. It then starts a background shop check. All errors are printed and leave the
     * view in whatever state was reached.
     */
    private void loadGameWebview() {
        try {

            if(gameWebView != null) {
                gameWebView.destroy();
                gameWebView = null;
            }
            gameWebView = findViewById(R.id.gameWebView);

            if (gameWebView != null) {
                gameWebView.getSettings().setJavaScriptEnabled(true);

                WebSettings webSettings = gameWebView.getSettings();

                getApplicationContext().getDir("database",Context.MODE_PRIVATE);
                CookieManager cookieManager = CookieManager.getInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gameWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setAcceptThirdPartyCookies(gameWebView, true);
                }

                webSettings.setBuiltInZoomControls(false);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setAppCacheEnabled(false);
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webSettings.setAllowFileAccess(true);
                webSettings.setSupportZoom(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowFileAccessFromFileURLs(true);
                }

                webSettings.setEnableSmoothTransition(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowUniversalAccessFromFileURLs(true);
                    webSettings.setAllowFileAccessFromFileURLs(true);
                }

                //for window.open
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setSupportMultipleWindows(true);
                webSettings.setUserAgentString(USER_AGENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                
                String localGameUrl = "file://" + getApplicationContext().getFilesDir() + "/"+	STORAGE_GAME_NAME+"/"+INDEX_HTML + "?env="+GAME_BUILD_TYPE;
				
                gameWebView.loadUrl(localGameUrl);
                gameWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onPermissionRequest(final PermissionRequest request) {
                        Log.d(TAG, "onPermissionRequest");
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, request.getOrigin().toString());
                                if (request.getOrigin().toString().equals("file:///")) {
                                    Log.d(TAG, "GRANTED");
                                    request.grant(request.getResources());
                                } else {
                                    Log.d(TAG, "DENIED");
                                    request.deny();
                                }
                            }
                        });
                    }

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                        webViewPop = new WebView(context);
                        webViewPop.setVerticalScrollBarEnabled(false);
                        webViewPop.setHorizontalScrollBarEnabled(false);
                        webViewPop.setWebViewClient(new WebViewClientClass());
                        webViewPop.getSettings().setJavaScriptEnabled(true);
                        webViewPop.getSettings().setSavePassword(false);
                        webViewPop.getSettings().setUserAgentString(USER_AGENT);
                        webViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            webViewPop.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }

                        container.addView(webViewPop);

                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(webViewPop);
                        resultMsg.sendToTarget();
                        return true;
                    }

                    @Override
                    public void onCloseWindow(WebView window) {
                        Log.d("onCloseWindow", "called");
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
                    }

                    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(
                                Intent.createChooser( i, "File Browser" ),
                                FILECHOOSER_RESULTCODE );
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        Log.d(getClass().getName(), "openFileChooser : "+acceptType+"/"+capture);
                        mUploadMessage = uploadMsg;
                        imageChooser();
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        System.out.println(
                                "WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT +
                                        "\t onSFC(WV,VCUB,FCP), n=3");
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;
                        imageChooser();
                        return true;
                    }
                });

                WebViewClientClass webViewClientClass = new WebViewClientClass();
                gameWebView.setWebViewClient(webViewClientClass);

                // Exposes the bridge to page scripts under the name Android.
                mWebViewInterface = new WebViewInterface(this, gameWebView);
                gameWebView.addJavascriptInterface(mWebViewInterface, "Android");

                // The shop check runs off the main thread, so a slow network doesn't hold up the game
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // A returncode other than "100" shows a toast on the main thread.
                            // Network and JSON errors are only printed.
                            JSONObject object = getJSONObjectFromURL("https://dev.example/ssapi/common/n_getShopApp.php?gameid=YOUR_GAME_ID");

                            if(object.get("returncode").equals("100")) {
                                System.out.println("===== returncode : "+object.get("returncode"));
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast = Toast.makeText(context, "Fail to get purchase information.", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET with a 15-second connect timeout and a 10-second read timeout. The body is read
     * line by line, each line followed by a newline, and parsed as one JSON object. Called from a
     * worker thread in loadGameWebview.
     */
    public static JSONObject getJSONObjectFromURL(String url) throws IOException, JSONException {

        URL url2 = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();

        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url2.openStream()));

        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line+"\n");
        }

        br.close();

        String jsonString = sb.toString();

        System.out.println("JSON: " + jsonString);
        return new JSONObject(jsonString);
    }

    /**
     * Opens a chooser whose main target picks an image. When a camera app exists and a temp file
     * could be created, capture into that file is offered too. The result returns under
     * INPUT_FILE_REQUEST_CODE.
     */
    private void imageChooser() {
        // camera intent, offered next to picking an image
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // create a file to save the image
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(getClass().getName(), "Unable to create Image File", ex);
            }

            // continue only if the file has successfully created
            if (photoFile != null) {
                // Remembered so onActivityResult can hand this file to the page when the camera
                // result carries no data.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Creates an empty temp file in the public Pictures folder, named JPEG_, the date as yyyyMMdd,
     * _, the time as HHmmss, _, random digits, then .jpg.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return  File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Shows the game when all five permissions are held. Otherwise it requests them under
     * PERMISSIONS_REQUEST_STORAGE, and the result lands in onRequestPermissionsResult.
     */
    public void checkVerify() {
        // check Marshmallow permission
        if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ShowGame();
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_STORAGE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed on key down, so it does not close the activity. Once the game is shown,
        // the page is asked to open its exit popup, whose answer comes back through exitPopupPrs.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowGame) {
                gameWebView.loadUrl("javascript:showExitPopup()");
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Recursively copies an asset folder into the files directory. An entry with no children is
     * taken as a file and copied. Other entries recurse, with the storage path extended by the
     * entry name. Returns the target folder path.
     */
    public String copyAssetFileToStorage(String assetname, String storeDir) throws IOException {
        // Example: storeDir castle_defense gives the files directory followed by /castle_defense.
        String localDir = getApplicationContext().getFilesDir() + addLeadingSlash(storeDir);

        createDir(new File(localDir));

        AssetManager assetManager = getApplicationContext().getAssets();

        String[] files = assetManager.list(assetname);

        for (int i = 0; i < files.length; i++) {

            String fromAssetPath = addTrailingSlash(assetname) + files[i];
            String to = addTrailingSlash(localDir) + files[i];

            // AssetManager lists children only for folders, so an empty list marks a file here.
            if (assetManager.list(fromAssetPath).length == 0) {
                copyAssetFile(fromAssetPath, to);
            } else {
                copyAssetFileToStorage(fromAssetPath, addTrailingSlash(storeDir) + files[i]);
            }
        }

        return localDir;
    }

    public void copyAssetFile(String assetFilePath, String storageFilePath) throws IOException {
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream in = assetManager.open(assetFilePath);
        // The output path is the files directory plus the asset path. Example:
        // castle_defense/js/a.js is written to castle_defense/js/a.js under the files directory.
        // The parent folder must exist already, which the recursive caller creates.
        File outFile = new File(getApplicationContext().getFilesDir(), assetFilePath);
        OutputStream out = new FileOutputStream(outFile);

        Log.d("FilePath ", outFile.toString());

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /**
     * Appends / unless the path already ends with it. An empty path throws
     * StringIndexOutOfBoundsException.
     */
    public String addTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) != '/') {
            path += "/";
        }
        return path;
    }

    /**
     * Prepends / unless the path already starts with it. An empty path throws
     * StringIndexOutOfBoundsException.
     */
    public String addLeadingSlash(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Deletes children before their folder, because File.delete removes a directory only when it
     * is empty. Failed deletes are not reported.
     */
    public void deleteFileOrDirectory(File target) {
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            for (File file : files) {
                deleteFileOrDirectory(file);
            }
        }
        target.delete();
    }

    /**
     * Makes sure a directory exists, creating parents too. A plain file in the way, or a failed
     * mkdirs, throws IOException.
     */
    public void createDir(File dir) throws IOException {
        Log.d("CreateDir ", dir +"");
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        } else {
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            if (!dir.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }
    }

    /**
     * Like createDir, but it never throws and does not check whether mkdirs succeeded.
     */
    public void createOnlyDirectory(File dir) throws IOException {
        if(!dir.isDirectory()) {
            Log.d("Directory", "디렉토리가 없다.");
            dir.mkdirs();
        } else {
            Log.d("Directory", "디렉토리가 있다.");
        }
    }

    /**
     * Bridge object exposed to page scripts as Android. Bridge methods run on a WebView background
     * thread, not the main thread, so work that touches views is posted to mAppView first.
     */
    public class WebViewInterface {

        private WebView mAppView;
        private Activity mContext;

        public WebViewInterface(Activity activity, WebView view) {
            mAppView = view;
            mContext = activity;
        }

        @JavascriptInterface
        public void showLoadingProgress() {
            mAppView.post(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(mContext);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingProgress() {
            mAppView.post(new Runnable() {
                @Override
                public void run() {
                    closeProgressBar();
                }
            });
        }


        /**
         * "true" in any letter case forces landscape; any other text forces portrait.
         */
        @JavascriptInterface
        public void orientationChange(String option) {
            if (option.equalsIgnoreCase("true")) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Remembered so onPageFinished applies landscape again after later page loads.
            MainActivity.this.rotationRequired = option.equalsIgnoreCase("true");
        }

        @JavascriptInterface
        public void toastLong(String text) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void toastShort(String text) {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }

        /**
         * With no loaded interstitial, the page gets onLoadFail at once. When one is shown, the
         * listener set in onCreate reports its close.
         */
        @JavascriptInterface
        public void showInterstitialAd() {
            mAppView.post(new Runnable() {
                @Override
                public void run() {
                    if (amInterstitialAd != null && amInterstitialAd.isLoaded()) {
                        Log.i(TAG, "onInterstitialAdShow");
                        amInterstitialAd.show();
                    } else {

                        Log.i(TAG, "onInterstitialAdFailedToLoad");

                        if (mAppView != null) {
                            mAppView.loadUrl("javascript:onFBAdEvent('interstitial', 'onLoadFail')");
                        }

                    }
                }
            });
        }

        /**
         * Shows a loaded rewarded ad with a callback that reports open, close, reward and show
         * failure to the page, and loads a new ad after a close or failure. With none loaded, a
         * new load starts and the page gets no event.
         */
        @JavascriptInterface
        public void showVideoAd() {
            mAppView.post(new Runnable() {
                @Override
                public void run() {
                    if (amRewardedAd != null && amRewardedAd.isLoaded()) {

                        RewardedAdCallback adCallback = new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {

                                Log.i(TAG, "onRewardedAdOpened");
                                isAdShow = true;

                            }

                            @Override
                            public void onRewardedAdClosed() {

                                Log.i(TAG, "onRewardedAdClosed");

                                if (mAppView != null) {
                                    mAppView.loadUrl("javascript:onFBAdEvent('video', 'onDismissed')");
                                }

                                isAdShow = false;
                                // A rewarded ad is shown once, so a fresh one is created and
                                // loaded for the next request.
                                amRewardedAd = createAndLoadRewardedAd();
                            }

                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem reward) {

                                Log.i(TAG, "onUserEarnedReward");

                                if (mAppView != null) {
                                    mAppView.loadUrl("javascript:onFBAdEvent('video', 'onVideoCompleted')");
                                }

                            }

                            @Override
                            public void onRewardedAdFailedToShow(int i) {
                                Log.i(TAG, "onRewardedAdFailedToShow error code = " + i );

                                // A show failure is passed to the page only once the game is
                                // shown; a new ad is then requested.
                                if (mAppView != null && isShowGame) {
                                    mAppView.loadUrl("javascript:onFBAdEvent('video', 'onError')");
                                }

                                amRewardedAd = createAndLoadRewardedAd();
                            }
                        };

                        amRewardedAd.show(MainActivity.this, adCallback);

                    } else {
                        Log.i(TAG, "onRewardedAdFailedToLoad");

                        amRewardedAd = createAndLoadRewardedAd();
                    }
                }
            });
        }

        /**
         * Yes ends the process at once; no clears isExitPopup.
         */
        @JavascriptInterface
        public void exitPopupPrs(boolean yes){
            if(yes){
                System.exit(0);
            } else {
                MainActivity.this.isExitPopup = false;
            }
        }

        /**
         * Logs one Analytics event named "event". An argument is left out when it is null, empty,
         * or the text "undefined" that the page sends for a missing value.
         */
        @JavascriptInterface
        public void gaSend(String eventCategory, String eventAction, String eventLabel, String eventValue, String fieldsObject) {

            Bundle params = new Bundle();
            if (eventCategory != null && !eventCategory.equals("") && !eventCategory.equals("undefined"))
                params.putString("eventCategory", eventCategory);
            if (eventAction != null && !eventAction.equals("") && !eventAction.equals("undefined"))
                params.putString("eventAction", eventAction);
            if (eventLabel != null && !eventLabel.equals("") && !eventLabel.equals("undefined"))
                params.putString("eventLabel", eventLabel);
            if (eventValue != null && !eventValue.equals("") && !eventValue.equals("undefined"))
                params.putString("eventValue", eventValue);
            if (fieldsObject != null && !fieldsObject.equals("") && !fieldsObject.equals("undefined"))
                params.putString("fieldsObject", fieldsObject);

            MainActivity.this.mFirebaseAnalytics.logEvent("event", params);
        }

        /**
         * The web__ prefix keeps page keys apart from native keys such as gameversion or
         * gamedefine in the same preferences file.
         */
        @JavascriptInterface
        public void saveData(String key, String value){
            _saveData("web__"+key, value);
        }

        @JavascriptInterface
        public String getData(String key, String defaultValue){
            return _getData("web__"+key, defaultValue);
        }

        /**
         * Lays the view out from the given top edge to the screen's bottom-right corner. Example:
         * height 100 on a 1080x1920 screen gives bounds (0,100)-(1080,1920).
         */
        @JavascriptInterface
        public void resizeWebview(final int height){
            if(mAppView != null) {
                mAppView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppView.layout(0, height, MainActivity.this.webview_size.x,MainActivity.this.webview_size.y);
                    }
                });
            }
        }

        /**
         * Empty until the token request in onCreate has succeeded.
         */
        @JavascriptInterface
        public String getPushToken(){
            return pushToken;
        }

        @JavascriptInterface
        public void loginGoogle(){
            GoogleSignIn();
        }

        @JavascriptInterface
        public void loginFacebook(){
            FacebookSignIn();
        }

        @JavascriptInterface
        public void loginEmail(){
            saveEmailLogin("logined");
        }

        @JavascriptInterface
        public void signOut(){
            GoogleFacebookSignOut();
        }

        @JavascriptInterface
        public void gameExit(){
            System.exit(0);
        }

    }

    /**
     * Downloads a list of names into the game folder on a background thread and reports one
     * success flag through AsyncResponse on the main thread. The first name picks the server base:
     * the version and define files use the JSON base, and game files use the versioned folder.
     */
    class DownloadFileFromURL extends AsyncTask<ArrayList<String>, String, String> {

        /**
         * Evaluated when the task is built, so it uses gameversion at that moment. Example:
         * version 5 gives the live base followed by V_5/unzip, and each name is appended with no
         * separator.
         */
        String server_path = SERVER_LIVE_PATH+"V_"+gameversion+"/unzip";
        public AsyncResponse response = null;
        /**
         * False only for the version file, the one download whose byte progress is sent to the
         * progress dialog.
         */
        boolean isFileDownload = false;
        boolean isFailed = false;
        public DownloadFileFromURL(AsyncResponse output) {
            response = output;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(ArrayList<String>... f_url) {

            // Callers pass one name per task, so the first name also stands for the whole list.
            ArrayList<String> file_list = f_url[0];

            String filepath = file_list.get(0);

            if(filepath.indexOf(VERSION_CHECK_JSON) >= 0) {
                server_path = JSON_SERVER_LIVE_PATH;
            } else {
                if(filepath.indexOf(GAME_DEFINE_JSON) >= 0) {
                    server_path = JSON_SERVER_LIVE_PATH;
                    isFileDownload = true;
                } else {
                    isFileDownload = true;
                }
            }

            for(int i=0; i<file_list.size(); i++) {
                try {
                    // A name that resolves outside the game folder is skipped without marking the
                    // task failed.
                    String localPath = getApplicationContext().getFilesDir() + "/"+	STORAGE_GAME_NAME+"/"+file_list.get(i);
                    if (!isInGameDirectory(new File(localPath))) {
                        Log.e("Error: ", "Path outside game directory: " + file_list.get(i));
                        continue;
                    }

                    URL url = new URL(server_path+file_list.get(i));
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    int count;
                    long total = 0;
                    // download the file
                    InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

                    // Output stream
                    OutputStream output = new FileOutputStream(localPath);

                    // finally closes both streams even when a read or write throws. The exception
                    // then reaches the outer catch and marks the task failed.
                    try {
                        byte data[] = new byte[1024];

                        while ((count = input.read(data)) != -1) {
                            // The percent is bytes so far over Content-Length. Example: 512 of
                            // 2048 bytes gives 25. A server that sends no length reports -1, which
                            // makes the percent negative.
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress(""+(int)((total*100)/lengthOfFile));

                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();
                    } finally {
                        // closing streams
                        output.close();
                        input.close();
                    }

                } catch (Exception e) {
                    // A failure marks the whole task failed, but later names in the list are still
                    // tried. A partly written file stays on disk.
                    isFailed = true;
                    Log.e("Error: ", e.getMessage());
                }
            }

            return null;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if(!isFileDownload) {
                // Progress reaches the dialog only for the version file download, and only if a
                // dialog is open.
                if(gameProgressDialog != null)
                    gameProgressDialog.UpdatePercent(Integer.parseInt(progress[0]));
            }
        }
        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread, so callers' callbacks can touch views and start further
            // tasks.
            response.processFinish(!isFailed);
        }
    }

    /**
     * Built with the activity on the main thread, so every step it dispatches runs there. msg.arg1
     * selects the step; an unknown code does nothing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 == MESSAGE_INIT) {
                init();
            } else if(msg.arg1 == MESSAGE_SHOW_GAME) {
                // Show Game View
                ShowGame();
            } else if(msg.arg1 == MESSAGE_CHEAT_CHECK) {

                // The integrity check hashes every game file, so it runs on a worker thread and
                // posts its verdict back as MESSAGE_CHEAT_GAME or MESSAGE_SHOW_GAME.
                showProgressBar(context);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHandleMessage(CheckGameCheatFile() ? MESSAGE_CHEAT_GAME : MESSAGE_SHOW_GAME);
                            closeProgressBar();
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeProgressBar();
                        }
                    }
                }).start();

            } else if(msg.arg1 == MESSAGE_COPIED_STORAGE) {
                // 2. Download Version Check File
                DownloadVersionCheckJSONFile();
            } else if(msg.arg1 == MESSAGE_CHEAT_GAME) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reinstall: the game folder is removed with rm -rf and the bundled
                            // assets are copied back. The version is reset and the define is
                            // stored again, then the version check starts over.
                            deleteDirectory(new File(getApplicationContext().getFilesDir() + "/"+	STORAGE_GAME_NAME+"/"));

                            // 1. Copy first game package
                            copyAssetFileToStorage(ASSET_GAME_NAME, STORAGE_GAME_NAME);
                            // Setting -1 first makes SaveVersion store DEFAULT_VERSION. The next
                            // version check then downloads the server's define unless the server
                            // also reports that version.
                            gameversion = -1;
                            SaveVersion();
                            SaveGameDefineString();

                            closeProgressBar();
                            mHandleMessage(MESSAGE_COPIED_STORAGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            return false;
        }
    });

    /**
     * Can be called from any thread: sendMessage queues the code for handler on the main thread's
     * looper.
     */
    private void mHandleMessage(int code) {
        Message msg = new Message();
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns 32 uppercase hex digits. A missing
     * file throws. Each byte gets 0x100 added so it formats as three digits, and the first digit
     * is dropped. Example: byte 0x0a gives 266, hex 10a, kept as 0a, shown as 0A.
     */
    private String MD5Check(String filecheck) throws Exception {
        MessageDigest md =  MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(filecheck);
        byte[] dataBytes = new byte[1024];

        int nread = 0;
        while ((nread = fis.read(dataBytes)) != -1) {
            md.update(dataBytes, 0, nread);
        }
        fis.close();
        byte[] mdbytes = md.digest();

        //convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        System.out.println("MD5 : "+sb.toString());
        return ToUpperString(sb.toString());
    }

    /**
     * Upper-cases ASCII a to z one character at a time and copies every other character unchanged.
     */
    private String ToUpperString(String uppers) {
        String result = "";
        for (int i=0; i<uppers.length (); i++) {
            char ch = uppers.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                String s = String.valueOf(ch);
                result += s.toUpperCase();
            } else {
                result += ch;
            }
        }
        return result;
    }

    /**
     * Page client shared by the game view, the second view and popups.
     */
    private class WebViewClientClass extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A page start in a view using this client shows gameWebView and hides the splash
            // image one second later.
            gameWebView.setVisibility(WebView.VISIBLE);

            final Handler loadHandler = new Handler();
            loadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            }, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("check URL", url);
            // Decides which navigations stay in the WebView. A URL with no host stays. Facebook
            // and Google sign-in hosts stay. Any other host is opened in an outside app through
            // ACTION_VIEW, and the WebView does not load it.
            String host = Uri.parse(url).getHost();
            if (host == null || host.isEmpty()) return false; // a page with no host, such as a local file, stays in the app
            if (host.equals("m.facebook.com") || host.equals("www.facebook.com") || host.equals("accounts.google.com") || host.indexOf("accounts.google") > -1 || host.equals("accounts.youtube.com") || host.equals("mobile.facebook.com")) {
                // Reaching a Facebook or Google login page marks the popup as a sign-in popup, so
                // a later login-host navigation can close it.
                if(url.indexOf("https://m.facebook.com/login.php") > -1 || url.indexOf("https://accounts.google.com/signin") > -1) {
                    isPopup = true;
                    return false;
                }
                // Leaving the login page closes the login popup
                if(isPopup && webViewPop != null) {
                    webViewPop.setVisibility(View.GONE);
                    container.removeView(webViewPop);
                    webViewPop = null;
                    isPopup = false;
                }
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Page loads can reset orientation, so landscape is applied again after each load
            // while the page has asked for it.
            if (rotationRequired) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }
    }

    /**
     * Reads the whole stream as UTF-8 into one String; a null stream gives an empty string. The
     * stream is not closed here.
     */
    public static String StreamToString(InputStream in) throws IOException {
        if(in == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader( new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }
}
