package com.ixrilia.app;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IXRILIA MainActivity
 * 
 * Bridge between Capacitor WebView and native Android code.
 * Provides a JNI bridge to the native llama library for local AI inference.
 */
public class MainActivity extends BridgeActivity {
    
    private static final String TAG = "IXRILIA";
    
    static {
        // Load the native llama library
        System.loadLibrary("llama-jni");
    }
    
    // Native methods implemented in llama-jni.so
    private native boolean nativeLoadModel(String modelPath);
    private native String nativeGenerate(String prompt);
    private native void nativeUnloadModel();
    private native boolean nativeIsModelLoaded();
    
    private Handler mainHandler;
    
    // Native calls run one at a time on this thread, off the UI thread, and post their replies to
    // the main looper. The native model is one for the whole process, so this thread is too.
    private static final ExecutorService nativeExecutor = Executors.newSingleThreadExecutor();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable WebView debugging for debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        mainHandler = new Handler(Looper.getMainLooper());
        
        // Get the Capacitor WebView
        WebView webView = bridge.getWebView();
        
        // Add JavaScript interface for AI functions
        webView.addJavascriptInterface(new AndroidBridge(), "Android");
        
        Log.i(TAG, "✅ IXRILIA initialized with Android bridge");
    }
    
    /**
     * JavaScript interface class - exposed to WebView as 'Android'
     * Methods here can be called from JavaScript using:
     * window.Android.methodName(args)
     */
    public class AndroidBridge {
        
        @JavascriptInterface
        public void scanForGGUFFiles() {
            // @JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the main looper, where evaluateJavascript must be called.
            mainHandler.post(() -> {
                try {
                    List<String> models = findGGUFFiles();
                    
                    // Convert to JSON array string
                    StringBuilder json = new StringBuilder("[");
                    // A comma goes before every entry but the first. Entries are already JSON, so
                    // the array is passed as a literal, not a string.
                    for (int i = 0; i < models.size(); i++) {
                        if (i > 0) json.append(",");
                        json.append(models.get(i));
                    }
                    json.append("]");
                    
                    // Call JavaScript callback
                    String js = "window.onGGUFScanResult(" + json.toString() + ")";
                    bridge.getWebView().evaluateJavascript(js, null);
                    
                    Log.i(TAG, "✅ Found " + models.size() + " GGUF files");
                } catch (Exception e) {
                    // The callback still fires with an empty array, so the JavaScript side always
                    // gets a reply to a scan.
                    Log.e(TAG, "❌ Scan error: " + e.getMessage());
                    // Send empty array on error
                    bridge.getWebView().evaluateJavascript("window.onGGUFScanResult([])", null);
                }
            });
        }
        
        @JavascriptInterface
        public void generateResponse(String prompt) {
            nativeExecutor.execute(() -> {
                try {
                    // A null response would make replace throw; the catch block then reports that
                    // exception through onGenerateResponse.
                    String response = nativeGenerate(prompt);
                    // Escape response for JavaScript
                    String escapedResponse = response
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "");
                    String js = "window.onGenerateResponse(\"" + escapedResponse + "\")";
                    mainHandler.post(() -> bridge.getWebView().evaluateJavascript(js, null));
                    Log.i(TAG, "✅ Generated response for: " + prompt);
                } catch (Exception e) {
                    Log.e(TAG, "❌ Generate error: " + e.getMessage());
                    // String.valueOf turns a null exception message into "null", so escapeForJs
                    // never receives null.
                    String js = "window.onGenerateResponse(\"Error: " + escapeForJs(String.valueOf(e.getMessage())) + "\")";
                    mainHandler.post(() -> bridge.getWebView().evaluateJavascript(js, null));
                }
            });
        }
        
        @JavascriptInterface
        public void loadModel(String modelPath) {
            nativeExecutor.execute(() -> {
                try {
                    boolean success = nativeLoadModel(modelPath);
                    String js = "window.onModelLoaded(" + (success ? "true" : "false") + ")";
                    mainHandler.post(() -> bridge.getWebView().evaluateJavascript(js, null));
                    Log.i(TAG, "✅ Model load: " + (success ? "success" : "failed"));
                } catch (Exception e) {
                    // On exception, onModelLoaded still fires, with false.
                    Log.e(TAG, "❌ Load error: " + e.getMessage());
                    mainHandler.post(() -> bridge.getWebView().evaluateJavascript("window.onModelLoaded(false)", null));
                }
            });
        }
        
        @JavascriptInterface
        public void isModelLoaded() {
            // On the native thread too, so the status follows a load that was asked for first.
            nativeExecutor.execute(() -> {
                boolean loaded = nativeIsModelLoaded();
                String js = "window.onModelStatus(" + (loaded ? "true" : "false") + ")";
                mainHandler.post(() -> bridge.getWebView().evaluateJavascript(js, null));
            });
        }
        
        // Escapes text for use inside a double-quoted JavaScript/JSON string
        private String escapeForJs(String value) {
            return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "");
        }
        
        private List<String> findGGUFFiles() {
            List<String> results = new ArrayList<>();
            
            // Search paths for GGUF files
            String[] searchPaths = {
                getExternalFilesDir(null) != null 
                    ? getExternalFilesDir(null).getAbsolutePath() : "",
                getFilesDir().getAbsolutePath() + "/models/",
                "/storage/emulated/0/Download/",
                "/storage/emulated/0/Documents/"
            };
            
            for (String basePath : searchPaths) {
                // The empty placeholder stands for a missing external files directory and is
                // skipped.
                if (basePath == null || basePath.isEmpty()) continue;
                
                File dir = new File(basePath);
                if (!dir.exists()) continue;
                
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName().toLowerCase();
                        // The name is lowercased first, so ".GGUF" matches too. ".bin" files are
                        // listed alongside ".gguf".
                        return name.endsWith(".gguf") || name.endsWith(".bin");
                    }
                });
                
                // listFiles returns null when the path is not a directory or cannot be read; such
                // a path adds nothing.
                if (files != null) {
                    for (File file : files) {
                        // Each entry is a JSON object literal. The name and path go through
                        // escapeForJs so quotes and backslashes don't end the string early. Size
                        // is whole megabytes, truncated: 1610612736 bytes / 1024 / 1024 = 1536,
                        // and files under 1 MB report 0.
                        String json = "{\"name\":\"" + escapeForJs(file.getName()) + 
                                     "\",\"path\":\"" + escapeForJs(file.getAbsolutePath()) + 
                                     "\",\"size\":" + (file.length() / 1024 / 1024) + "}";
                        results.add(json);
                        Log.i(TAG, "📁 Found: " + file.getName() + " (" + (file.length() / 1024 / 1024) + "MB)");
                    }
                }
            }
            
            return results;
        }
    }
}
