/*
 * Robolectric tests that start MainActivity, take the JavaScript interface its WebView registered
 * as "Android", call it, and check the JavaScript it evaluates in reply. Bridge calls answer later
 * on the main looper, so each check goes through reply, which waits for that post and returns the
 * last evaluated script. The load and generate checks also go through replyFromNativeThread, which
 * fails if the call did its native work on the UI thread. The model used there is a tiny GGUF file
 * that writeTinyModel builds byte by byte in a temporary folder.
 */
package com.ixrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private WebView webView;
    private MainActivity.AndroidBridge android;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) shadowOf(activity).getContentView();
        // The interface is looked up under the name the page's scripts use, so a null here means
        // the activity registered none under that name.
        android = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    // Waits for a reply posted from the native thread, then runs the main looper.
    private String reply() {
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(60000);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsTheWebViewWithTheAndroidBridge() {
        assertNotNull(android);
    }

    @Test
    public void scanListsModelFilesInTheAppFolders() throws IOException {
        File models = new File(activity.getFilesDir(), "models");
        models.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(models, "Big.GGUF"), "rw")) {
            // 3 MiB plus 5000 bytes, yet the test expects size 3, so the reported size is whole
            // mebibytes with the remainder dropped.
            big.setLength((3 << 20) + 5000);
        }
        new File(models, "notes.txt").createNewFile();
        // The scan also covers the external files folder and .bin files, and this name checks that
        // quotes are escaped in the JSON.
        new File(activity.getExternalFilesDir(null), "say \"hi\".bin").createNewFile();

        android.scanForGGUFFiles();
        String js = reply();

        assertTrue(js, js.contains("{\"name\":\"Big.GGUF\",\"path\":\"" + models + "/Big.GGUF\",\"size\":3}"));
        assertTrue(js, js.contains("\"name\":\"say \\\"hi\\\".bin\""));
        assertFalse(js, js.contains("notes.txt"));
    }

    // Holding the main queue's lock keeps the native thread's reply out, so the queue stays idle
    // unless the call put its native work on the UI thread.
    private String replyFromNativeThread(Runnable call) {
        synchronized (Looper.getMainLooper().getQueue()) {
            call.run();
            assertTrue("native work was queued on the UI thread", shadowOf(Looper.getMainLooper()).isIdle());
        }
        return reply();
    }

    @Test
    public void loadedModelGeneratesAReply() throws IOException {
        String path = writeTinyModel().getPath();
        assertEquals("window.onModelLoaded(true)", replyFromNativeThread(() -> android.loadModel(path)));
        android.isModelLoaded();
        assertEquals("window.onModelStatus(true)", reply());

        String js = replyFromNativeThread(() -> android.generateResponse("Hello"));
        // The prefix is 27 characters and the closing quote and parenthesis add 2, so more than 29
        // means the reply text is not empty.
        assertTrue(js, js.startsWith("window.onGenerateResponse(\"") && js.length() > 29);
        assertFalse(js, js.contains("Error"));
    }

    @Test
    public void fileThatIsNoModelLoadsNothing() throws IOException {
        // An empty file named .gguf, so only the contents can make the load fail.
        android.loadModel(folder.newFile("fake.gguf").getPath());
        assertEquals("window.onModelLoaded(false)", reply());
        android.isModelLoaded();
        assertEquals("window.onModelStatus(false)", reply());

        android.generateResponse("Hello");
        assertTrue(reply().startsWith("window.onGenerateResponse(\"Error: "));
    }

    // A llama GGUF with one block of 8 dimensions, random F32 weights, and an SPM vocabulary of
    // <unk>, <s>, </s> and the 256 byte tokens. Every tensor row is 8 floats, 32 bytes, so each
    // tensor starts on GGUF's 32-byte alignment.
    private File writeTinyModel() throws IOException {
        String[] tensors = {"token_embd", "output_norm", "blk.0.attn_norm", "blk.0.ffn_norm", "blk.0.attn_q",
            "blk.0.attn_k", "blk.0.attn_v", "blk.0.attn_output", "blk.0.ffn_gate", "blk.0.ffn_down", "blk.0.ffn_up"};
        ByteBuffer gguf = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic, version 3, tensor count, then 9 metadata pairs, one for each key written
        // below.
        gguf.put("GGUF".getBytes()).putInt(3).putLong(tensors.length).putLong(9);
        // Type 8 is a GGUF string; 4 is uint32, 6 is float32 and 9 is an array.
        putString(gguf, "general.architecture").putInt(8);
        putString(gguf, "llama");
        String[] sizes = {"context_length", "embedding_length", "block_count", "feed_forward_length", "attention.head_count"};
        int[] values = {64, 8, 1, 8, 2};
        for (int i = 0; i < sizes.length; i++) {
            putString(gguf, "llama." + sizes[i]).putInt(4).putInt(values[i]);
        }
        putString(gguf, "llama.attention.layer_norm_rms_epsilon").putInt(6).putFloat(1e-5f);
        putString(gguf, "tokenizer.ggml.model").putInt(8);
        putString(gguf, "llama");
        // An array of 259 strings, matching the 3 special tokens plus 256 byte tokens.
        putString(gguf, "tokenizer.ggml.tokens").putInt(9).putInt(8).putLong(259);
        putString(gguf, "<unk>");
        putString(gguf, "<s>");
        putString(gguf, "</s>");
        for (int b = 0; b < 256; b++) {
            putString(gguf, String.format("<0x%02X>", b));
        }
        long rows = 0;
        for (int i = 0; i < tensors.length; i++) {
            // The embedding has one row per token, the three norms are single rows of 8, and every
            // other tensor is 8 by 8.
            int height = i == 0 ? 259 : i < 4 ? 1 : 8;
            putString(gguf, tensors[i] + ".weight").putInt(height == 1 ? 1 : 2).putLong(8);
            if (height > 1) gguf.putLong(height);
            // Type 0 is F32; the offset counts from the start of the data section, 32 bytes per
            // row.
            gguf.putInt(0).putLong(rows * 32);
            rows += height;
        }
        // Rounds up to the next multiple of 32, for example 1000 to 1024, where tensor data must
        // start.
        gguf.position((gguf.position() + 31) / 32 * 32);
        Random random = new Random(1);
        // 318 rows of 8 floats give 10176 bytes, well inside the 64 KiB buffer; the fixed seed
        // makes the weights the same on every run.
        for (long i = 0; i < rows * 8; i++) {
            gguf.putFloat(random.nextFloat() - 0.5f);
        }
        File file = folder.newFile("tiny.gguf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the bytes written so far, not the whole buffer.
            out.write(gguf.array(), 0, gguf.position());
        }
        return file;
    }

    /**
     * A GGUF string is a uint64 byte count followed by the UTF-8 bytes.
     */
    private static ByteBuffer putString(ByteBuffer gguf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return gguf.putLong(bytes.length).put(bytes);
    }
}
