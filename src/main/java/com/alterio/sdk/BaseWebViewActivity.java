package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.PageFinishListener;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class BaseWebViewActivity extends Activity {

    /**
     * Prefix that marks a URL as a native call rather than a page to load.
     */
    public static final String SCHEME = "ddl://";

    private SSLContext mSSLContext;

    private WebView web;
    private WebSettings webSetting;

    /**
     * Pending JavaScript calls; created in onCreate before the WebView, because onPageFinished
     * drains this list.
     */
    private List<PageFinishListener> finishListeners;
    /**
     * Set by the first finished page and never cleared, so after that nativeInvokeJS runs each
     * call at once instead of queuing it.
     */
    private boolean pageFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content is added, and setWebView adds the WebView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        String uri = getIntent().getStringExtra("uri");

        finishListeners = new ArrayList<PageFinishListener>();

        // A new instance starts with mSSLContext null, so this block runs on every onCreate.
        if(mSSLContext == null){
            mSSLContext = createSSLContext();
            setWebViewSSLCert();
        }
        // setWebView creates the WebView, so setWebSetting must come after it.
        setWebView(uri);
        setWebSetting();
    }

    protected void setWebView(String uri){
        web = new WebView(this);
        web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.loadUrl(WWW + uri);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating to a native-call URL; every
                // other URL gets the default handling.
                return shouldUrlLoading(url) ? true : super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished = true;
                nativeInvokeJSWhenFinish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load when an SSL error occurs.
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    public void loadUri(String uri) {
        // Does nothing until setWebView has created the WebView.
        if(web != null) {
            web.loadUrl(WWW + uri);
        }
    }

    /**
     * 拦截ddl://协议的url，通过反射调用对应的原生方法（带有CalledByJS注解）
     */
    protected boolean shouldUrlLoading(String url){
        boolean flag = false;
        if(url.startsWith("http://ddl//")){
            url = url.replaceFirst("http://ddl//","ddl://");
        }
        if(url.startsWith(SCHEME)){
            int paramsIndex = url.indexOf("?");
            String methodName = null;
            if(paramsIndex == -1){
                methodName = url.substring(SCHEME.length());
            }else{
                methodName = url.substring(SCHEME.length(), paramsIndex);
            }

            // Every .json occurrence is removed, not only a trailing one.
            methodName = methodName.replace(".json","");
            Object[] args = null;
            // Without a '?', or if decoding fails (a bad '%' escape), args stays null and invoke()
            // calls the method with no arguments.
            if(paramsIndex != -1){
                try {
                    Map<String,String> map = getUrlRequestParams(url);
                    // Only the values become arguments, in query order because the map is a
                    // LinkedHashMap, and the keys are ignored; a repeated key keeps its first
                    // position but carries its last value, which leaves one argument fewer.
                    args = new Object[map.size()];
                    int i = 0;
                    for(String s : map.keySet()){
                        args[i] = map.get(s);
                        i++;
                    }
                }catch (UnsupportedEncodingException | IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
            jsInvokeNative(methodName, args);
            flag = true;
        }
        return flag;
    }

    /**
     * websetting
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebSetting(){
        webSetting = web.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setLightTouchEnabled(true);
        webSetting.setSupportZoom(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSavePassword(false);
        web.setHapticFeedbackEnabled(false);
    }

    private final String CERTFILE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    private static final String WWW = "file:///android_asset/www/";

    @SuppressLint("TrulyRandom")
    private SSLContext createSSLContext(){
        SSLContext ctx = null;
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
            keystore.load(this.getResources().openRawResource(ResourceUtil.getRawId(this, "ddl_www")),
                    CERTFILE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keystore, CERTFILE_PASSWORD.toCharArray());

            KeyManager[] kms = factory.getKeyManagers();
            ctx = SSLContext.getInstance("TLS");
            // 服务端证书交给系统默认的TrustManager校验
            ctx.init(kms, null, new SecureRandom());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ctx;
    }

    /**
     * 设置SSL证书
     */
    public boolean setWebViewSSLCert() {
        boolean ret = false;

        // On API 14 and above nothing is set and false is returned; only older releases get the
        // socket factory injected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // 4.0及以上不通过反射设置
        } else {
            try {
                Class<?> httpsConnectionClass = Class.forName("android.net.http.HttpsConnection");
                Field[] fields = httpsConnectionClass.getDeclaredFields();
                // Looks for the static field by name; if it is absent, ret stays false.
                for (Field field : fields) {
                    String fieldName = field.getName();

                    if(fieldName.equals("mSslSocketFactory")){
                        field.setAccessible(true);
                        // Builds a fresh context rather than using mSSLContext; if that returns
                        // null, this line throws, the catch logs it, and false is returned.
                        field.set(null, createSSLContext().getSocketFactory());
                        ret = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 原生回调js，带有监听页面是否加载完的功能
     */
    protected void nativeInvokeJS( final String jsMethodName,final Object... params){
        if(jsMethodName != null) {
            // Wrapping the call in a listener makes it wait for the page; the drain at the end
            // runs it at once if the page has already finished.
            addPageFinishListener(new PageFinishListener() {
                @Override
                public void onPageFinished() {
                    // A null params array leaves the listener with nothing to do.
                    if (params != null) {
                        StringBuffer cmd = new StringBuffer("javascript:");
                        cmd.append(jsMethodName);
                        String funcStr = "";
                        int length = params.length;
                        // Zero parameters also take this branch and give javascript:name(), while
                        // two give javascript:name('a','b'); each value is turned into text by
                        // string concatenation between single quotes.
                        if (length != 1) {
                            cmd.append("(");
                            for (int i = 0; i < length; i++) {
                                cmd.append("'" + params[i] + "'");
                                if (i < length - 1) {
                                    cmd.append(",");
                                }
                            }
                            funcStr = cmd.toString() + ")";
                        } else {
                            cmd.append("(");
                            cmd.append("'" + params[0] + "'");
                            cmd.append(")");
                            funcStr = cmd.toString();
                        }

                        web.loadUrl(funcStr);
                    }
                }
            });
        }
        nativeInvokeJSWhenFinish();
    }

    /**
     * 当页面加载完成，通知原生代码，原生发起对js方法的调用
     */
    private void nativeInvokeJSWhenFinish(){
        // Each queued call runs once and the list is then cleared; until the first page finishes,
        // calls wait here.
        if(finishListeners != null && finishListeners.size() > 0){
            if(pageFinished) {
                for (PageFinishListener listener : finishListeners) {
                    listener.onPageFinished();
                }
                finishListeners.clear();
            }
        }
    }

    /**
     * 页面监听事件
     */
    public void addPageFinishListener(PageFinishListener listener){
        finishListeners.add(listener);
    }

    /**
     * js回调原生（先在子类反调，如果子类没有，再到父类）
     */
    @CalledByJS
    protected void jsInvokeNative( String methodName, Object... params){
        // getDeclaredMethods only sees methods declared on that exact class, so a method on a
        // class between the subclass and this one is never found.
        if(!invoke(this.getClass(),methodName,params)) {
            Log.d("Unity", methodName + "-->>>>-------methodName-----");
            if(!invoke(BaseWebViewActivity.class, methodName, params)){
                Log.w("Unity", "! -->>" + this.getClass().getName() + " invoke 失败! 方法 \"" + methodName + "\" 没有找到");
            }
        }

        // Sent after every dispatch, whether or not a method was found.
        nativeInvokeJS("destoryInvokeFrame",methodName);
    }

    /**
     * 通过反射调用
     */
    @CalledByJS
    private boolean invoke(Class<?> clazz, String methodName, Object... params){
        boolean invoked = false;
        Method[] methods = clazz.getDeclaredMethods();
        for(Method method : methods){
            // A method must match the name and carry @CalledByJS; the loop does not stop at the
            // first match, so each matching overload that accepts the call is invoked.
            if(method.getName().equals(methodName) && method.isAnnotationPresent(CalledByJS.class)){
                Class<?>[] parameterTypes = method.getParameterTypes();
                try{
                    // With null params the method is called with no arguments; if it declares
                    // parameters, invoke throws and the catch logs it, leaving invoked false.
                    if(params == null || parameterTypes == null) {
                        Log.d("Unity", "methodName------------>" + methodName);
                        method.invoke(this);
                    }
                    else {
                        // All arguments are Strings, so a target with the same count but
                        // non-String parameters throws IllegalArgumentException, which is logged.
                        if (parameterTypes.length != params.length)
                            continue;
                        method.invoke(this, params);
                    }
                    invoked = true;
                    Log.i("Unity","-->>" + this.getClass().getName() + " invoke: " + methodName + " ok");
                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("Unity","-->>" + this.getClass().getName() + " invoke: " + methodName + " exception!!!");
                }
            }
        }
        return invoked;
    }

    @CalledByJS
    public void close(){
        Log.d("Unity","close");
        // Hides any dialog shown through showLoading before the activity finishes.
        LoadingDialog.hideLoading();
        finish();
        Log.d("Unity","finish");
    }

    /**
     * 提取url参数
     */
    private Map<String,String> getUrlRequestParams(String url) throws UnsupportedEncodingException {
        Map<String,String> map = new LinkedHashMap<String,String>();
        int index = url.indexOf("?");
        // Callers pass only URLs that contain '?'; with none, indexOf gives -1 and the whole URL
        // would be parsed.
        url = url.substring(index+1,url.length());
        String[] para = url.split("&");
        String[] par = null;
        for(int i =0; i<para.length; i++){
            // Each pair is split at its first '=' before it is decoded, so a value keeps any '='
            // it holds, and a key with no '=' maps to "".
            par = para[i].split("=", 2);
            if(par.length==1){
                par = new String[]{par[0],""};
            }
            // Decoding uses UTF-8, e.g. a=1&b=x%3Dy&c gives {a=1, b=x=y, c=}; a malformed % escape
            // throws IllegalArgumentException, which shouldUrlLoading catches.
            map.put(URLDecoder.decode(par[0], "UTF-8"), URLDecoder.decode(par[1], "UTF-8"));
        }
        return map;
    }

    @CalledByJS
    public void saveValue(String key, String value) {
        SharedPreferencesUtil.saveValue(this, key, value);
    }
    @CalledByJS
    public String getValue(String key, String defaultValue) {
        return SharedPreferencesUtil.getValue(this,key,defaultValue);
    }
    @CalledByJS
    public void removeValue(String key) {
        SharedPreferencesUtil.removeValue(this, key);
    }

    @CalledByJS
    public void showLoading() {
        LoadingDialog.show(this);
    }
    @CalledByJS
    public void hideLoading() {
        LoadingDialog.hideLoading();
    }
    @CalledByJS
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
